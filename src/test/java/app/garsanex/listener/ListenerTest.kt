/*
 * Tests the GarsanexListener module end to end with a tiny streaming ONNX model built in code. Fed
 * or microphone audio is cut into chunks and turned into fbank frames, then run through the model
 * in 61-frame passes that carry a state from pass to pass. The results are read back with
 * nextChunk and take. The tests also cover optional per-chunk PCM, 44.1 kHz microphone resampling,
 * resets and the alignment helpers. Results appear asynchronously, so tests poll the count of
 * onReady events with until before reading.
 */
package app.garsanex.listener

import android.media.AudioRecord
import app.garsanex.startApp
import app.garsanex.until
import com.facebook.react.ReactHost
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.typedarray.Float32Array
import expo.modules.kotlin.typedarray.Int32Array
import expo.modules.kotlin.typedarray.Uint8Array
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder.nativeOrder
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A device whose microphone records at 44.1 kHz only, reading from [read] (Robolectric's own
 * ShadowAudioRecord accepts every rate, so 16 kHz would always win).
 */
@Implements(AudioRecord::class)
class Mic44k {
    companion object {
        @Volatile var read: (FloatArray, Int) -> Int = { _, _ -> 0 }

        /**
         * The minimum buffer is non-zero only at 44100 Hz, where 4410 samples is a tenth of a
         * second, so every other rate looks unusable.
         */
        @JvmStatic @Implementation
        fun native_get_min_buff_size(rate: Int, channels: Int, format: Int) = if (rate == 44100) 4410 else 0
    }

    /**
     * Fills size floats from the start of data, ignoring offset, and returns whatever read
     * reports, negative error codes included.
     */
    @Implementation
    fun native_read_in_float_array(data: FloatArray, offset: Int, size: Int, blocking: Boolean) = read(data, size)
}

/**
 * A streaming model of the expected form: log_probs = x + s, enc = mean(x), new_s = s + enc,
 * written as ONNX protobuf bytes.
 */
private val model: File by lazy {
    // Protobuf base-128 varint: seven low bits per byte, with the high bit set on every byte but
    // the last. For example, 300 is written as 0xAC then 0x02.
    fun varint(v: Int) = ByteArrayOutputStream().apply {
        var x = v
        while (x > 0x7f) { write(x and 0x7f or 0x80); x = x ushr 7 }
        write(x)
    }.toByteArray()
    // A varint field, tagged with the field number shifted left by three and wire type 0.
    fun num(field: Int, v: Int) = varint(field shl 3) + varint(v)
    // A length-delimited field (wire type 2): the parts are joined, then prefixed with the tag and
    // their total length.
    fun msg(field: Int, vararg parts: ByteArray) =
        parts.fold(ByteArray(0), ByteArray::plus).let { varint(field shl 3 or 2) + varint(it.size) + it }
    fun str(field: Int, s: String) = msg(field, s.toByteArray())
    // A named graph input or output whose type nests a shape holding one dimension message per
    // entry of dims.
    fun value(field: Int, name: String, vararg dims: Int) = msg(field, str(1, name),
        msg(2, msg(1, num(1, 1), msg(2, *dims.map { msg(1, num(1, it)) }.toTypedArray()))))
    // A graph node that reads ins and writes out using the operator op.
    fun node(op: String, out: String, vararg ins: String) =
        msg(1, *ins.map { str(1, it) }.toTypedArray(), str(2, out), str(4, op))
    // x is 1×61×80 and the state s is 1×1×1. log_probs adds s to every value of x, enc is the mean
    // of x, and new_s adds enc to s.
    val graph = msg(7, node("ReduceMean", "enc", "x"), node("Add", "log_probs", "x", "s"),
        node("Add", "new_s", "s", "enc"), str(2, "g"), value(11, "x", 1, 61, 80), value(11, "s", 1, 1, 1),
        value(12, "log_probs", 1, 61, 80), value(12, "new_s", 1, 1, 1), value(12, "enc", 1, 1, 1))
    // load takes a path, so the bytes go to a temporary file, written once per run and removed
    // when the JVM exits.
    File.createTempFile("stream", ".onnx").apply {
        deleteOnExit()
        writeBytes(num(1, 8) + msg(8, num(2, 13)) + graph)
    }
}

@RunWith(RobolectricTestRunner::class)
class ListenerTest {
    /**
     * Samples per chunk as the engine defines it; the feeds below are counted in these units.
     */
    private val chunk = Engine.CHUNK
    /** The fbank of silence: every bin is ln of the energy floor. */
    private val silence = -15.942385f
    /**
     * Each test assigns this first, through loaded() or startApp(), and end() destroys it.
     */
    private lateinit var host: ReactHost

