package app.garsanex.text

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.facebook.react.uimanager.PixelUtil
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * Draws a [TextSpec] through an [ArabicLayout] and reports the laid-out size to JS.
 */
class GarsanexArabicTextView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {

    // Sent with the laid-out height, line count and width whenever the height changes.
    private val onDrawn by EventDispatcher()

    private var spec: TextSpec? = null
    private var built: ArabicLayout? = null
    private var builtWidth = -1
    // The currently-aimed-at word: [start, end, colorARGB], or empty. Applied as a span.
    private var lit = IntArray(0)
    private var litSpan: ForegroundColorSpan? = null
    // colour spans hidden under an active aim, to restore when it clears
    private var hidden: List<Triple<Int, Int, android.text.style.ForegroundColorSpan>> = emptyList()
    /**
     * Last height sent to JS; -1 so the first layout always reports.
     */
    private var told = -1

    init {
        // ViewGroups skip onDraw unless this flag is cleared.
        setWillNotDraw(false)
    }

    fun setSpec(map: Map<String, Any>) {
        this.spec = TextSpec(map)
        built = null
        invalidate()
    }

    /**
     * Aim at a word: swap the layout's recorded color spans for lit [start,end,colorARGB],
     * or clear it (`range` shorter than 3). Only colour spans change, so nothing reflows.
     */
    fun setLit(range: List<Double>) {
        // ARGB arrives as a Double; going through Long keeps the low 32 bits, so 4294901760.0
        // (0xFFFF0000) becomes -65536 instead of saturating at Int.MAX_VALUE.
        lit = if (range.size >= 3) intArrayOf(range[0].toInt(), range[1].toInt(), range[2].toLong().toInt()) else IntArray(0)
        built?.let { applyLit(it) }
        invalidate()
    }

    private fun applyLit(l: ArabicLayout) {
        // Undo the previous aim first: drop its span, then put the hidden colour spans back at
        // their recorded ranges.
        litSpan?.let { l.text.removeSpan(it) }
        litSpan = null
        if (Build.VERSION.SDK_INT >= 31) {
            // clear the previous aimed word's glyph colouring
            for ((_, _, span) in l.glyphSpans) (span as GlyphWordSpan).wholeColor = null
        }
        // restore the colouring we hid for the previous aim
        for ((s, e, span) in hidden) l.text.setSpan(span, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        hidden = emptyList()
        // An empty `lit` only clears; nothing new is applied.
        if (lit.size < 3) return
        // Offsets are clamped to the text, and an empty or reversed range aims at nothing.
        val s = lit[0].coerceIn(0, l.text.length)
        val e = lit[1].coerceIn(0, l.text.length)
        if (e <= s) return
        // Remove every recorded ForegroundColorSpan overlapping the word before adding the lit one.
        hidden = l.colorSpans.filter { it.first < e && it.second > s }
        for ((_, _, span) in hidden) l.text.removeSpan(span)
        val newSpan = ForegroundColorSpan(lit[2])
        l.text.setSpan(newSpan, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        litSpan = newSpan
        // the overlapping glyph spans take the lit colour too
        if (Build.VERSION.SDK_INT >= 31) {
            for ((gs, ge, span) in l.glyphSpans) {
                if (gs < e && ge > s) (span as GlyphWordSpan).wholeColor = lit[2]
            }
        }
    }

    private fun ensure(): ArabicLayout? {
        val s = spec ?: return null
        val w = width
        if (w <= 0) return null
        // Reused only at the same width; setSpec and width changes null `built`.
        built?.let { if (builtWidth == w) return it }
        val l = ArabicLayout(context, s, w)
        // The old span and hidden list belong to the discarded text; clearing them stops applyLit
        // restoring them onto the new text.
        litSpan = null
        hidden = emptyList()
        applyLit(l)  // re-aim at whatever word was last aimed at
        built = l
        builtWidth = w
        // A width change that keeps the height sends no event.
        if (l.heightPx != told) {
            told = l.heightPx
            // Report the new size to JS.
            onDrawn(mapOf(
                "height" to PixelUtil.toDIPFromPixel(l.heightPx.toFloat()).toDouble(),
                "lines" to l.lines,
                "width" to PixelUtil.toDIPFromPixel(w.toFloat()).toDouble(),
            ))
        }
        return l
    }

    override fun onSizeChanged(w: Int, h: Int, pw: Int, ph: Int) {
        super.onSizeChanged(w, h, pw, ph)
        // The layout depends only on width, so height-only changes keep it.
        if (w != pw) built = null  // rebuild when width actually changes
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Built lazily here; with no spec or zero width nothing is drawn.
        ensure()?.layout?.draw(canvas)
    }
}
