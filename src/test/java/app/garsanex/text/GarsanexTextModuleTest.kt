package app.garsanex.text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.text.TextRunShaper
import android.view.View
import app.garsanex.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class GarsanexTextModuleTest {
    private val host = startApp()
    // Words at 0-3, 4-8, 9-15 and 16-22.
    private val text = "بسم الله الرحمن الرحيم"

    private fun spec(vararg more: Pair<String, Any>) =
        mapOf("text" to text, "size" to 30.0, "lineHeight" to 40.0, "color" to js(BLUE)) + more

    /** Lays the view out [width] px wide and draws it; each colour painted maps to the x where it was. */
    private fun draw(view: View, width: Int): Map<Int, List<Int>> {
        view.layout(0, 0, width, 200)
        val bitmap = Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return (0 until width * 200).groupBy({ bitmap.getPixel(it % width, it / width) }, { it % width })
    }

    @Test fun viewDrawsTheSpecRightToLeftAndTellsJsItsHeight() {
        val view = host.createView("GarsanexText", host.activity!!)
        val allah = TextRunShaper.shapeTextRun(text, 4, 4, 4, 4, 0f, 0f, true, Paint())
        val glyphs = listOf(4, 8, 0, allah.glyphCount()) + (0 until allah.glyphCount()).flatMap { listOf(allah.getGlyphId(it), YELLOW) }
        host.setProp("GarsanexText", view, "spec", spec("colors" to listOf(0.0, 3.0, js(RED)), "glyphs" to glyphs))
        var painted = draw(view, 200)
        assertTrue(painted.getValue(RED).all { it > 100 })
        assertTrue(YELLOW in painted && BLUE in painted)
        draw(view, 190)
        painted = draw(view, 100)
        val drawn = host.events.filter { it.source == view }.map { it.name to it.body }
        assertEquals(listOf(
            "onDrawn" to mapOf("height" to 80.0, "lines" to 2, "width" to 200.0),
            "onDrawn" to mapOf("height" to 120.0, "lines" to 3, "width" to 100.0),
        ), drawn)
        host.setProp("GarsanexText", view, "lit", listOf(0.0, 8.0, js(GREEN)))
        painted = draw(view, 100)
        assertTrue(GREEN in painted && RED !in painted && YELLOW !in painted)
        host.setProp("GarsanexText", view, "lit", emptyList<Double>())
        painted = draw(view, 100)
        assertTrue(GREEN !in painted && RED in painted && YELLOW in painted)
    }

    @Test fun layoutGivesJsTheGeometryAtTheSpecsWidth() {
        val geometry = host.call("GarsanexText", "layout", spec(
            "width" to 100.0, "families" to listOf("serif"), "faces" to listOf(0.0, 3.0, 0.0, 36000.0),
            "colors" to listOf(0.0, 3.0, js(RED)), "words" to listOf(0.0, 3.0, 16.0, 22.0),
            "marks" to listOf(0.0, 3.0, 7.0, 16.0, 99.0, 8.0, 16.0, 22.0, 9.0),
            "glyphs" to listOf(4.0, 8.0, 0.0, -1.0),
        )) as Map<*, *>
        assertEquals(listOf(120.0, 3, 40.0, listOf(0, 2)), listOf("height", "lines", "lineHeight", "wordLines").map { geometry[it] })
        val rects = geometry["signRects"] as List<*>
        assertEquals(listOf(7.0, 0.0, 40.0, 8.0, 80.0, 40.0), listOf(0, 2, 4, 5, 7, 9).map { rects[it] })
        // The mark ending past the text is clamped to it.
        assertEquals(rects.subList(6, 10), rects.subList(11, 15))
        // The last line holds the last word alone.
        assertEquals(rects[13] as Double, geometry["lastLineWidth"] as Double, 1.0)
    }

    @Test fun aMalformedGlyphEntryStopsTheGlyphParsing() {
        val parted = listOf(0, 3, 2, 0, 1, 0, 2, RED, 0, 1000, 0, 0)
        val layout = ArabicLayout(host.context, TextSpec(spec("glyphs" to parted + listOf(9, 15, 0, -1, 16, 22, 0, 0))), 200)
        assertEquals(listOf(0 to 3), layout.glyphSpans.map { it.first to it.second })
    }

    private companion object {
        const val RED = 0xFFFF0000.toInt()
        const val GREEN = 0xFF00FF00.toInt()
        const val BLUE = 0xFF0000FF.toInt()
        const val YELLOW = 0xFFFFFF00.toInt()
        /** A colour as JS sends it: an unsigned ARGB number. */
        fun js(color: Int) = color.toUInt().toDouble()
    }
}
