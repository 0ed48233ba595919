package app.garsanex.text

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.text.TextRunShaper
import android.text.style.ReplacementSpan
import kotlin.math.ceil

/**
 * Draws one word from pre-shaped glyph ids, with per-glyph colours and per-letter cuts
 * resolved at draw time.
 */
class GlyphWordSpan(
  private val ids: IntArray,
  private val colors: IntArray,
  private val plainJoins: Boolean,
  private val parted: List<GlyphPart> = emptyList(),
) : ReplacementSpan() {
  /** One colour that replaces every per-letter choice for the whole run. */
  var wholeColor: Int? = null

  /**
   * When plainJoins is set, ligatures and contextual alternates are turned off on a copy;
   * otherwise the caller's paint is used as it is.
   */
  private fun shaping(paint: Paint): Paint {
    if (!plainJoins) return paint
    // Copying the paint keeps its typeface; only the features change.
    return Paint(paint).apply { fontFeatureSettings = "'liga' 0, 'calt' 0" }
  }

  // The width comes from the same shaping that draw uses.
  override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
    // Line metrics are filled from the caller's paint as given, not from the shaping copy.
    if (fm != null) paint.getFontMetricsInt(fm)
    // The run is measured right-to-left, like draw shapes it, and rounded up so the glyphs are
    // never clipped, e.g. an advance of 12.3 reserves 13.
    return ceil(shaping(paint).getRunAdvance(text, start, end, start, end, true, end)).toInt()
  }

  override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
    // Always a fresh copy, because shaping can return the caller's paint and the colour is changed
    // per glyph below.
    val shaped = Paint(shaping(paint))
    val original = shaped.color
    val glyphs = TextRunShaper.shapeTextRun(text, start, end - start, start, end - start, x, y.toFloat(), true, shaped)
    val count = glyphs.glyphCount()
    // The shaped ids may match the expected ones forward, reversed, or not at all;
    // without a match no per-glyph colour applies.
    var forward = count == ids.size
    // A reversed match is only looked for when the counts agree; if ids read the same both ways,
    // the forward match wins.
    var reversed = forward
    if (forward) for (i in 0 until count) {
      if (glyphs.getGlyphId(i) != ids[i]) forward = false
      if (glyphs.getGlyphId(i) != ids[count - 1 - i]) reversed = false
    }
    val direction = if (forward) 1 else if (reversed) -1 else 0
    for (i in 0 until count) {
      val chosen = if (direction == 1) i else count - 1 - i
      // colors must hold at least as many entries as ids whenever a match is found.
      val glyphColor = wholeColor ?: if (direction == 0) 0 else colors[chosen]
      // Zero means no colour of its own: fall back to the paint's.
      shaped.color = if (glyphColor == 0) original else glyphColor
      // Each glyph is its own one-long run, so its offset inside it is zero — and positions
      // form a (x, y) pair per glyph, i.e. the index is doubled.
      val glyph = intArrayOf(glyphs.getGlyphId(i))
      val pos = floatArrayOf(glyphs.getGlyphX(i), glyphs.getGlyphY(i))
      // A split is described at the string's own index, which `chosen` points at.
      val r = if (wholeColor == null && direction != 0) parted.firstOrNull { it.index == chosen } else null
      if (r == null) canvas.drawGlyphs(glyph, 0, pos, 0, 1, glyphs.getFont(i), shaped)
      else {
        // Cuts come in threes (dx, dy, offset), so n cuts make n + 1 bands and a trailing partial
        // triple is ignored. r.colors needs one entry per cut.
        val cutCount = r.cuts.size / 3
        // Six ems, e.g. a text size of 40 gives 240, so every band reaches well past the glyph.
        val half = 6_000f * shaped.textSize / 1_000f
        // A cut is a line through the glyph — offset from its origin, tilted from vertical,
        // in glyph-units of the em. Each band is kept on its own side and entirely covered by
        // the ones done before it, so a band is never painted more than once — alpha below
        // 255 would otherwise darken wherever two overlapped. The last is a square covering
        // whatever remains.
        val done = Path()
        val bands = (0..cutCount).map {
          val p = Path()
          if (it < cutCount) {
            val dx = r.cuts[it * 3] / 1_000f
            val dy = r.cuts[it * 3 + 1] / 1_000f
            val off = r.cuts[it * 3 + 2] * shaped.textSize / 1_000f
            val cx = pos[0] + off * dx
            val cy = pos[1] - off * dy
            p.moveTo(cx - dy * half, cy - dx * half)
            p.lineTo(cx + dy * half, cy + dx * half)
            p.lineTo(cx + dy * half + dx * half, cy + dx * half - dy * half)
            p.lineTo(cx - dy * half + dx * half, cy - dx * half - dy * half)
            p.close()
          } else p.addRect(pos[0] - half, pos[1] - half, pos[0] + half, pos[1] + half, Path.Direction.CW)
          val keep = Path(p)
          // The difference has to come before done grows, or the band would subtract itself and
          // end up empty.
          p.op(done, Path.Op.DIFFERENCE)
          done.op(keep, Path.Op.UNION)
          p
        }
        // A dot rectangle joins the band its fifth value names and is cut from every other.
        var d = 0
        // Dots come in fives: left, bottom, right and top in thousandths of the em, then a band
        // index. A trailing partial group is skipped. An index that names no band cuts the dot
        // from every band.
        while (d + 4 < r.dots.size) {
          val dot = Path()
          dot.addRect(pos[0] + r.dots[d + 0] * shaped.textSize / 1_000f, pos[1] - r.dots[d + 3] * shaped.textSize / 1_000f,
                      pos[0] + r.dots[d + 2] * shaped.textSize / 1_000f, pos[1] - r.dots[d + 1] * shaped.textSize / 1_000f, Path.Direction.CW)
          for (b in bands.indices)
            bands[b].op(dot, if (b == r.dots[d + 4]) Path.Op.UNION else Path.Op.DIFFERENCE)
          d += 5
        }
        for (b in bands.indices) {
          // Band 0 keeps the glyph's own colour, and band b takes r.colors[b - 1].
          val bandColor = if (b == 0) glyphColor else r.colors[b - 1]
          shaped.color = if (bandColor == 0) original else bandColor
          // save and restore stop each band's clip from narrowing the next one.
          canvas.save(); canvas.clipPath(bands[b]); canvas.drawGlyphs(glyph, 0, pos, 0, 1, glyphs.getFont(i), shaped); canvas.restore()
        }
      }
    }
  }
}
