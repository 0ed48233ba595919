package app.garsanex.listener

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * Streaming driver for a stateful ONNX encoder.
 *
 * - every input other than `x` is a state, zero-initialised on [reset];
 * - fbank frames are queued across calls and each pass feeds a window of
 *   exactly [t] frames, then drops the oldest [hop];
 * - each pass's new_* outputs become the next pass's state inputs;
 * - the first output that is neither `log_probs` nor a new_* state, if
 *   any, is reported as the encoder output.
 */
class ZipformerStream(
    private val env: OrtEnvironment,
    private val session: OrtSession,
    private val t: Int = 61, // frames per pass
    private val hop: Int = 48, // frames consumed per pass
) : AutoCloseable {
    /**
     * Every input but x is treated as state and must have a matching new_ output, or accept
     * throws.
     */
    private val stateNames = session.inputNames.filter { it != "x" }
    private val encoderName = session.outputNames
        .firstOrNull { it != "log_probs" && !it.startsWith("new_") }
    /**
     * x is shaped [1, t, dim]; each queued frame must hold at least dim values.
     */
    private val dim = session.inputInfo.getValue("x").info.let { (it as TensorInfo).shape[2].toInt() }

    private val buffer = ArrayDeque<FloatArray>()
    private var states = HashMap<String, OnnxTensor>()
    private var owned = listOf<OnnxTensor>() // initial state tensors we created

    // Result of the last run. It owns the current state tensors, so it is
    // closed only once they have been fed to the next run or released.
    private var held: OrtSession.Result? = null

    init {
        reset()
    }

    /**
     * Queued frames are dropped and old tensors closed before zeroed states are created, so a
     * reset mid-stream discards any partial window.
     */
    fun reset() {
        buffer.clear()
        release()
        val fresh = ArrayList<OnnxTensor>()
        for (name in stateNames) {
            val info = session.inputInfo.getValue(name).info as TensorInfo
            val size = info.shape.fold(1L, Long::times).toInt()
            // INT64 states get long zeros; every other type is created as float.
            val tensor = if (info.type == OnnxJavaType.INT64) {
                OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(size)), info.shape)
            } else {
                OnnxTensor.createTensor(env, FloatBuffer.wrap(FloatArray(size)), info.shape)
            }
            states[name] = tensor
            fresh.add(tensor)
        }
        owned = fresh
    }

    /** Feed fbank frames; returns one RunOutput per encoder pass that fired. */
    fun accept(frames: List<FloatArray>): List<RunOutput> {
        buffer.addAll(frames)
        val outputs = mutableListOf<RunOutput>()
        // Each pass reads t frames and drops hop, so with 61 and 48 consecutive windows share 13
        // frames.
        while (buffer.size >= t) {
            val x = FloatArray(t * dim)
            for (i in 0 until t) buffer[i].copyInto(x, i * dim, 0, dim)
            // Copied so that adding x leaves states unchanged.
            val inputs = HashMap(states)
            val xTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(x), longArrayOf(1, t.toLong(), dim.toLong()))
            inputs["x"] = xTensor
            val result = session.run(inputs)
            xTensor.close()
            val logProbs = result.get("log_probs").orElseThrow {
                IllegalStateException("model output missing log_probs")
            } as OnnxTensor
            val vocab = logProbs.info.shape.last().toInt()
            // Outputs are copied into arrays because this result is closed on the next pass or
            // reset.
            val lp = FloatArray(logProbs.floatBuffer.remaining())
            logProbs.floatBuffer.get(lp)
            // The encoder output is optional; without it the encoder
            // fields stay empty.
            val e = encoderName?.let { result.get(it).orElse(null) as? OnnxTensor }
            val eDim = e?.info?.shape?.last()?.toInt() ?: 0
            val eFlat = e?.let { FloatArray(it.floatBuffer.remaining()).apply { it.floatBuffer.get(this) } }
            val eFrames = if (eFlat != null && eDim > 0) eFlat.size / eDim else 0
            // This pass's new_* outputs are the next pass's state inputs.
            val newStates = HashMap<String, OnnxTensor>()
            for (name in stateNames) {
                newStates[name] = result.get("new_$name").orElseThrow {
                    IllegalStateException("model missing new_$name")
                } as OnnxTensor
            }
            // Runs only after session.run has read the old states; closing them earlier would free
            // tensors still in use.
            release() // previous pass's result and state tensors
            states = newStates
            held = result
            outputs.add(RunOutput(lp, lp.size / vocab, vocab, eFlat, eFrames, eDim))
            repeat(hop) { buffer.removeFirst() }
        }
        return outputs
    }

    private fun release() {
        for (tensor in owned) tensor.close()
        owned = emptyList()
        held?.close() // previous result, after this run has read its states
        held = null
        states = HashMap()
    }

    override fun close() = release()
}