    private fun call(fn: String, vararg args: Any?) = host.call("GarsanexListener", fn, *args)
    private fun callAsync(fn: String, vararg args: Any?) = host.callAsync("GarsanexListener", fn, *args)
    private fun floats(n: Int) = Float32Array(ByteBuffer.allocateDirect(n * 4))
    /**
     * Copies v into a direct buffer in native byte order, the same order values() reads back.
     */
    private fun floats(v: FloatArray) = floats(v.size).apply { toDirectBuffer().order(nativeOrder()).asFloatBuffer().put(v) }
    private fun Float32Array.values() = FloatArray(length).also { toDirectBuffer().order(nativeOrder()).asFloatBuffer().get(it) }
    /**
     * Each Int is cut to its low byte.
     */
    private fun bytes(vararg b: Int) = Uint8Array(ByteBuffer.allocateDirect(b.size).put(ByteArray(b.size) { b[it].toByte() }))
    private fun ready() = host.events.count { it.name == "onReady" }
    /**
     * nextChunk gives one map per processed chunk, or null once none are left; only its seq, runs
     * and waiting entries are compared.
     */
    private fun chunkDone() = (call("nextChunk") as Map<*, *>).let { listOf(it["seq"], it["runs"], it["waiting"]) }

    private fun loaded() {
        host = startApp()
        // load completes asynchronously, and a null error means the model opened.
        assertNull(callAsync("load", model.path, 1.0).error)
    }

    @After fun end() = host.destroy()

    @Test fun loadsAModelAndRejectsAMissingFile() {
        host = startApp()
        // A missing file fails the load and leaves isLoaded false.
        assertNotNull(callAsync("load", model.path + ".missing", 1.0).error)
        assertEquals(false, call("isLoaded"))
        // Audio fed before a model is loaded is dropped and leaves no backlog behind.
        call("feed", floats(chunk))
        assertNull(callAsync("load", "file://" + model.path, 1.0).error)
        assertEquals(true, call("isLoaded"))
        call("feed", floats(chunk))
        until { ready() == 1 }
        // Only the chunk fed after loading counts: seq 1, with no model pass yet and nothing
        // waiting.
        assertEquals(listOf(1, 0, 0.0), chunkDone())
    }

    @Test fun fedAudioMakesChunksAndRuns() {
        loaded()
        // 1600 samples plus two chunks: two chunks complete and the rest waits for more audio.
        call("feed", floats(1600))
        call("feed", floats(2 * chunk))
        until { ready() > 0 }
        // The first chunk yields 47 fbank frames, short of one 61-frame pass.
        assertEquals(listOf(1, 0, 0.58), chunkDone())
        // The second chunk supplies enough frames for one 61-frame pass, so runs reaches 1.
        assertEquals(listOf(2, 1, 0.1), chunkDone())
        assertNull(call("nextChunk"))
        // One-float buffers cannot hold a 61×80 result, so take refuses with ERR_LISTENER_BUFFER.
        val small = assertThrows(CodedException::class.java) { call("take", floats(1), floats(1)) }
        assertEquals("ERR_LISTENER_BUFFER", small.code)
        // finish answers 1 and raises no further onReady.
        assertEquals(1, callAsync("finish", 0.5).value)
        assertEquals(1, ready())
        val logProbs = floats(61 * 80)
        val encoder = floats(1)
        // The sizes come from the model's outputs: 61 frames of 80 for log_probs and 1×1 for enc.
        assertEquals(mapOf("frames" to 61, "vocab" to 80, "encoderFrames" to 1, "encoderDim" to 1),
            call("take", logProbs, encoder))
        // The state from the first pass is added.
        logProbs.values().forEach { assertEquals(2 * silence, it, 1e-4f) }
        // enc is the mean of silent frames, which is silence itself.
        assertEquals(silence, encoder.values()[0], 1e-4f)
        // Each result can be taken only once.
        assertNull(call("take", logProbs, encoder))
    }

    @Test fun resetClearsAndResetAfterReplaysKeptChunks() {
        loaded()
        val logProbs = floats(61 * 80)
        // Two chunks are fed, then reset discards the pending chunk and the pass result together.
        call("feed", floats(2 * chunk))
        until { ready() == 1 }
        call("reset")
        assertNull(call("nextChunk"))
        assertNull(call("take", logProbs, floats(1)))
        call("feed", floats(3 * chunk))
        until { ready() == 2 }
        call("take", logProbs, floats(1))
        // After reset the state starts over, so log_probs equal x alone: silence, not twice
        // silence.
        assertEquals(silence, logProbs.values()[0], 1e-4f)
        // The chunks kept since the reset are replayed from seq 1, and the third of them again
        // completes one pass.
        call("resetAfter", 1.0)
        assertEquals(listOf(listOf(1, 0), listOf(2, 0), listOf(3, 1)), List(3) { chunkDone().take(2) })
        assertNull(call("nextChunk"))
        val replayed = floats(61 * 80)
        call("take", replayed, floats(1))
        // The replay also restarts the state, giving the same single pass result as before.
        assertEquals(silence, replayed.values()[0], 1e-4f)
        assertNull(call("take", replayed, floats(1)))
    }

