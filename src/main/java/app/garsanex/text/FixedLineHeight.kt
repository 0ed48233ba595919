/*
 * Forces every line it covers to one fixed height by padding the font's ascent and descent about
 * equally.
 */
package app.garsanex.text

import android.graphics.Paint
import android.text.style.LineHeightSpan
import kotlin.math.ceil
import kotlin.math.floor

/** Fixed per-line height: the font's ascent/descent are centred within it. */
internal class FixedLineHeight(
    private val height: Int,
    private val ascent: Int,
    private val descent: Int,
) : LineHeightSpan {
    override fun chooseHeight(text: CharSequence, start: Int, end: Int, spanstartv: Int, v: Int, fm: Paint.FontMetricsInt) {
        val contentH = (-ascent + descent).toFloat()
        val extra = (height - contentH) / 2f
        // The odd pixel goes above: ascent -20, descent 5, height 30 give extra 2.5, so ascent -23
        // and descent 7.
        fm.ascent = ascent - ceil(extra.toDouble()).toInt()
        fm.descent = descent + floor(extra.toDouble()).toInt()
        fm.top = fm.ascent
        fm.bottom = fm.descent
    }
}
