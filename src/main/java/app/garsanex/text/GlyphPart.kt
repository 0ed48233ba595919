package app.garsanex.text

/**
 * One part of a glyph word span: its index and the colour, cut and dot data read
 * from the spec's glyph array.
 */
class GlyphPart(
    val index: Int,
    val colors: IntArray,
    val cuts: IntArray,    // three ints per colour
    val dots: IntArray,    // five ints per dot
)
