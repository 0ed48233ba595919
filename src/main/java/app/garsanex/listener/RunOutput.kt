package app.garsanex.listener

/** One encoder pass: flattened log-probs ([frames] x [vocab]) and, when
 * the model exports it, the flattened encoder output
 * ([encoderFrames] x [encoderDim]). */
class RunOutput(
    val logProbs: FloatArray,
    val frames: Int,
    val vocab: Int,
    /** The encoder output, or null when the model does not export one. */
    val encoder: FloatArray?,
    val encoderFrames: Int,
    val encoderDim: Int,
)
