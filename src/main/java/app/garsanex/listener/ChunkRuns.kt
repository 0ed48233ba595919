package app.garsanex.listener

/** Decoded runs for one 480ms encoder chunk. */
class ChunkRuns(val seq: Int, val runs: List<RunOutput>, val ms: Double)
