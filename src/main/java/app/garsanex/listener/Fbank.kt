package app.garsanex.listener

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

/**
 * Streaming 80-bin log-mel filterbank: 16 kHz input, 25 ms frames every
 * 10 ms, DC removal, preemphasis 0.97, Povey window, 512-point FFT, power
 * spectrum through triangular mel filters (20 Hz to 7600 Hz), then ln.
 * Samples before the start or past the end of the stream are reflected.
 */
class Fbank {
    private var buffer = FloatArray(0) // retained input samples
    private var stored = 0
    private var sampleOffset = 0L // absolute index of buffer[0]
    private var framesProduced = 0L // frames emitted so far
    private var trueLength = 0L // samples heard so far
    private val frame = DoubleArray(FRAME_LENGTH)
    private val fftRe = DoubleArray(FFT_SIZE)
    private val fftIm = DoubleArray(FFT_SIZE)

    /**
     * Appends [count] samples and returns every frame whose window is now
     * fully available. Later frames are emitted by a later call.
     */
    fun acceptWaveform(samples: FloatArray, count: Int = samples.size): List<FloatArray> {
        append(samples, count)
        trueLength = sampleOffset + stored // total heard so far
        val frames = mutableListOf<FloatArray>()
        // Frame f ends at 160f + 280, so a first 7680-sample call yields frames 0 to 46. Passing
        // Long.MAX_VALUE mirrors only indices before sample 0, since the end is not known yet.
        while (frameEnd(framesProduced) <= sampleOffset + stored) {
            frames.add(computeFrame(framesProduced, Long.MAX_VALUE))
            framesProduced++
        }
        trim()
        return frames
    }

    /** End of stream: emit the remaining frames, reflecting past the last sample. */
    fun inputFinished(): List<FloatArray> {
        // 16000 samples give 100 frames. Frame 99 spans 15720 to 16119 and mirrors 16000 onward
        // back to 15999 downward, never below its own start, so those samples are still buffered.
        val total = trueLength
        // heard samples divided by the shift, rounded to the nearest frame
        val frames = (total + FRAME_SHIFT / 2) / FRAME_SHIFT
        return buildList {
            while (framesProduced < frames) {
                add(computeFrame(framesProduced, total))
                framesProduced++
            }
        }
    }

    fun reset() {
        buffer = FloatArray(0)
        stored = 0
        sampleOffset = 0
        framesProduced = 0
        trueLength = 0
    }

    private fun append(samples: FloatArray, add: Int) {
        if (stored + add > buffer.size) {
            buffer = buffer.copyOf(maxOf(buffer.size * 2, stored + add, 4096))
        }
        samples.copyInto(buffer, stored, 0, add)
        stored += add
    }

    private fun trim() {
        // Compact only once more than TRIM_EXTRA samples precede the start
        // of the next frame.
        val needed = maxOf(0L, frameStart(framesProduced))
        val drop = (needed - sampleOffset).toInt()
        if (drop > TRIM_EXTRA) {
            buffer.copyInto(buffer, 0, drop, stored)
            stored -= drop
            sampleOffset += drop
        }
    }

    // Frame 0 starts 120 samples before the first sample.
    private fun frameStart(f: Long) = f * FRAME_SHIFT - 120
    /**
     * Frame f is centred on sample 160f + 80, the middle of its shift.
     */
    private fun frameEnd(f: Long) = frameStart(f) + FRAME_LENGTH

    /** Log-mel features of frame [f]; indices outside [0, n) are reflected. */
    private fun computeFrame(f: Long, n: Long): FloatArray {
        val start = frameStart(f)
        // x aliases frame, and fftRe and fftIm are reused, so one Fbank must not compute frames
        // concurrently.
        val x = frame
        for (i in 0 until FRAME_LENGTH) {
            val index = reflectIndex(start + i, n)
            x[i] = buffer[(index - sampleOffset).toInt()].toDouble()
        }
        var mean = 0.0
        for (i in 0 until FRAME_LENGTH) mean += x[i]
        mean /= FRAME_LENGTH
        for (i in 0 until FRAME_LENGTH) x[i] -= mean
        // Runs downward so x[i - 1] is still unemphasised. x[0] has no predecessor and is scaled
        // by 0.03.
        for (i in FRAME_LENGTH - 1 downTo 1) x[i] -= PREEMPH * x[i - 1]
        x[0] -= PREEMPH * x[0]
        // Povey window = hann^0.85, cached multiply-for-multiply.
        fftRe.fill(0.0)
        // Indices 400 to 511 stay zero as FFT padding. fftIm is zero because the input is real.
        fftIm.fill(0.0)
        for (i in 0 until FRAME_LENGTH) fftRe[i] = x[i] * POVEY[i]
        fft512(fftRe, fftIm)

        val out = FloatArray(BINS)
        for (b in 0 until BINS) {
            val filter = MEL[b]
            val w = filter.weights
            var acc = 0.0
            for (k in w.indices) {
                val bin = filter.firstBin + k
                val re = fftRe[bin]
                val im = fftIm[bin]
                acc += (re * re + im * im) * w[k]
            }
            // The floor keeps ln finite when a filter collects no energy.
            out[b] = ln(maxOf(acc, LOG_FLOOR)).toFloat()
        }
        return out
    }

