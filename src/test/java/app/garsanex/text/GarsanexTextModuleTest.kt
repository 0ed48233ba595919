/*
 * Tests how the GarsanexText module lays out Arabic text. A spec map of text, size, line height,
 * colour and optional spans becomes an ArabicLayout in one of two ways. The native view draws it
 * right to left and reports its size to JS through onDrawn. The module's layout call returns word
 * lines and mark rectangles for a given width. Colour spans, glyph spans and the lit highlight are
 * inspected through the layout the view last built.
 */
package app.garsanex.text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.Layout
import android.text.style.ForegroundColorSpan
import android.view.View
import app.garsanex.startApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarsanexTextModuleTest {
    private val host = startApp()
    // Two lines; words at 0-3, 4-8, 9-15 and 16-22.
    private val text = "بسم الله\nالرحمن الرحيم"

    /**
     * The shared base spec; entries in more replace base entries with the same key, since the
     * right-hand map wins in Kotlin's map plus.
     */
    private fun spec(vararg more: Pair<String, Any>) =
        mapOf("text" to text, "size" to 30.0, "lineHeight" to 40.0, "color" to js(BLUE)) + more

    /** Lays the view out [width] px wide and draws it; returns the layout it drew. */
    private fun draw(view: View, width: Int): ArabicLayout {
        view.layout(0, 0, width, 200)
        view.draw(Canvas(Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888)))
        // Reads the view's private built field by reflection to get the layout behind the last
        // draw.
        return GarsanexArabicTextView::class.java.getDeclaredField("built").apply { isAccessible = true }.get(view) as ArabicLayout
    }

    /** The colours on the first two words: their colour spans, then what their glyph spans take. */
    private fun colours(l: ArabicLayout) =
        l.text.getSpans(0, 8, ForegroundColorSpan::class.java).map { it.foregroundColor } + l.glyphSpans.map { (it.third as GlyphWordSpan).wholeColor }

    @Test fun viewDrawsTheSpecRightToLeftAndTellsJsItsHeight() {
        val view = host.createView("GarsanexText", host.activity!!)
        val coloured = arrayOf("colors" to listOf(0.0, 3.0, js(RED)), "glyphs" to listOf(4.0, 8.0, 0.0, 0.0))
        host.setProp("GarsanexText", view, "spec", spec(*coloured))
        var drawn = draw(view, 200)
        assertEquals(text, drawn.layout.text.toString())
        assertEquals(Layout.DIR_RIGHT_TO_LEFT, drawn.layout.getParagraphDirection(0))
        // The colour span makes the first word RED; the glyph entry on 4–8 sets no whole colour,
        // hence null.
        assertEquals(listOf(RED, null), colours(drawn))
        draw(view, 190)
        host.setProp("GarsanexText", view, "spec", spec("lineHeight" to 50.0, *coloured))
        drawn = draw(view, 190)
        // Two lines at line height 40 give height 80, and at 50 they give 100. Only these two
        // events come from the three draws.
        assertEquals(listOf(
            "onDrawn" to mapOf("height" to 80.0, "lines" to 2, "width" to 200.0),
            "onDrawn" to mapOf("height" to 100.0, "lines" to 2, "width" to 190.0),
        ), host.events.filter { it.source == view }.map { it.name to it.body })
        // lit makes both words 0–8 green over the span's red and the glyph span's missing colour;
        // an empty list restores both.
        host.setProp("GarsanexText", view, "lit", listOf(0.0, 8.0, js(GREEN)))
        assertEquals(listOf(GREEN, GREEN), colours(drawn))
        host.setProp("GarsanexText", view, "lit", emptyList<Double>())
        assertEquals(listOf(RED, null), colours(drawn))
    }

    @Test fun layoutGivesJsTheGeometryAtTheSpecsWidth() {
        val geometry = host.call("GarsanexText", "layout", spec(
            "width" to 100.0, "families" to listOf("serif"), "faces" to listOf(0.0, 3.0, 0.0, 36000.0),
            "colors" to listOf(0.0, 3.0, js(RED)), "words" to listOf(0.0, 3.0, 16.0, 22.0),
            "marks" to listOf(0.0, 3.0, 7.0, 9.0, 99.0, 8.0, 9.0, 22.0, 9.0),
            "glyphs" to listOf(4.0, 8.0, 0.0, -1.0),
        )) as Map<*, *>
        assertEquals(listOf(80.0, 2, 40.0, listOf(0, 1)), listOf("height", "lines", "lineHeight", "wordLines").map { geometry[it] })
        val rects = geometry["signRects"] as List<*>
        // signRects come in groups of five: the mark's id, then left, top, width and height. Mark
        // 7 covers 0–3 at top 0 with height 40, and mark 8 opens the second group at top 40.
        assertEquals(listOf(7.0, 0.0, 40.0, 8.0, 40.0, 40.0), listOf(0, 2, 4, 5, 7, 9).map { rects[it] })
        // Right to left, the first word ends at the spec's width.
        assertEquals(100.0, rects[1] as Double + rects[3] as Double, 0.5)
        // The mark ending past the text is clamped to it, and spans the last line.
        assertEquals(rects.subList(6, 10), rects.subList(11, 15))
        // The third mark covers the whole last line, so its width equals lastLineWidth.
        assertEquals(rects[13] as Double, geometry["lastLineWidth"] as Double, 0.5)
    }

    @Test fun aMalformedGlyphEntryStopsTheGlyphParsing() {
        val parted = listOf(0, 3, 2, 0, 1, 0, 2, RED, 0, 1000, 0, 0)
        // Built directly at width 200. Only the first entry's 0–3 span survives; the 9–15 and
        // 16–22 entries after the bad one are never read.
        val layout = ArabicLayout(host.context, TextSpec(spec("glyphs" to parted + listOf(9, 15, 0, -1, 16, 22, 0, 0))), 200)
        assertEquals(listOf(0 to 3), layout.glyphSpans.map { it.first to it.second })
    }

    private companion object {
        /**
         * As signed Ints these colours are negative, RED being −65536. js turns each back into the
         * unsigned value JS sends, 4294901760.0 for RED.
         */
        const val RED = 0xFFFF0000.toInt()
        const val GREEN = 0xFF00FF00.toInt()
        const val BLUE = 0xFF0000FF.toInt()
        /** A colour as JS sends it: an unsigned ARGB number. */
        fun js(color: Int) = color.toUInt().toDouble()
    }
}
