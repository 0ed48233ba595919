package app.garsanex.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Renders text as a small bitmap in the app's own typography for RemoteViews, falling back to
 * plain widget text when the face can't be loaded. Custom faces need API 26+.
 */
object Art {

    enum class Face(val res: Int) {
        CINZEL(R.font.cinzel_500),
        GARAMOND(R.font.eb_garamond_600),
        JOST(R.font.jost_400),
        ARABIC(R.font.scheherazade_600),
        HAFS(R.font.kfgqpc_hafs),
        NASTALEEQ(R.font.kfgqpc_nastaleeq),
    }

    /** App script slug → the face that renders it (null = plain UI face). */
    fun scriptFace(script: String): Face? = when (script) {
        "madinah" -> Face.HAFS
        "indopak" -> Face.NASTALEEQ
        else -> null
    }

    private val faces = HashMap<Face, Typeface>()
    private val failed = HashSet<Face>()

    /** Loads a face once; null below API 26 or when the font fails to load → graceful fallback. */
    fun typeface(ctx: Context, f: Face): Typeface? {
        // Resources.getFont needs API 26, so every caller falls back to plain widget text below
        // that.
        if (Build.VERSION.SDK_INT < 26) return null
        // One lock guards both maps. A font that failed is remembered and never retried, so each
        // later call returns null quickly.
        synchronized(faces) {
            faces[f]?.let { return it }
            if (f in failed) return null
            return try {
                ctx.applicationContext.resources.getFont(f.res).also { faces[f] = it }
            } catch (e: Exception) {
                failed.add(f); null
            }
        }
    }

    fun px(ctx: Context, sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.resources.displayMetrics)

    fun dp(ctx: Context, dp: Float): Int = (dp * ctx.resources.displayMetrics.density).roundToInt()

    class Style(
        val face: Face,
        val sp: Float,
        val color: Int,
        val spacing: Float = 0f,
        val maxLines: Int = 1,
        val align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
        val rtl: Boolean = false,
        val lineMult: Float = 1f,
        val lining: Boolean = false,    // tabular + lining numerals
        val shrinkTo: Float = 1f,       // single-line widgets: if the text overflows, shrink it to ≤ this size so it still fits whole
        val trim: Boolean = false,      // shave transparent rows above and below the text
        val bold: Boolean = false,      // fake bold
        val weight: Float = 0f,         // font weight / 1000 (0.7 = 700); 0 keeps the face's own
        val kashida: Boolean = false,   // justify the lines (Arabic)
    ) {
        fun withSp(v: Float): Style =
            Style(face, v, color, spacing, maxLines, align, rtl, lineMult, lining, shrinkTo, trim, bold, weight, kashida)

        fun withLines(n: Int): Style =
            Style(face, sp, color, spacing, n, align, rtl, lineMult, lining, shrinkTo, trim, bold, weight, kashida)

        fun withColor(c: Int): Style =
            Style(face, sp, c, spacing, maxLines, align, rtl, lineMult, lining, shrinkTo, trim, bold, weight, kashida)

        /** Swaps the face and its line-spacing multiplier. */
        fun withFace(f: Face, mult: Float): Style =
            Style(f, sp, color, spacing, maxLines, align, rtl, mult, lining, shrinkTo, trim, bold, weight, kashida)
    }

