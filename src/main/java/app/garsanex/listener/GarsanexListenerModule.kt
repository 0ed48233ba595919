package app.garsanex.listener

import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.typedarray.Float32Array
import expo.modules.kotlin.typedarray.Int32Array
import expo.modules.kotlin.typedarray.Uint8Array
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The Expo bridge. Recognition work is delegated to `Engine` and alignment to `Align`;
 * this file moves binary data across the JS↔native boundary and forwards events.
 *
 * Large buffers cross as `Float32Array`s, read and written in bulk through their
 * direct `ByteBuffer` rather than element by element.
 */
class GarsanexListenerModule : Module() {
    private var engine: Engine? = null
    private var align: Align? = null

    override fun definition() = ModuleDefinition {
        Name("GarsanexListener")

        Events("onReady", "onError")

        // ---- model ----

        AsyncFunction("load") { uri: String, threads: Int ->
            engine().load(path(uri), threads)
        }

        // ---- transcription ----

        Function("isLoaded") { engine?.loaded == true }

        Function("reset") { engine().reset() }
        Function("resetAfter") { seq: Int -> engine().resetAfter(seq) }

        // Next finished chunk, or null if none is queued.
        Function("nextChunk") {
            engine?.done?.pollFirst()?.let { c ->
                mapOf("seq" to c.seq, "runs" to c.runs, "ms" to c.ms, "waiting" to c.waitingSeconds)
            }
        }

        // ---- microphone ----

        AsyncFunction("startMic") { engine().startMic() }
        Function("stopMic") { engine?.stopMic() }

        // JS decodes the audio and hands over its PCM, which is copied once into a
        // FloatArray for the engine.
        Function("feed") { samples: Float32Array ->
            val src = samples.toDirectBuffer()
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
            // Bulk-read the whole buffer in one call instead of per-element get().
            val out = FloatArray(src.remaining())
            src.get(out)
            engine().feed(out)
        }

        AsyncFunction("finish") { tailSeconds: Double -> engine().finish(tailSeconds) }

        // ---- model outputs ----

        // Copies the next queued run's outputs into the given arrays, in order.
        Function("take") { logProbsOut: Float32Array, encoderOut: Float32Array ->
            val got = engine?.runs?.pollFirst() ?: return@Function null
            put(got.logProbs, logProbsOut)
            got.encoder?.let { put(it, encoderOut) }
            mapOf(
                "frames" to got.frames,
                "vocab" to got.vocab,
                "encoderFrames" to if (got.encoder != null) got.encoderFrames else 0,
                "encoderDim" to got.encoderDim,
            )
        }

        Function("keepPcm") { keep: Boolean ->
            val e = engine()
            e.keepPcm = keep
            // Turning capture off also drops any PCM already queued, so a later takePcm never
            // returns old audio.
            if (!keep) e.pcm.clear()
        }
        Function("takePcm") { out: Float32Array ->
            val p = engine?.pcm?.pollFirst() ?: return@Function false
            put(p, out)
            true
        }

        // ---- alignment ----

        Function("setCosts") { costs: Float32Array, vocab: Int, insertion: Double ->
            val m = costs.toDirectBuffer()
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
            val flat = FloatArray(m.remaining())
            m.get(flat)
            align = Align(flat, vocab, insertion)
        }

        Function("alignGlobal") { heard: Uint8Array, ref: Uint8Array, from: Int, out: Int32Array ->
            val a = align ?: return@Function false
            val m = a.global(bytes(heard), bytes(ref), from)
            // Each Int takes 4 bytes, so 10 indices need 40 bytes. Native order makes the
            // Int32Array on the JS side read back the same values.
            val bb = ByteBuffer.allocate(m.size * 4).order(ByteOrder.nativeOrder())
            bb.asIntBuffer().put(m)
            out.write(bb.array(), 0, m.size * 4)
            true
        }

        Function("alignSemiGlobal") { query: Uint8Array, ref: Uint8Array, from: Int, headSkipCost: Double ->
            val a = align ?: return@Function null
            a.semi(bytes(query), bytes(ref), from, headSkipCost).toList()
        }

        OnDestroy {
            // Nulling the field lets a later call build a fresh Engine instead of reusing the
            // closed one.
            engine?.close()
            engine = null
        }
    }

    private fun bytes(a: Uint8Array): ByteArray {
        val out = ByteArray(a.byteLength)
        a.read(out, 0, out.size)
        return out
    }

    /**
     * Created on first use. Calls that go through `engine?` (isLoaded, nextChunk, stopMic, take,
     * takePcm) never create one and return null, false or nothing until then.
     */
    private fun engine(): Engine =
        engine ?: Engine(
            onReady = { sendEvent("onReady", emptyMap<String, Any>()) },
            onError = { msg -> sendEvent("onError", mapOf("message" to msg)) },
        ).also { engine = it }

    /** Strips the `file://` scheme to a plain path; other URIs pass through unchanged. */
    private fun path(uri: String): String =
        if (uri.startsWith("file://")) Uri.parse(uri).path ?: uri else uri

    /**
     * Copies `src` into the start of a JS-owned `Float32Array` with one bulk write into
     * its direct buffer. Throws if the array is too small.
     */
    private fun put(src: FloatArray, dst: Float32Array) {
        // A larger array is accepted; only its first src.size floats are overwritten and the rest
        // keep their old values.
        if (dst.length < src.size) {
            throw CodedException(
                "ERR_LISTENER_BUFFER",
                "the array given is too small: ${dst.length} < ${src.size}",
                null,
            )
        }
        dst.toDirectBuffer().order(ByteOrder.nativeOrder()).asFloatBuffer().put(src)
    }
}
