package app.garsanex.text

/**
 * One pre-shaped text frame, read from a map of plain values.
 */
class TextSpec(map: Map<String, Any?>) {
  /**
   * Missing or wrongly typed entries fall back to empty strings, zero or empty arrays.
   */
  val text = map["text"] as? String ?: ""
  val width = (map["width"] as? Number)?.toDouble() ?: 0.0
  val family = map["family"] as? String ?: ""
  val size = (map["size"] as? Number)?.toDouble() ?: 0.0
  val lineHeight = (map["lineHeight"] as? Number)?.toDouble() ?: 0.0
  /**
   * Going through Long keeps ARGB values above Int.MAX_VALUE. For example, 4278190080 wraps to
   * -16777216, which is opaque black.
   */
  val color = ((map["color"] as? Number)?.toDouble() ?: 0.0).toLong().toInt()
  val colors = ints(map["colors"])
  val faces = ints(map["faces"])
  val families = (map["families"] as? List<*>)?.map { it as? String ?: "" } ?: emptyList()
  // Flat int arrays; an absent one is empty.
  val words = ints(map["words"])
  val marks = ints(map["marks"])
  val glyphs = ints(map["glyphs"])

  /**
   * Non-number entries become 0, and Long to Int keeps the low 32 bits.
   */
  private fun ints(v: Any?) =
    (v as? List<*>)?.map { (it as? Number)?.toLong()?.toInt() ?: 0 }?.toIntArray() ?: IntArray(0)
}
