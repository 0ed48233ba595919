package app.garsanex.car

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log

import androidx.core.content.res.ResourcesCompat

import java.io.File
import java.io.FileNotFoundException

import kotlin.io.copyTo

/**
 * Square cover art for the car, drawn here on the phone and cached as PNG files.
 *
 *   - A surah is drawn as its glyph from the surah-names font when that font is
 *     present, otherwise as its name set in type, with its number in a star below.
 *   - A saved playlist is drawn on its tone's gradient with its Arabic name, or
 *     with three lines and its title.
 *   - A folder is drawn as a simple gold mark.
 *
 * 'content://<app>.carart/v2/...'. The version is part of the address and of the
 * cached file name, so a changed drawing is never served from an old file.
 */
class ArtProvider : ContentProvider() {

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than "r", such as "rw" or "w", fails with SecurityException rather than
        // FileNotFoundException.
        if (mode != "r") throw SecurityException("read only")

        var path = uri.pathSegments
        // A leading version segment ("v2") is skipped before the rest is read.
        if (path.isNotEmpty() && path[0].matches(Regex("v\\d+"))) path = path.drop(1)
        // The context is null until the provider is attached.
        val context = context ?: throw FileNotFoundException(uri.toString())
        val dir = File(context.cacheDir, "car-art")

