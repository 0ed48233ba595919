package app.garsanex.text

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.uimanager.PixelUtil

/**
 * The spanned RTL layout the view draws and measures from, so the geometry reported
 * to JS is the layout that is painted.
 */
class ArabicLayout(context: Context, val spec: TextSpec, widthPx: Int) {

    /**
     * Spans go on this copy, and the view later swaps colour spans on it.
     */
    val text = SpannableString(spec.text)
    val layout: StaticLayout
    val linePx: Int

    // The view reads these to begin an aim: it removes a word's colouring and paints it in `lit`.
    val colorSpans = ArrayList<Triple<Int, Int, ForegroundColorSpan>>()
    // Glyph word spans (API 31+) with their ranges.
    val glyphSpans = ArrayList<Triple<Int, Int, Any>>()

    init {
        val assets = context.assets
        val fontManager = ReactFontManager.getInstance()

        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        // Base typeface; FaceSpan overrides it per run.
        paint.typeface = fontManager.getTypeface(spec.family, Typeface.NORMAL, assets)
        paint.textSize = PixelUtil.toPixelFromSP(spec.size)
        paint.color = spec.color

        val len = spec.text.length
        // Every spec offset is clamped to [0, len]. With len 10, [8, 15] becomes [8, 10] and [12,
        // 15] becomes empty and is skipped.
        fun clamp(v: Int) = v.coerceIn(0, len)

        // family runs (FaceSpan): per-run typeface for mixed-family inline segments
        var i = 0
        // Groups of four: [start, end, family index, size]. A trailing short group is ignored.
        while (i + 3 < spec.faces.size) {
            val a = clamp(spec.faces[i]); val b = clamp(spec.faces[i + 1])
            val fi = spec.faces[i + 2]; val sz = spec.faces[i + 3]
            if (b > a) {
                // An unknown family index keeps the base typeface, but the size still applies.
                if (fi in spec.families.indices) {
                    text.setSpan(FaceSpan(fontManager.getTypeface(spec.families[fi], Typeface.NORMAL, assets)), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // Optional per-run size, given in thousandths of an sp.
                if (sz > 0) {
                    // For example, 18500 gives 18.5 sp, converted to pixels and truncated.
                    text.setSpan(AbsoluteSizeSpan(PixelUtil.toPixelFromSP(sz / 1000.0).toInt()), a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            i += 4
        }

        // per-run colour
        i = 0
        // Groups of three: [start, end, colour]. They are recorded so the view can hide them under
        // an aim.
        while (i + 2 < spec.colors.size) {
            val a = clamp(spec.colors[i]); val b = clamp(spec.colors[i + 1])
            if (b > a) {
                val span = ForegroundColorSpan(spec.colors[i + 2])
                text.setSpan(span, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                colorSpans.add(Triple(a, b, span))
            }
            i += 3
        }

        // Per-word glyph spans. Each entry: [start, end, flags, count, count pairs of ints,
        // then, when flags has bit 2, the parts]. A malformed entry stops the parsing.
        if (Build.VERSION.SDK_INT >= 31) {
            var i = 0
            // Bit 1 of the flags goes to GlyphWordSpan, and bit 2 says parts follow.
            while (i + 3 < spec.glyphs.size) {
                val a = clamp(spec.glyphs[i]); val b = clamp(spec.glyphs[i + 1])
                val flags = spec.glyphs[i + 2]
                val glyphCount = spec.glyphs[i + 3]
                if (glyphCount < 0) break
                // `p` is just past the pairs; with i 0 and count 2 the pairs sit at 4..7 and p is
                // 8.
                var p = i + 4 + glyphCount * 2
                if (p > spec.glyphs.size) break
                val parts = ArrayList<GlyphPart>()
                var ok = true
                // Parts: [n parts, per part: index, n, n-1 colors, (n-1)*3 cuts, ndots, ndots*5 dots]
                if (flags and 2 != 0) {
                    if (p >= spec.glyphs.size) ok = false else {
                        val nParts = spec.glyphs[p]; p++
                        var k = 0
                        while (k < nParts) {
                            if (p + 1 >= spec.glyphs.size) { ok = false; break }
                            val letter = spec.glyphs[p]
                            val nc = spec.glyphs[p + 1]; p += 2
                            // The check covers (nc-1) colours, (nc-1)*3 cuts and the dot-count
                            // slot. With nc 3 that is 2 colours and 6 cuts, with the count at p+8.
                            if (nc < 2 || p + (nc - 1) * 4 >= spec.glyphs.size) { ok = false; break }
                            val colors = IntArray(nc - 1) { spec.glyphs[p + it] }; p += nc - 1
                            val cuts = IntArray((nc - 1) * 3) { spec.glyphs[p + it] }; p += (nc - 1) * 3
                            val nd = spec.glyphs[p]; p++
                            if (nd < 0 || p + nd * 5 > spec.glyphs.size) { ok = false; break }
                            val dots = IntArray(nd * 5) { spec.glyphs[p + it] }; p += nd * 5
                            parts.add(GlyphPart(letter, colors, cuts, dots))
                            k++
                        }
                    }
                }
                // Entries before the malformed one keep their spans.
                if (!ok) break
                // An entry that clamps to empty is still consumed but gets no span.
                if (b > a) {
                    val ids = IntArray(glyphCount) { spec.glyphs[i + 4 + it * 2] }
                    val colors = IntArray(glyphCount) { spec.glyphs[i + 5 + it * 2] }
                    val span = GlyphWordSpan(ids, colors, flags and 1 != 0, parts)
                    text.setSpan(span, a, b, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    glyphSpans.add(Triple(a, b, span))
                }
                // The next entry starts after the variable-length parts.
                i = p
            }
        }

        // Fixed per-line height, rounded up to whole pixels.
        linePx = Math.ceil(PixelUtil.toPixelFromSP(spec.lineHeight).toDouble()).toInt()
        val fm = paint.fontMetricsInt
        // With no text or no positive height, lines keep the font's natural metrics.
        if (len > 0 && linePx > 0) {
            // Base-paint metrics are used, so per-run fonts and sizes do not change the line
            // height.
            text.setSpan(FixedLineHeight(linePx, fm.ascent, fm.descent), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }

        // StaticLayout needs a positive width.
        layout = StaticLayout.Builder.obtain(text, 0, len, paint, maxOf(1, widthPx))
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)  // mirrored by the RTL direction
            .setTextDirection(TextDirectionHeuristics.RTL)
            .setIncludePad(false)
            .setLineSpacing(0f, 1f)
            // Simple line breaking, no hyphenation.
            .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .build()
    }

    val heightPx: Int get() = layout.height
    val lines: Int get() = layout.lineCount

    /** Layout geometry for JS — mark/word/line bands, DIP units. */
    fun describe(): Map<String, Any> {
        fun dip(px: Float) = PixelUtil.toDIPFromPixel(px).toDouble()
        // Clamped to 0 so an empty layout still indexes a valid line.
        val lastLine = maxOf(0, lines - 1)
        // Words are [start, end] pairs; only the start picks the line, and an odd trailing value
        // is ignored.
        val wordLines = ArrayList<Int>(spec.words.size / 2).apply {
            var w = 0
            while (w + 1 < spec.words.size) { add(layout.getLineForOffset(spec.words[w].coerceIn(0, text.length))); w += 2 }
        }
        val marks = ArrayList<Any>()
        var m = 0
        // Input triples are [start, end, code]; each one yields five output values.
        while (m + 2 < spec.marks.size) {
            val start = spec.marks[m].coerceIn(0, text.length)
            val end = spec.marks[m + 1].coerceIn(0, text.length)
            val line = layout.getLineForOffset(start)
            // Under RTL, x can fall on either side of the start; minOf and abs give left 240 and
            // width 60 for x values 300 and 240.
            val startX = layout.getPrimaryHorizontal(start)
            // If the range ends on another line, measure up to the left edge of the start line.
            val endX = if (layout.getLineForOffset(end) == line) layout.getPrimaryHorizontal(end)
                        else layout.getLineLeft(line)
            marks.add(spec.marks[m + 2].toDouble())  // [code, left, lineTop, width, lineH] DIP
            marks.add(dip(minOf(startX, endX)))
            marks.add(dip(layout.getLineTop(line).toFloat()))
            marks.add(dip(Math.abs(startX - endX)))
            marks.add(dip((layout.getLineBottom(line) - layout.getLineTop(line)).toFloat()))
            m += 3
        }
        return mapOf(
            "height" to dip(heightPx.toFloat()),
            "lines" to lines,
            "lineHeight" to dip(linePx.toFloat()),
            "lastLineWidth" to dip(if (lines > 0) layout.getLineMax(lastLine) else 0f),
            "wordLines" to wordLines,
            "signRects" to marks,
        )
    }
}