    private class Filter(val firstBin: Int, val weights: DoubleArray)

    companion object {
        const val SAMPLE_RATE = 16000
        const val FRAME_LENGTH = 400 // 25 ms
        const val FRAME_SHIFT = 160 // 10 ms
        const val BINS = 80
        private const val FFT_SIZE = 512
        private const val NYQUIST_BINS = FFT_SIZE / 2
        private const val PREEMPH = 0.97
        private const val LOG_FLOOR = 1.1920929e-07
        private const val LOW_FREQ = 20.0
        private const val HIGH_FREQ = 7600.0
        private const val TRIM_EXTRA = SAMPLE_RATE / 10

        /** Povey window, (0.5 - 0.5*cos)^0.85. */
        private val POVEY = DoubleArray(FRAME_LENGTH) { i ->
            (0.5 - 0.5 * cos(2.0 * PI * i / (FRAME_LENGTH - 1))).pow(0.85)
        }

        private val MEL: Array<Filter> = run {
            val melLow = 1127.0 * ln(1 + LOW_FREQ / 700)
            val melHigh = 1127.0 * ln(1 + HIGH_FREQ / 700)
            Array(BINS) { bin ->
                val left = melLow + bin * (melHigh - melLow) / (BINS + 1)
                val center = melLow + (bin + 1) * (melHigh - melLow) / (BINS + 1)
                val right = melLow + (bin + 2) * (melHigh - melLow) / (BINS + 1)
                // Weights of the FFT bins strictly inside the triangle;
                // firstBin is the lowest of them.
                val weights = ArrayList<Double>()
                var firstBin = -1
                for (k in 0 until NYQUIST_BINS) {
                    val m = hzToMel(k * (SAMPLE_RATE.toDouble() / FFT_SIZE))
                    if (m <= left || m >= right) continue
                    weights.add(if (m < center) (m - left) / (center - left)
                    else (right - m) / (right - center))
                    if (firstBin < 0) firstBin = k
                }
                // A filter with no bin inside keeps empty weights and always outputs
                // ln(LOG_FLOOR).
                Filter(maxOf(firstBin, 0), weights.toDoubleArray())
            }
        }

        private fun hzToMel(f: Double) = 1127.0 * ln(1 + f / 700)

        /** Mirrors an out-of-range index back into [0, n). */
        private fun reflectIndex(from: Long, n: Long): Long {
            var index = from
            while (index < 0 || index >= n) {
                // -1 maps to 0 and n to n - 1, so edge samples repeat. The loop mirrors again
                // while needed, as for a stream shorter than a frame.
                index = if (index < 0) -index - 1 else 2 * n - 1 - index
            }
            return index
        }

        /** In-place 512-point complex FFT. */
        private fun fft512(re: DoubleArray, im: DoubleArray) {
            var j = 0
            // Bit reversal: j is i with its bits reversed, and swapping only when i < j moves each
            // pair once.
            for (i in 1 until FFT_SIZE) {
                var bit = FFT_SIZE shr 1
                while (j and bit != 0) {
                    j = j xor bit
                    bit = bit shr 1
                }
                j = j xor bit
                if (i < j) {
                    val tr = re[i]; re[i] = re[j]; re[j] = tr
                    val ti = im[i]; im[i] = im[j]; im[j] = ti
                }
            }
            var len = 2
            while (len <= FFT_SIZE) {
                val angle = -2.0 * PI / len
                val wReStep = cos(angle)
                val wImStep = sin(angle)
                val half = len shr 1
                var i = 0
                while (i < FFT_SIZE) {
                    var wRe = 1.0
                    var wIm = 0.0
                    for (k in 0 until half) {
                        val a = i + k
                        val b = a + half
                        val tRe = re[b] * wRe - im[b] * wIm
                        val tIm = re[b] * wIm + im[b] * wRe
                        re[b] = re[a] - tRe
                        im[b] = im[a] - tIm
                        re[a] += tRe
                        im[a] += tIm
                        // The twiddle is rotated by one complex multiplication per step rather
                        // than recomputed.
                        val nextRe = wRe * wReStep - wIm * wImStep
                        wIm = wRe * wImStep + wIm * wReStep
                        wRe = nextRe
                    }
                    i += len
                }
                len = len shl 1
            }
        }
    }
}
