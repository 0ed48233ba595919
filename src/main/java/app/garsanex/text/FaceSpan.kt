/*
 * Sets one typeface on the paint over a span's range, for both measuring and drawing, so measured
 * widths match the painted glyphs.
 */
package app.garsanex.text

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Per-range typeface for mixed-family inline text. Typeface-only.
 */
internal class FaceSpan(private val tf: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) { tp.typeface = tf }
    override fun updateMeasureState(tp: TextPaint) { tp.typeface = tf }
}
