package app.garsanex.listener

/** Metadata for one committed live chunk. */
class ChunkDone(val seq: Int, val runs: Int, val ms: Double, val waitingSeconds: Double)
