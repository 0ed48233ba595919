package app.garsanex.listener

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Microphone listener engine. All inference runs on one worker thread through [Pipeline];
 * decoded runs, chunk metadata and optionally the chunk audio are queued for other threads
 * to drain.
 */
class Engine(
    private val onReady: () -> Unit,
    private val onError: (String) -> Unit
) {

    companion object {
        /**
         * 7680 samples is 480 ms at 16 kHz. READ is 100 ms of 16 kHz audio.
         */
        const val CHUNK = Pipeline.CHUNK
        private const val READ = 1600
    }

    /**
     * One thread owns pipeline, session, stream, chunk and filled, so every change to them is
     * submitted here. Priority -4 is above the default of 0.
     */
    private val worker = Executors.newSingleThreadExecutor { runner ->
        Thread({
            android.os.Process.setThreadPriority(-4)
            runner.run()
        }, "garsanex-listener")
    }

    private var pipeline: Pipeline? = null
    private var session: OrtSession? = null
    private var stream: ZipformerStream? = null
    /**
     * Samples handed to feed but not yet consumed by the worker.
     */
    private val waiting = AtomicLong(0)
    private val chunk = FloatArray(CHUNK)
    private var filled = 0

    val done = ConcurrentLinkedDeque<ChunkDone>()

    /** Decoded runs in commit order, safe to drain from any thread. */
    val runs = ConcurrentLinkedDeque<RunOutput>()

    /** Audio of each committed chunk, kept only while [keepPcm] is set. */
    val pcm = ConcurrentLinkedDeque<FloatArray>()
    @Volatile var keepPcm = false
    val loaded: Boolean
        get() = pipeline != null

    /** Create the ONNX session and its persistent stream state on the worker thread. */
    fun load(modelPath: String, threads: Int) {
        worker.submit {
            // A second load is ignored, even for another model path. get() blocks the caller and
            // rethrows any creation failure.
            if (pipeline != null) return@submit
            val environment = OrtEnvironment.getEnvironment()
            val options = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(threads)
                setInterOpNumThreads(1)
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            }
            val createdSession = environment.createSession(modelPath, options)
            val createdStream = ZipformerStream(environment, createdSession)
            session = createdSession
            stream = createdStream
            pipeline = Pipeline(createdStream)
        }.get()
    }

    private fun clearQueues() {
        done.clear()
        runs.clear()
        pcm.clear()
    }

    /** Clear recurrent state, pending results, and playback chunks before a new audio source. */
    fun reset() {
        worker.submit {
            pipeline?.reset()
            filled = 0
            waiting.set(0)
            clearQueues()
        }.get()
    }

    /** Undo results/state after [seq], then requeue the chunks the pipeline replays. */
    fun resetAfter(seq: Int) {
        worker.submit {
            val active = pipeline ?: return@submit
            // Drop everything queued for chunks after the boundary.
            val drop = done.filter { it.seq > seq }.associateBy { it.seq }
            // Runs are popped from the tail by the dropped chunks' run counts, with one playback
            // entry per dropped chunk. This must happen before the replays append to the same
            // tails.
            done.removeAll { it.seq > seq }
            repeat(drop.values.sumOf { it.runs }) { runs.pollLast() }
            if (keepPcm) {
                repeat(drop.size) { pcm.pollLast() }
            }
            val replayed = active.resetAfter(seq)
            replayed.forEach { replay ->
                val dropped = drop[replay.seq]
                // A replay keeps the backlog recorded for its dropped chunk, or 0 if none was
                // dropped.
                queue(replay, dropped?.waitingSeconds ?: 0.0)
            }
            Unit
        }.get()
    }

    /** Queue decoded runs and optional playback audio on the worker thread. */
    private fun queue(c: ChunkRuns, waitingSeconds: Double) {
        if (keepPcm) {
            pipeline?.samplesOf(c.seq)?.let { pcm.add(it) }
        }
        // Runs go in before the ChunkDone, so a reader that sees the ChunkDone finds its runs
        // already queued.
        runs.addAll(c.runs)
        done.add(ChunkDone(c.seq, c.runs.size, c.ms, waitingSeconds))
    }

    /**
     * Copy the first [count] samples and hand them to the worker thread, which runs every
     * completed chunk and queues its results.
     */
    fun feed(samples: FloatArray, count: Int = samples.size) {
        if (count <= 0) return
        // The samples are copied because the caller may reuse its buffer, as the capture loop
        // does. waiting grows before the task is queued, so the backlog estimate includes this
        // batch.
        val copy = samples.copyOf(count)
        waiting.addAndGet(count.toLong())
        worker.execute { accept(copy) }
    }

    private fun accept(samples: FloatArray) {
        // Audio fed before a model is loaded is dropped, and so leaves the backlog.
        val active = pipeline ?: run { waiting.addAndGet(-samples.size.toLong()); return }
        var emitted = false
        try {
            var offset = 0
            while (offset < samples.size) {
                val take = minOf(CHUNK - filled, samples.size - offset)
                System.arraycopy(samples, offset, chunk, filled, take)
                filled += take
                offset += take
                // Backlog example: waiting 9280 at offset 7680 leaves 1600 samples, which is 0.1
                // s.
                if (filled == CHUNK) {
                    // filled is cleared before the chunk runs. If the pipeline throws, the
                    // buffered samples are dropped and the next ones start a fresh chunk.
                    filled = 0
                    // Seconds of audio still waiting behind this chunk.
                    queue(active.chunk(chunk), maxOf(0L, waiting.get() - offset) / Fbank.SAMPLE_RATE.toDouble())
                    emitted = true
                }
            }
            waiting.addAndGet(-samples.size.toLong())
            // onReady runs on the worker thread, once per batch, and only if a chunk was
            // committed.
            if (emitted) onReady()
        } catch (exception: Throwable) {
            // Any failure clears the backlog and is reported rather than thrown, because this runs
            // inside execute.
            waiting.set(0)
            onError(exception.toString())
        }
    }

    /**
     * Flush the tail on the worker thread and return the number of runs added; 0 if no
     * model is loaded.
     */
    fun finish(tailSeconds: Double): Int {
        return worker.submit<Int> {
            val active = pipeline ?: return@submit 0
            // Partial-chunk samples held here are discarded. Tail runs are added without a
            // ChunkDone entry.
            filled = 0
            val last = active.finish(tailSeconds)
            runs.addAll(last)
            last.size
        }.get()
    }

    // ---------------------------------------------------------------- microphone

    private var record: AudioRecord? = null
    private var capture: Thread? = null
    private val capturing = AtomicBoolean(false)

    /**
     * Start live capture at the first rate the device accepts (16, 48 or 44.1 kHz); other
     * rates than 16 kHz are resampled to 16 kHz. Returns the capture rate.
     */
    fun startMic(): Int {
        // When already capturing, report the current rate.
        if (capturing.get()) return record?.sampleRate ?: Fbank.SAMPLE_RATE
        val tried = intArrayOf(Fbank.SAMPLE_RATE, 48000, 44100)
        var rate = 0
        var microphone: AudioRecord? = null
        for (wanted in tried) {
            val minimum = AudioRecord.getMinBufferSize(
                wanted, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT
            )
            // A non-positive size means this rate or format is unsupported.
            if (minimum <= 0) continue
            // The buffer holds at least one second: rate × 4 bytes per mono float sample, for
            // example 192000 bytes at 48 kHz.
            val candidate = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                wanted,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
                maxOf(minimum, wanted * 4)
            )
            if (candidate.state == AudioRecord.STATE_INITIALIZED) {
                rate = wanted
                microphone = candidate
                break
            }
            // Release a failed candidate before trying the next rate.
            candidate.release()
        }
        val active = microphone ?: throw IllegalStateException("the microphone could not be opened")
        record = active
        capturing.set(true)
        active.startRecording()
        val captureRate = rate
        capture = Thread({
            // Each read covers 100 ms at any rate, for example 4800 samples at 48 kHz.
            val buffer = FloatArray(captureRate * READ / Fbank.SAMPLE_RATE)
            val resampler = if (captureRate == Fbank.SAMPLE_RATE) null else Resampler(captureRate, Fbank.SAMPLE_RATE)
            while (capturing.get()) {
                val count = active.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                // A negative count is an error code, and reading stops after reporting it.
                if (count < 0) {
                    onError("microphone read failed ($count)")
                    break
                }
                if (count == 0) continue
                if (resampler == null) {
                    feed(buffer, count)
                } else resampler.push(buffer, count).let { feed(it, it.size) }
            }
        }, "garsanex-listener-mic").also { it.start() }
        return rate
    }

    fun stopMic() {
        // Only the caller that clears the flag tears down.
        if (!capturing.getAndSet(false)) return
        try {
            // Waits up to 1 s for the loop to see the cleared flag.
            capture?.join(1000)
        } catch (_: InterruptedException) {
        }
        capture = null
        record?.run {
            try {
                // stop() throws if the recorder cannot be stopped in its current state; release
                // still runs.
                stop()
            } catch (_: IllegalStateException) {
            }
            release()
        }
        record = null
    }

    fun close() {
        // Capture stops first so no feed reaches the worker after shutdown, which would reject it.
        // Tasks already queued run before this cleanup, and any later accept finds no pipeline.
        stopMic()
        worker.submit {
            // The stream is closed before the session it was built from.
            stream?.close()
            session?.close()
            pipeline = null
            stream = null
            session = null
        }.get()
        worker.shutdown()
    }
}
