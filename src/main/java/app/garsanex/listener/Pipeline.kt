package app.garsanex.listener

/**
 * Streaming pipeline: fbank features fed through a [ZipformerStream].
 *
 * One [chunk] call takes one already-resampled chunk of [CHUNK] samples and
 * returns every encoder pass that chunk completed.
 */
class Pipeline(private val stream: ZipformerStream) {
    /** chunks consumed so far (seq of the current in-flight chunk) */
    var seq = 0
        private set

    private val fbank = Fbank()

    /**
     * The last [KEEP] chunks by seq, kept so that they can be replayed by
     * [resetAfter].
     */
    private val recent = ArrayDeque<Pair<Int, FloatArray>>()

    /**
     * One chunk in, padded or cut to [CHUNK] samples. Advances the stream
     * and returns the passes it produced.
     */
    fun chunk(samples: FloatArray): ChunkRuns {
        // Seq numbers start at 1, so resetAfter(0) replays every kept chunk.
        seq++
        val raw = samples.copyOf(CHUNK)
        recent.addLast(seq to raw)
        if (recent.size > KEEP) recent.removeFirst()
        return run(seq, raw)
    }

    private fun run(n: Int, samples: FloatArray): ChunkRuns {
        val t0 = System.nanoTime()
        val outs = stream.accept(fbank.acceptWaveform(samples))
        val forwardMs = (System.nanoTime() - t0) / 1e6
        return ChunkRuns(n, outs, forwardMs)
    }

    /** The raw samples of a kept chunk, or null if it is no longer kept. */
    fun samplesOf(n: Int): FloatArray? = recent.firstOrNull { it.first == n }?.second

    /** Resets the fbank, the stream and the kept chunks. */
    fun reset() {
        fbank.reset()
        stream.reset()
        recent.clear()
        seq = 0
    }

    /**
     * Resets the fbank and the stream, then replays the kept chunks after
     * [after]. Returns the replayed chunks' runs in order.
     */
    fun resetAfter(after: Int): List<ChunkRuns> {
        fbank.reset()
        stream.reset()
        // Chunks evicted from the last 16 cannot be replayed. seq and the kept chunks are left
        // unchanged.
        return recent.filter { (n, _) -> n > after }.map { (n, s) -> run(n, s) }
    }

    /** End of stream: feed [tailSeconds] of silence, then flush the fbank's reflected tail. */
    fun finish(tailSeconds: Double): List<RunOutput> {
        // Silence goes in first so the reflected tail mirrors it; for example, 0.5 s adds 8000
        // zero samples. A negative tailSeconds throws.
        return stream.accept(fbank.acceptWaveform(FloatArray((tailSeconds * Fbank.SAMPLE_RATE).toInt()))) +
            stream.accept(fbank.inputFinished())
    }

    companion object {
        /**
         * 7680 samples are 48 fbank frames, one default ZipformerStream hop. The first chunk
         * yields only 47.
         */
        const val CHUNK = 7680 // 480 ms at 16 kHz
        private const val KEEP = 16
    }
}