    private fun paint(ctx: Context, st: Style, sp: Float): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        typeface = Art.typeface(ctx, st.face) ?: Typeface.DEFAULT
        textSize = px(ctx, sp)
        color = st.color
        // letterSpacing is measured in ems.
        if (st.spacing != 0f) letterSpacing = st.spacing
        // lnum+tnum: lining (caps-height) + tabular (equal-width) digits.
        if (st.lining) fontFeatureSettings = "'lnum' 1, 'tnum' 1"
        if (st.bold) isFakeBoldText = true
        // Typeface.create(family, weight, italic) needs API 28.
        if (st.weight > 0f && Build.VERSION.SDK_INT >= 28) typeface = Typeface.create(typeface, (st.weight * 1000).roundToInt(), false)
    }

    fun layout(ctx: Context, text: CharSequence, st: Style, widthPx: Int): StaticLayout {
        // StaticLayout needs a positive width, so zero or negative widths become 1.
        val w = max(1, widthPx)
        var p = paint(ctx, st, st.sp)

        // Single-line text that doesn't fit is shrunk (down to st.shrinkTo) so it renders whole
        // rather than ending in an ellipsis.
        if (st.maxLines == 1) {
            val natural = ceil(Layout.getDesiredWidth(text, p).toDouble()).toInt()
            if (natural > w && st.shrinkTo < 1f) {
                // The shrunk size is the proportional fit, but never below sp × shrinkTo. With sp
                // 16, shrinkTo 0.75 and width 200, text measuring 250 gives 12.8 sp. Text
                // measuring 400 stops at 12 sp, still overflows and is ellipsized.
                val fit = max(st.sp * st.shrinkTo, st.sp * w.toFloat() / natural)
                p = paint(ctx, st, fit)
            }
        }

        // Measure again with the final paint, because the text size may have just changed.
        val measured = ceil(Layout.getDesiredWidth(text, p).toDouble()).toInt()
        // Shrink-to-content: a single-line layout as wide as the text (+1px so nothing wraps/ellipsizes);
        // multi-line fills the given width.
        val lw = if (st.maxLines == 1) max(1, min(w, measured + 1)) else w
        // Single-line text gets a layout only as wide as the text, capped at w, so alignment works
        // within the text's own width.
        return StaticLayout.Builder.obtain(text, 0, text.length, p, lw)
            .setAlignment(st.align)
            .setTextDirection(if (st.rtl) TextDirectionHeuristics.RTL else TextDirectionHeuristics.FIRSTSTRONG_LTR)
            .setIncludePad(false)
            .setLineSpacing(0f, st.lineMult)
            .setMaxLines(st.maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            // Justification needs API 26.
            .apply { if (st.kashida && Build.VERSION.SDK_INT >= 26) setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD) }
            .build()
    }

    /** Ceiling on the composed bitmap's pixel count. */
    private const val MAX_PIXELS = 600_000L

    /** Renders a StaticLayout to an ARGB bitmap with a transparent background, scaled down to stay under MAX_PIXELS. */
    fun picture(ctx: Context, layout: StaticLayout, st: Style): Bitmap {
        val dm = ctx.resources.displayMetrics
        val w0 = max(1, layout.width)
        val h0 = max(1, layout.height)
        val area = w0.toLong() * h0
        // Scaling both sides by the square root keeps the area at or under MAX_PIXELS. For
        // example, 1000×1000 is 1,000,000 px, so s = √0.6 ≈ 0.775 and the bitmap becomes 774×774,
        // about 599,000 px.
        val s = if (area > MAX_PIXELS) sqrt(MAX_PIXELS.toDouble() / area).toFloat() else 1f
        var bmp = Bitmap.createBitmap(max(1, (w0 * s).toInt()), max(1, (h0 * s).toInt()), Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        if (s != 1f) cv.scale(s, s)
        layout.draw(cv)
        // Trimming runs on the already downscaled pixels, so the 2dp pad is counted in bitmap
        // pixels.
        if (st.trim) bmp = trimmed(bmp, dp(ctx, 2f))
        // Carry the screen density, adjusted by the downscale, so the host shows the bitmap at its intended size.
        bmp.density = max(1, (dm.densityDpi * s).roundToInt())
        return bmp
    }

    /** Shaves transparent rows top/bottom (trim) + a small pad, so the bitmap is exactly text-tall. */
    private fun trimmed(bmp: Bitmap, pad: Int): Bitmap {
        val w = bmp.width
        val row = IntArray(w)
        // A row counts as inked when any pixel has a nonzero alpha byte.
        fun inked(y: Int): Boolean { bmp.getPixels(row, 0, w, 0, y, w, 1); return row.any { (it ushr 24) != 0 } }
        var top = 0; while (top < bmp.height && !inked(top)) top++
        if (top >= bmp.height) return bmp // blank → leave as is
        // The scan stops at top, which is known to be inked, so bot is never less than top.
        var bot = bmp.height - 1; while (bot > top && !inked(bot)) bot--
        val t = max(0, top - pad); val bo = min(bmp.height - 1, bot + pad)
        // If the pad reaches both edges, nothing would be cut, so the bitmap is returned without a
        // copy.
        if (t == 0 && bo == bmp.height - 1) return bmp
        return Bitmap.createBitmap(bmp, 0, t, w, bo - t + 1)
    }

    /** Shows [text] as a rendered bitmap when its face loads, else as plain text; hides it if empty. */
    fun put(ctx: Context, rv: RemoteViews, textId: Int, artId: Int, text: CharSequence, st: Style, widthPx: Int) {
        if (text.isEmpty()) { hide(rv, textId, artId); return }

        val bmp: Bitmap? = if (typeface(ctx, st.face) != null) {
            // Any failure while building or drawing the layout falls back to plain text instead of
            // leaving the widget blank.
            try { picture(ctx, layout(ctx, text, st, widthPx), st) } catch (e: Exception) { null }
        } else null

        if (bmp != null) {
            rv.setImageViewBitmap(artId, bmp)
            rv.setContentDescription(artId, text.toString())
            rv.setViewVisibility(artId, View.VISIBLE)
            // The hidden TextView is cleared so it holds no copy of the text.
            rv.setTextViewText(textId, "")
            rv.setViewVisibility(textId, View.GONE)
        } else {
            rv.setTextViewText(textId, text)
            rv.setTextColor(textId, st.color)
            rv.setTextViewTextSize(textId, TypedValue.COMPLEX_UNIT_SP, st.sp)
            rv.setInt(textId, "setMaxLines", st.maxLines)
            rv.setViewVisibility(textId, View.VISIBLE)
            rv.setViewVisibility(artId, View.GONE)
        }
    }

    fun hide(rv: RemoteViews, textId: Int, artId: Int) {
        rv.setTextViewText(textId, "")
        rv.setViewVisibility(textId, View.GONE)
        rv.setViewVisibility(artId, View.GONE)
    }
}