    @Test fun keptPcmComesBackPerChunkUntilTurnedOff() {
        loaded()
        val tone = FloatArray(2 * chunk) { sin(it / 10f) }
        val out = floats(chunk)
        // With keepPcm on, each chunk's input samples are kept for takePcm.
        call("keepPcm", true)
        call("feed", floats(tone))
        until { ready() == 1 }
        assertEquals(true, call("takePcm", out))
        // The fed samples come back for the first chunk exactly, with zero tolerance.
        assertArrayEquals(tone.copyOf(chunk), out.values(), 0f)
        // Turning it off drops what was kept, and later feeds keep nothing.
        call("keepPcm", false)
        assertEquals(false, call("takePcm", out))
        call("feed", floats(tone))
        until { ready() == 2 }
        assertEquals(false, call("takePcm", out))
    }

    @Config(shadows = [Mic44k::class])
    @Test fun micRecordsAt44kHzResampledTo16kHz() {
        loaded()
        var n = 0
        // Each read waits 2 ms and continues the ramp n/441, so input sample i holds i/441
        // whichever read it falls in.
        Mic44k.read = { data, size ->
            Thread.sleep(2)
            for (i in 0 until size) data[i] = n++ / 441f
            size
        }
        call("keepPcm", true)
        // startMic answers with the rate it opened, here 44100, since Mic44k rejects the rest.
        assertEquals(44100, callAsync("startMic").value)
        until { ready() > 0 }
        call("stopMic")
        val read = n
        val out = floats(chunk)
        // At 44100/16000 = 2.75625 inputs per output, output k reads the ramp at k × 2.75625 / 441
        // = k/160. Output 160, for example, lands on input 441 and reads 1.0.
        assertEquals(true, call("takePcm", out))
        // Output k lies at input k × 2.75625 whichever 4410-sample read it falls in, and the ramp
        // interpolates to it exactly.
        assertArrayEquals(FloatArray(chunk) { it / 160f }, out.values(), 1e-5f)
        // After 50 more milliseconds the counter has not moved, so stopMic ended the reads.
        Thread.sleep(50)
        assertEquals(read, n)
        // A read returning a negative code ends recording with that code in an onError message.
        Mic44k.read = { _, _ -> AudioRecord.ERROR_INVALID_OPERATION }
        callAsync("startMic")
        until { host.events.any { it.name == "onError" } }
        assertEquals(mapOf("message" to "microphone read failed (-3)"), host.events.first { it.name == "onError" }.body)
    }

    @Test fun alignsOnceCostsAreSet() {
        host = startApp()
        val out = Int32Array(ByteBuffer.allocateDirect(12))
        // Before setCosts both aligners refuse: alignGlobal returns false and alignSemiGlobal
        // returns null.
        assertEquals(false, call("alignGlobal", bytes(1, 2, 3), bytes(1, 3), 10.0, out))
        assertNull(call("alignSemiGlobal", bytes(1), bytes(1), 10.0, 0.1))
        // A 4×4 cost table flattened row by row. Indices 0, 5, 10 and 15 form the diagonal and
        // cost 0; every other pair costs 1.
        call("setCosts", floats(FloatArray(16) { if (it % 5 == 0) 0f else 1f }), 4.0, 0.4)
        // The third argument offsets the reference positions.
        assertEquals(true, call("alignGlobal", bytes(1, 2, 3), bytes(1, 3), 10.0, out))
        // Each of the first sequence's three symbols gets its matched index in the second plus 10,
        // or −1 when skipped. So 1 → 0 → 10, 2 → −1 and 3 → 1 → 11.
        val heard = IntArray(3).also { out.toDirectBuffer().order(nativeOrder()).asIntBuffer().get(it) }
        assertArrayEquals(intArrayOf(10, -1, 11), heard)
        val semi = call("alignSemiGlobal", bytes(3, 1, 2, 3), bytes(0, 1, 2, 3, 0), 10.0, 0.1) as List<*>
        assertArrayEquals(doubleArrayOf(0.1, 0.025, 11.0, 14.0, 1.0), semi.map { it as Double }.toDoubleArray(), 1e-6)
        // Skipped positions on the table's edges cost the insertion cost too: neighbours cost 0.5.
        call("setCosts", floats(FloatArray(25) { minOf(2, abs(it / 5 - it % 5)) / 2f }), 5.0, 0.4)
        // The 5×5 table costs 0 on the diagonal, 0.5 for neighbours and 1 beyond. With it, the
        // leading 0 of the second sequence is skipped, and 1, 2, 3 map to indices 1, 2, 3 at
        // offset 0.
        call("alignGlobal", bytes(1, 2, 3), bytes(0, 1, 2, 3), 0.0, out)
        out.toDirectBuffer().order(nativeOrder()).asIntBuffer().get(heard)
        assertArrayEquals(intArrayOf(1, 2, 3), heard)
    }
}
