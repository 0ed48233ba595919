/*
 * Aligns byte-coded query positions against a reference span, using a per-pair cost from a flat
 * table plus a fixed insert/delete cost. global fills a full dynamic-programming table with one
 * trace byte per cell. It then walks back from the bottom-right corner to map each heard position
 * to a reference index offset by from, or to -1. semi keeps only two rolling rows, and carries
 * with each cost the reference column and query position where its path began. The cheapest cell
 * of the last row therefore gives start, end and query start without a traceback.
 */
package app.garsanex.listener

/**
 * Alignment between a hypothesis and reference position ranges, using a flat
 * [size]×[size] cost table. [global] is Needleman–Wunsch (heard vs whole reference).
 * [semi] is semi-global: the reference is free at both ends, and leading query positions
 * may be skipped at [semi]'s head-skip cost each.
 */
class Align(private val costs: FloatArray, private val size: Int, private val insertDelete: Double) {
    /**
     * Both bytes are read as unsigned 0..255 and index the table row-major, so size must exceed
     * the largest code used.
     */
    private fun cost(a: Byte, b: Byte): Double =
        costs[(a.toInt() and 0xFF) * size + (b.toInt() and 0xFF)].toDouble()

    /**
     * Global (Needleman–Wunsch) alignment. A heard position that matches no reference
     * position maps to -1.
     */
    fun global(heard: ByteArray, ref: ByteArray, from: Int): IntArray {
        val n = heard.size
        val m = ref.size
        val out = IntArray(n)
        if (n == 0) return out
        if (m <= 0) {
            out.fill(-1); return out
        }
        val width = m + 1
        val table = FloatArray((n + 1) * width)
        val trace = ByteArray((n + 1) * width)
        // The edges cost j or i insert/delete steps, so unmatched leading positions on either side
        // are charged.
        for (j in 0..m) table[j] = (j * insertDelete).toFloat()
        for (i in 1..n) table[i * width] = (i * insertDelete).toFloat()
        for (i in 1..n) {
            val hi = heard[i - 1]
            val row = i * width
            val prev = (i - 1) * width
            for (j in 1..m) {
                val diag = (table[prev + j - 1] + cost(hi, ref[j - 1])).toFloat()
                val up = table[prev + j] + insertDelete
                val left = table[row + j - 1] + insertDelete
                var value = diag
                var move: Byte = 0
                // The strict comparisons make ties prefer diag, then up, then left. Example:
                // from=10, insertDelete=1, cost(a,a)=0, cost(b,a)=2. For heard [a,b] against ref
                // [a], cell (2,1) has diag 3 and up 1, so it records move 1, and the walk-back
                // returns [10,-1].
                if (up < value) { value = up.toFloat(); move = 1 }
                if (left < value) { value = left.toFloat(); move = 2 }
                table[row + j] = value
                trace[row + j] = move
            }
        }
        out.fill(-1)
        var i = n
        var j = m
        // The walk-back starts at (n,m). Move 0 pairs heard i-1 with reference j-1, move 1 leaves
        // the heard position at -1, and any other move skips a reference position. Once i reaches
        // 0, the remaining reference steps are consumed.
        while (i > 0 || j > 0) {
            if (i == 0) {
                j--
            } else if (j == 0) {
                out[i - 1] = -1
                i--
            } else {
                when (trace[i * width + j]) {
                    0.toByte() -> {
                        out[i - 1] = from + j - 1
                        i--
                        j--
                    }

                    1.toByte() -> {
                        out[i - 1] = -1
                        i--
                    }

                    else -> j--
                }
            }
        }
        return out
    }

    /**
     * Semi-global: reference free at both ends; skipping the first k query positions costs
     * k × [headSkipCost]. Returns best cost, cost per query position, reference start,
     * reference end, and query start.
     */
    fun semi(query: ByteArray, ref: ByteArray, from: Int, headSkipCost: Double): DoubleArray {
        val n = query.size
        val m = ref.size
        val width = m + 1
        // A zero first row lets an alignment begin at any reference column for free, and
        // previousStart records that column as the start.
        var previousCost = FloatArray(width) { 0f }
        var currentCost = FloatArray(width)
        var previousStart = IntArray(width) { it }
        var currentStart = IntArray(width)
        var previousQuery = IntArray(width)
        var currentQuery = IntArray(width)
        for (i in 1..n) {
            val hi = query[i - 1]
            // Skipping the first i query positions costs i × headSkipCost. When that beats every
            // move, the path restarts there, with column j as reference start and i as query
            // start.
            val skipCost = (headSkipCost * i).toFloat()
            currentCost[0] = skipCost
            currentStart[0] = 0
            currentQuery[0] = i
            for (j in 1..m) {
                val diag = (previousCost[j - 1] + cost(hi, ref[j - 1])).toFloat()
                val up = (previousCost[j] + insertDelete).toFloat()
                val left = (currentCost[j - 1] + insertDelete).toFloat()
                var value = diag
                var bestStart = previousStart[j - 1]
                var bestQuery = previousQuery[j - 1]
                if (up < value) { value = up; bestStart = previousStart[j]; bestQuery = previousQuery[j] }
                if (left < value) { value = left; bestStart = currentStart[j - 1]; bestQuery = currentQuery[j - 1] }
                if (skipCost < value) {
                    value = skipCost; bestStart = j; bestQuery = i
                }
                currentCost[j] = value; currentStart[j] = bestStart; currentQuery[j] = bestQuery
            }
            // Swapping the rows makes previous hold the row just finished, so after the loop it is
            // the last query row.
            val cost = previousCost; previousCost = currentCost; currentCost = cost
            val start = previousStart; previousStart = currentStart; currentStart = start
            val queryStart = previousQuery; previousQuery = currentQuery; currentQuery = queryStart
        }
        var bestEnd = 0
        var best = previousCost[0]
        // Scanning the whole last row leaves the reference tail free, and strict < keeps the
        // lowest column on ties. With an empty query, best stays 0 and the per-position value is
        // 0/0, which is NaN.
        for (j in 1..m) if (previousCost[j] < best) { best = previousCost[j]; bestEnd = j }
        return doubleArrayOf(
            best.toDouble(),
            best.toDouble() / n,
            (from + previousStart[bestEnd]).toDouble(),
            (from + bestEnd).toDouble(),
            previousQuery[bestEnd].toDouble()
        )
    }
}