        // A folder button.
        if (path.size == 2 && path[0] == "folder" && path[1] in FOLDERS) {
            val file = File(dir, "v2-folder-${path[1]}.png")
            if (!file.exists()) render(file) { c -> drawFolder(c, path[1]) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        // A saved playlist. The id and the stamp both go into the FILE name, so a
        // changed playlist gets a new picture rather than the old one.
        if (path.size == 3 && path[0] == "playlist" &&
            path[1].matches(PLAYLIST_ID) && path[2].matches(STAMP)
        ) {
            // The row is looked up before the cache, so a playlist that is gone gets no art even
            // if its picture is still on disk.
            val row = Library.load(context)?.listen?.row(path[1])
                ?: throw FileNotFoundException(uri.toString())
            // Both parts have passed their patterns, which admit no '/' or '.', so the name cannot
            // leave car-art.
            val file = File(dir, "v2-playlist-${path[1]}-${path[2]}.png")
            if (!file.exists()) render(file) { c -> drawPlaylist(context, c, row) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }

        // A surah, by its number.
        val n = if (path.size == 2 && path[0] == "surah") path[1].removeSuffix(".png").toIntOrNull() else null
        if (n == null || n !in 1..114) throw FileNotFoundException(uri.toString())

        val file = File(dir, "v2-$n.png")
        if (!file.exists()) render(file) { c -> drawSurah(context, c, n) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Draw once, into a file, on the first ask; later asks read that file.
     */
    @Synchronized
    @Throws(FileNotFoundException::class)
    private fun render(out: File, draw: (Canvas) -> Unit) {
        // Checked again under the lock: openFile tests exists() without it, so two callers can
        // both get here, and the second must not draw again.
        if (out.exists()) return
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // Every card is drawn on this ground first.
        ground(c)
        draw(c)
        out.parentFile?.mkdirs()
        // Through a temporary file, and only renamed on a complete file, so that
        // a picture cut off half way through is never served from the cache.
        val tmp = File(out.parentFile, out.name + ".part")
        tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
        // If the rename fails, no file exists under the final name, and the open that follows
        // throws FileNotFoundException. A leftover .part is overwritten on the next try.
        if (!tmp.renameTo(out)) Log.w(TAG, "art ${out.name} not saved")
    }

    /** The ground every picture stands on: a navy radial gradient, lightest near the top. */
    private fun ground(c: Canvas) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = RadialGradient(
            SIZE * 0.5f, SIZE * 0.3f, SIZE * 0.95f,
            intArrayOf(NAVY_CENTRE, NAVY, NAVY_EDGE),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, SIZE.toFloat(), SIZE.toFloat(), p)
    }

    private fun drawSurah(ctx: Context, c: Canvas, n: Int) {
        // Preferred: the surah's glyph from the surah-names font; otherwise its name in type.
        val font = surahNames(ctx)
        if (font == null || !drawGlyph(c, font, n)) {
            drawTypedName(ctx, c, n)
        }
        drawStar(ctx, c, n)
    }

    /**
     * The surah's glyph (U+E000 + n) in the surah-names font, scaled by its ink bounds
     * to fit the upper part of the card. False if the font has no such glyph.
     */
    private fun drawGlyph(c: Canvas, face: Typeface, n: Int): Boolean {
        val s = String(Character.toChars(0xE000 + n))
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = GOLD; typeface = face; textAlign = Paint.Align.LEFT; textSize = 200f
        }
        // Without the glyph, drawSurah falls back to the typed name.
        if (!p.hasGlyph(s)) return false
        // place the glyph by its ink bounds -- its advance width is not its drawn width
        val b = Rect()
        p.getTextBounds(s, 0, s.length, b)
        // Empty ink would divide by zero in the scaling below, so the typed name is used instead.
        if (b.width() <= 0 || b.height() <= 0) return false
        // Bounds scale in step with text size, so the size is set from the 200px measure to the
        // largest that fits 374.4 wide and 192 tall. Ink 500x100 at 200 gives min(0.7488, 1.92) *
        // 200 = 149.76.
        p.textSize = minOf(SIZE * 0.78f / b.width(), SIZE * 0.4f / b.height()) * 200f
        p.getTextBounds(s, 0, s.length, b)
        // Subtracting b.left centres the ink, not the advance, across 480. The y term puts the
        // middle of the ink at 158.4 (0.33 * 480); b.top is negative above the baseline.
        c.drawText(s, (SIZE - b.width()) / 2f - b.left, SIZE * 0.33f - (b.top + b.bottom) / 2f, p)
        return true
    }

    /**
     * The surah's name from the library, Arabic when it has one, set in type and
     * shrunk until it fits in two lines.
     */
    private fun drawTypedName(ctx: Context, c: Canvas, n: Int) {
        // With no library or no such surah, the card shows only the ground and the star.
        val surah = Library.load(ctx)?.surah(n) ?: return
        val name = surah.arabic?.takeIf { it.isNotEmpty() } ?: surah.name
        val words = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GOLD
            typeface = font(ctx, "scheherazade_600") ?: Typeface.DEFAULT_BOLD
        }
        var sz = SIZE * 0.22f
        while (true) {
            words.textSize = sz
            val layout = StaticLayout.Builder.obtain(name, 0, name.length, words, 374)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build()
            // Shrinks by 10% from 105.6 until the text fits in two lines no taller than 240. Below
            // 33.6 it is drawn as it stands, even if it overflows, so the loop always ends.
            if ((layout.lineCount <= 2 && layout.height <= SIZE * 0.5f) || sz < SIZE * 0.07f) {
                c.save()
                // 374 is the layout width, leaving a margin of 53 on each side. The block is
                // centred on y = 192 (0.4 * 480).
                c.translate((SIZE - 374) / 2f, SIZE * 0.4f - layout.height / 2f)
                layout.draw(c)
                c.restore()
                return
            }
            sz *= 0.9f
        }
    }

    /**
     * The surah number in cream, inside an eight-pointed star made of two rounded
     * gold squares, one turned 45 degrees, near the bottom of the card.
     */
    private fun drawStar(ctx: Context, c: Canvas, n: Int) {
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = SIZE * 0.008f
            // Set after color, because setting color also sets alpha. 204 keeps 80% of the line.
            color = GOLD_LINE; alpha = 204
        }
        // A square with 70.08 sides centred on (240, 388.8), which is 0.81 of the height.
        val square = RectF(204.95999f, 353.75998f, 275.04f, 423.84f)
        c.drawRoundRect(square, 5.76f, 5.76f, line)
        c.save()
        // Turned about the square's own centre, so both squares share it and their corners make
        // the eight points.
        c.rotate(45f, 240f, 388.8f)
        c.drawRoundRect(square, 5.76f, 5.76f, line)
        c.restore()

        val t = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = CREAM_2; textSize = 35.04f; textAlign = Paint.Align.CENTER
            typeface = font(ctx, "jost_400") ?: Typeface.DEFAULT
        }
        val fm = t.fontMetrics
        // Moving the baseline by half of (ascent + descent) puts the digits' middle on the star's
        // centre.
        c.drawText(n.toString(), 240f, 388.8f - (fm.ascent + fm.descent) / 2f, t)
    }

    /**
     * A folder's mark in gold: a check mark for "here", five bars for "voice".
     */
    private fun drawFolder(c: Canvas, name: String) {
        val gold = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GOLD; style = Paint.Style.STROKE; strokeWidth = 24f
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        if (name == "here") {
            // A check mark.
            val p = Path().apply {
                moveTo(SIZE * 0.32f, SIZE * 0.52f); lineTo(SIZE * 0.45f, SIZE * 0.64f); lineTo(SIZE * 0.69f, SIZE * 0.38f)
            }
            c.drawPath(p, gold)
        } else {
            // Five bars: x from 0.30 to 0.70 of the canvas,
            // heights 0.14/0.26/0.36/0.26/0.14, centred on the middle line.
            val heights = floatArrayOf(0.14f, 0.26f, 0.36f, 0.26f, 0.14f)
            for (i in heights.indices) {
                // Bars at x = 144, 192, 240, 288 and 336.
                val x = SIZE * (0.30f + 0.10f * i)
                val h = heights[i] / 2f
                c.drawLine(x, SIZE * (0.5f - h), x, SIZE * (0.5f + h), gold)
            }
        }
    }

    /**
     * The card for a saved playlist: a ready playlist with an Arabic name gets its
     * tone's gradient and that name in gold; any other gets three gold lines and
     * its title in cream.
     */
    private fun drawPlaylist(ctx: Context, c: Canvas, row: CarPlaylists.Row) {
        // A ready playlist with an empty Arabic name gets the lines card.
        if (row.kind == "ready" && row.arabic.isNotEmpty()) {
            // An unknown tone falls back to night.
            val tone = TONES[row.tone] ?: TONES.getValue("night")
            val ground = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f, 0f, SIZE * 0.6f, SIZE.toFloat(), tone.first, tone.second, Shader.TileMode.CLAMP)
            }
            // This covers the navy ground completely.
            c.drawRect(0f, 0f, SIZE.toFloat(), SIZE.toFloat(), ground)
            val words = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = GOLD
                typeface = font(ctx, "scheherazade_600") ?: Typeface.DEFAULT_BOLD
            }
            drawFitted(c, row.arabic, words, SIZE * 0.22f, SIZE * 0.36f)
            return
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = GOLD; style = Paint.Style.STROKE
            strokeWidth = 16.8f; strokeCap = Paint.Cap.ROUND }
        // three centred lines above the title
        val widths = floatArrayOf(0.28f, 0.28f, 0.18f)
        for (i in 0 until 3) {
            // Lines at y = 62.4, 96 and 129.6.
            val y = SIZE * (0.13f + 0.07f * i)
            val half = SIZE * widths[i] / 2f
            c.drawLine(SIZE / 2f - half, y, SIZE / 2f + half, y, paint)
        }

        val words = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = CREAM_2; typeface = font(ctx, "jost_400") ?: Typeface.DEFAULT
        }
        drawFitted(c, row.title, words, SIZE * 0.11f, SIZE * 0.39f)
    }

    /** Text centred on [centre], shrunk from [size] until it fits in two lines. */
    private fun drawFitted(c: Canvas, text: String, paint: TextPaint, size: Float, centre: Float) {
        var sz = size
        while (true) {
            paint.textSize = sz
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, 374)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build()
            // Same fitting rule as drawTypedName: at most 2 lines and 163.2 tall (0.34 * 480).
            // Below 24 the text is drawn regardless.
            if ((layout.lineCount <= 2 && layout.height <= 163.2f) || sz < 24f) {
                c.save()
                c.translate((SIZE - 374) / 2f, centre - layout.height / 2f)
                layout.draw(c)
                c.restore()
                return
            }
            sz *= 0.9f
        }
    }

    /**
     * A font from our own resources, by its name there; null if it is missing or
     * cannot be loaded.
     */
    @SuppressLint("DiscouragedApi")
    private fun font(ctx: Context, name: String): Typeface? = try {
        val id = ctx.resources.getIdentifier(name, "font", ctx.packageName)
        // getIdentifier returns 0 when no such resource exists.
        if (id != 0) ResourcesCompat.getFont(ctx, id) else null
    } catch (e: Exception) {
        null
    }

    /**
     * Every address reports PNG, including ones openFile refuses.
     */
    override fun getType(uri: Uri): String = "image/png"
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun onCreate(): Boolean = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private const val TAG = "GarsanexCar"
        private const val SIZE = 480
        private const val VERSION = 2

        private val NAVY_CENTRE = Color.parseColor("#12384e")
        private val NAVY = Color.parseColor("#0b2433")
        private val NAVY_EDGE = Color.parseColor("#071a26")
        private val GOLD = Color.parseColor("#f5c27c")
        private val GOLD_LINE = Color.parseColor("#c9a96e")
        private val CREAM_2 = Color.parseColor("#dcd3c1")

        // Playlist card gradients by tone: start colour to end colour.
        private val TONES = mapOf(
            "night" to (Color.parseColor("#1d2a5c") to Color.parseColor("#0a1830")),
            "aqua" to (Color.parseColor("#14505c") to Color.parseColor("#0a2433")),
            "green" to (Color.parseColor("#1f4f3c") to Color.parseColor("#0a2433")),
            "gold" to (Color.parseColor("#5a4426") to Color.parseColor("#1c2a33")),
        )

        // The folders we draw art for. Closed, so an address cannot make us draw
        // anything else.
        private val FOLDERS = setOf(FOLDER_HERE, FOLDER_VOICE)
        // An id and a stamp, and nothing else. These go into a FILE name, so they
        // are checked before use.
        private val PLAYLIST_ID = Regex("[A-Za-z0-9_-]{1,40}")
        private val STAMP = Regex("[0-9a-f]{1,16}")

        // Raw resource names the surah-names font may ship under, tried in order.
        private val FONT_RESOURCES = listOf(
            "assets_fonts_qcfsurahnamesv4",
            "mobileapp_assets_fonts_qcfsurahnamesv4",
            "_mobileapp_assets_fonts_qcfsurahnamesv4",
            "fonts_qcfsurahnamesv4",
            "qcfsurahnamesv4",
            "qcf_surahnames_v4",
        )

        // Resolved once. The load is not free and there is no reason to make it twice.
        private var surahNamesTried = false
        private var surahNamesFace: Typeface? = null

        /**
         * The surah-names font from our raw resources, or null if none of the names
         * holds a font with the surah glyphs.
         */
        @SuppressLint("DiscouragedApi")
        @Synchronized
        private fun surahNames(ctx: Context): Typeface? {
            // A miss is remembered too: once no font is found, the names stay typed until the
            // process restarts.
            if (surahNamesTried) return surahNamesFace
            surahNamesTried = true
            val probe = Paint()
            // Every candidate must hold surah 1's glyph. A file that loads without it is passed
            // over.
            val first = String(Character.toChars(0xE001))   // the glyph for surah 1

            for (name in FONT_RESOURCES) {
                val id = try {
                    ctx.resources.getIdentifier(name, "raw", ctx.packageName)
                } catch (e: Exception) {
                    0
                }
                if (id == 0) continue

                // First as a resource font, loaded by the system.
                if (Build.VERSION.SDK_INT >= 26) {
                    val f = try {
                        ctx.resources.getFont(id)
                    } catch (e: Exception) {
                        null
                    }
                    if (ok(probe, first, f)) {
                        Log.i(TAG, "art: surah names from raw/$name (resource font)")
                        return f.also { surahNamesFace = it }
                    }
                }

                // Otherwise copy the raw bytes into the cache and load the font from
                // that file.
                val f = try {
                    // All candidates share this one file, so each try overwrites the one before
                    // it.
                    val out = File(File(ctx.cacheDir, "car-art"), "surah-names.ttf")
                    out.parentFile?.mkdirs()
                    val tmp = File(out.parentFile, out.name + ".part")
                    ctx.resources.openRawResource(id).use { input -> tmp.outputStream().use { input.copyTo(it) } }
                    if (!tmp.renameTo(out)) tmp.delete()
                    if (out.exists()) Typeface.createFromFile(out) else null
                } catch (e: Exception) {
                    Log.w(TAG, "art: raw/$name could not be read as a font: $e")
                    null
                }
                if (ok(probe, first, f)) {
                    Log.i(TAG, "art: surah names from raw/$name (copied to the cache)")
                    return f.also { surahNamesFace = it }
                }
            }
            Log.w(TAG, "art: the surah names font is not in this build; names are drawn from the library's text")
            return null
        }

        private fun ok(probe: Paint, first: String, f: Typeface?): Boolean {
            if (f == null) return false
            probe.typeface = f
            return probe.hasGlyph(first)
        }

        /** The art address for surah [n]. */
        fun uri(ctx: Context, n: Int): Uri =
            Uri.parse("content://${ctx.packageName}.carart/v2/surah/$n")

        /** The art address for a folder, by its name. */
        fun folderUri(ctx: Context, name: String): Uri =
            Uri.parse("content://${ctx.packageName}.carart/v2/folder/$name")

        /**
         * For a playlist. The id names the file; the stamp is a hash of what it is
         * DRAWN from (kind, title, Arabic name and tone), so a change to any of
         * them gives a new address and the car asks again.
         */
        fun playlistUri(ctx: Context, row: CarPlaylists.Row): Uri {
            // A negative hash prints as its two's complement, so -1 gives "ffffffff". The stamp is
            // always 1 to 8 lowercase hex digits and passes STAMP.
            val stamp = Integer.toHexString(
                "${row.kind}|${row.title}|${row.arabic}|${row.tone}".hashCode()
            )
            // The id is encoded here and decoded by pathSegments. An id outside PLAYLIST_ID still
            // gets an address, but openFile refuses it.
            return Uri.parse("content://${ctx.packageName}.carart/v2/playlist/${Uri.encode(row.id)}/$stamp")
        }

        // The two folders we draw.
        const val FOLDER_HERE = "here"
        const val FOLDER_VOICE = "voice"
    }
}
