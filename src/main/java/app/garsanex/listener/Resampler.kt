package app.garsanex.listener

/**
 * Streaming float resampler with linear interpolation. Input from the
 * next output position on, and that position's fraction, is carried into the next call.
 */
class Resampler(from: Int, to: Int) {
    // Samples per output step, in input units.
    private val ratio = from.toDouble() / to
    private var carry = FloatArray(0)
    // Where the next output lies past the start of carry, below one input sample.
    private var phase = 0.0

    fun push(samples: FloatArray, count: Int): FloatArray {
        val all = FloatArray(carry.size + count)
        carry.copyInto(all, 0)
        samples.copyInto(all, carry.size, 0, count)
        // Flooring (size - 1 - phase) / ratio keeps idx + 1 in range, and the clamp covers empty
        // input. At ratio 3 and phase 0, 10 samples give outputs at 0, 3 and 6 and carry from 9.
        val produced = 0.coerceAtLeast(((all.size - 1 - phase) / ratio).toInt())
        val out = FloatArray(produced)
        for (i in out.indices) {
            val pos = phase + i * ratio
            val idx = pos.toInt()
            val frac = (pos - idx).toFloat()
            out[i] = all[idx] * (1f - frac) + all[idx + 1] * frac
        }
        val next = phase + produced * ratio
        carry = all.copyOfRange(next.toInt(), all.size)
        phase = next - next.toInt()
        return out
    }
}
