package app.garsanex.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

/**
 * Home-screen widget showing the stored ayah with a play button, or, while nothing is
 * playing, a night's sign or a thought in its place. Without a stored ayah it asks the
 * user to open the app.
 */
class AyahWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateAll(context)
    }

    /**
     * A resize changes the space available, so every widget is fitted again.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle,
    ) = updateAll(context)

    /**
     * The first widget placed also refreshes PrayerWidget.
     */
    override fun onEnabled(context: Context) {
        updateAll(context)
        PrayerWidget.updateAll(context)
    }

    companion object {
        // Palette.
        private const val CREAM = 0xFFF6ECD8.toInt()
        private const val CREAM_2 = 0xFFDCD3C1.toInt()
        private const val CREAM_3 = 0xFFAAA395.toInt()
        private const val GOLD = 0xFFF5C27C.toInt()   // the Arabic and its tint
        private const val GOLD_LINE = 0xFFC9A96E.toInt() // the line colour passed to the Arabic text

        // The line spacing the other Arabic faces are set with.
        private const val KFGQPC_LINE = 1.0f
        private val EYEBROW = Art.Style(Art.Face.JOST, 9f, CREAM_2, 0.34f)
        private val LEAD = Art.Style(Art.Face.GARAMOND, 12f, CREAM_2, maxLines = 2)
        private val ARABIC = Art.Style(
            Art.Face.ARABIC, 23f, GOLD, maxLines = Int.MAX_VALUE, rtl = true, lineMult = 0.83f, kashida = true,
        )

        private val TRANSLATION = Art.Style(Art.Face.GARAMOND, 13f, CREAM_2, maxLines = Int.MAX_VALUE, lineMult = 1.15f)
        private val REFERENCE = Art.Style(Art.Face.GARAMOND, 11f, CREAM_3, bold = true)

        /**
         * Faces other than ARABIC keep ARABIC's settings but use a line spacing of 1.0 in place of
         * 0.83.
         */
        private fun arabicStyle(face: Art.Face): Art.Style =
            if (face == Art.Face.ARABIC) ARABIC else ARABIC.withFace(face, mult = KFGQPC_LINE)
        private val QUESTION_SIZES = floatArrayOf(17f, 15f, 13f)

        /** The widget's contents. */
        private class Content(
            val eyebrow: String,
            val lead: CharSequence = "",
            val arabic: CharSequence = "",
            val translation: CharSequence = "",
            val reference: CharSequence = "",
            val question: Boolean = false,
            val arabicFace: Art.Face = Art.Face.ARABIC,
        )

        /**
         * The number of ayah widgets currently placed.
         */
        fun count(ctx: Context) =
            AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(ComponentName(ctx, AyahWidget::class.java)).size

        /**
         * Unless passed in, playing is read from AyahPlayer at each call.
         */
        fun updateAll(ctx: Context, litAyah: Int = -1, litWord: Int = -1,
                      playing: Boolean = AyahPlayer.isPlaying) {
            val m = AppWidgetManager.getInstance(ctx)
            val ids = m.getAppWidgetIds(ComponentName(ctx, AyahWidget::class.java))
            // With no widget placed, the stored ayah is neither read nor parsed.
            if (ids.isEmpty()) return
            val ayah = AyahStore.ayah(ctx)
            // One timestamp serves every widget, so all of them pick the same night or thought.
            val now = System.currentTimeMillis()
            ids.forEach {
                // Each widget is fitted to its own size.
                m.updateAppWidget(it, render(ctx, ayah, litAyah, litWord, playing, now, Space.of(ctx, m, it, 250, 110)))
            }
        }

        private fun render(ctx: Context, ayah: Ayah?, litAyah: Int, litWord: Int, playing: Boolean,
                           now: Long, space: Space): RemoteViews {
            val views = RemoteViews(ctx.packageName, R.layout.ayah_widget)
            if (ayah == null) {
                views.setOnClickPendingIntent(R.id.root, Links.open(ctx, 10, Links.HOME_AYAH))
                views.setViewVisibility(R.id.play, View.GONE)
                return show(ctx, views, Content("", translation = ctx.getString(R.string.widget_open_app)), space)
            }
            // While nothing plays, a night's sign comes first, then a thought.
            if (!playing) ayah.nightAt(now)?.let { return renderNight(ctx, views, ayah, it, space) }
            // Reached only when no night applies.
            if (!playing) ayah.thoughtAt(now)?.let { return renderThought(ctx, views, ayah, it, now, space) }

            views.setOnClickPendingIntent(R.id.root, Links.open(ctx, 10, Links.verse(ayah.key)))
            views.setViewVisibility(R.id.play, View.VISIBLE)
            views.setImageViewResource(R.id.play, if (playing) R.drawable.ic_stop else R.drawable.ic_play)
            views.setContentDescription(R.id.play, if (playing) ayah.stopLabel else ayah.playLabel)
            // When the ayah cannot play, the button instead opens the verse with playback
            // requested.
            val toggle = if (ayah.canPlay) {
                val t = Intent(ctx, AyahPlayer::class.java).setAction(AyahPlayer.ACTION_TOGGLE)
                // From API 26 a service started from the background must be started as a
                // foreground service, so getForegroundService is used there.
                if (Build.VERSION.SDK_INT >= 26) PendingIntent.getForegroundService(
                    ctx, 11, t, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ) else PendingIntent.getService(
                    ctx, 11, t, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            } else openVerse(ctx, ayah.key, 12)
            views.setOnClickPendingIntent(R.id.play, toggle)
            val font = shown(ctx, ayah.script)
            // A script whose typeface is available is drawn in its own face. Otherwise the plain
            // Arabic is used, and only it takes GOLD_LINE.
            val arabicText = if (font != null) ayah.scriptText(font, litAyah, litWord, GOLD, CREAM)
                else ayah.arabicText(litAyah, litWord, GOLD, CREAM, GOLD_LINE)
            return show(ctx, views, Content(
                ayah.eyebrow.uppercase(), arabic = arabicText,
                translation = ayah.translation, reference = ayah.reference,
                arabicFace = font?.face ?: Art.Face.ARABIC,
            ), space)
        }

        /**
         * A night's sign. A key with a verse address (S:V) also gets a play button that
         * opens the verse; otherwise the play button is hidden.
         */
        private fun renderNight(ctx: Context, rv: RemoteViews, ayah: Ayah, n: Night, space: Space): RemoteViews {
            rv.setOnClickPendingIntent(R.id.root, Links.open(ctx, 10, Links.verse(n.key)))
            // Only a key with a verse address gets a play button.
            if (n.key.contains(':')) {
                rv.setViewVisibility(R.id.play, View.VISIBLE)
                rv.setImageViewResource(R.id.play, R.drawable.ic_play)
                rv.setContentDescription(R.id.play, ayah.playLabel)
                rv.setOnClickPendingIntent(R.id.play, openVerse(ctx, n.key, 15))
            } else rv.setViewVisibility(R.id.play, View.GONE)
            return show(ctx, rv, Content(n.heading.uppercase(), lead = n.lead, arabic = n.arabic,
                translation = n.meaning, reference = n.reference), space)
        }

        /**
         * A thought: once it is a question it shows the question and when it was asked;
         * before that it shows its verse with a play button.
         */
        private fun renderThought(ctx: Context, rv: RemoteViews, ayah: Ayah, t: Thought, now: Long, space: Space): RemoteViews {
            if (t.isQuestion(now)) {
                // A question opens the app itself and hides the play button.
                rv.setOnClickPendingIntent(R.id.root, Links.open(ctx, 10, Links.HOME))
                rv.setViewVisibility(R.id.play, View.GONE)
                return show(ctx, rv, Content(ayah.questionHeading.uppercase(),
                    translation = t.question, reference = t.whenText, question = true), space)
            }
            rv.setOnClickPendingIntent(R.id.root, Links.open(ctx, 10, Links.verse(t.verseKey)))
            rv.setViewVisibility(R.id.play, View.VISIBLE)
            rv.setImageViewResource(R.id.play, R.drawable.ic_play)
            rv.setContentDescription(R.id.play, ayah.playLabel)
            rv.setOnClickPendingIntent(R.id.play, openVerse(ctx, t.verseKey, 13))
            val font = shown(ctx, t.script)
            val arabicText = if (font != null) t.scriptText(font, GOLD) else t.arabicText(GOLD, GOLD_LINE)
            return show(ctx, rv, Content(
                ayah.verseHeading.uppercase(), arabic = arabicText,
                translation = t.translation, reference = t.reference,
                arabicFace = font?.face ?: Art.Face.ARABIC,
            ), space)
        }

        /** Opens the verse with playback requested. */
        private fun openVerse(ctx: Context, key: String, request: Int): PendingIntent =
            Links.open(ctx, request, Links.verse(key, true))

        /**
         * The script only shows when its face has a typeface available; otherwise the
         * plain Arabic is drawn.
         */
        private fun shown(ctx: Context, s: ScriptText?): ScriptText? =
            s?.takeIf { it.face?.let { f -> Art.typeface(ctx, f) } != null }

        /** What [fit] settled on. */
        private class Fit(
            val arabicSp: Float,
            val arabicLines: Int,
            val textSp: Float,
            val textLines: Int,
        )

        // The last fit, keyed by everything it depends on, so unchanged content isn't measured again.
        private var fitKey = ""
        /**
         * One entry serves every widget, so widgets of different sizes give different keys and
         * replace each other's fit.
         */
        private var lastFit: Fit? = null

        private fun show(ctx: Context, rv: RemoteViews, c: Content, space: Space): RemoteViews {
            // Example: a 250dp widget leaves 218dp for text, and wrapW beside the button is 172dp.
            val textW = Art.dp(ctx, space.widthDp.toFloat()) - Art.dp(ctx, 32f)   // 16dp inset, each edge

            // Text beside the play button leaves room for it.
            val wrapW = textW - Art.dp(ctx, 46f)

            val eyebrowW = textW - Art.dp(ctx, 48f)
            Art.put(ctx, rv, R.id.eyebrow, R.id.eyebrow_art, c.eyebrow, EYEBROW, eyebrowW)
            // An empty eyebrow takes no height, leaving that height to the body.
            val eyebrowH = if (c.eyebrow.isEmpty()) 0 else Art.layout(ctx, c.eyebrow, EYEBROW, eyebrowW).height

            // The widget's height less the padding and the eyebrow.
            val heightPx = Art.dp(ctx, space.heightDp.toFloat()) - Art.dp(ctx, 24f) - eyebrowH - Art.dp(ctx, 2f)

            val key = listOf(c.lead, c.arabic, c.translation, c.reference, c.question, c.arabicFace, textW, heightPx).joinToString("\u0001")
            val fitted = (if (key == fitKey) lastFit else null) ?: fit(ctx, c, wrapW, textW, heightPx).also {
                fitKey = key; lastFit = it
            }

            Art.put(ctx, rv, R.id.lead, R.id.lead_art, c.lead, LEAD, wrapW)
            Art.put(
                ctx, rv, R.id.arabic, R.id.arabic_art, c.arabic,
                arabicStyle(c.arabicFace).withSp(fitted.arabicSp).withLines(fitted.arabicLines), wrapW,
            )
            // Below an Arabic or lead line, and for a question, the translation runs the full
            // width. As the top body line it narrows to wrapW to clear the play button.
            Art.put(ctx, rv, R.id.translation, R.id.translation_art, c.translation,
                TRANSLATION.withSp(fitted.textSp).withLines(fitted.textLines), translationW(c, wrapW, textW),
            )
            Art.put(ctx, rv, R.id.reference, R.id.reference_art, c.reference, REFERENCE, textW)
            return rv
        }

        private fun translationW(c: Content, wrapW: Int, textW: Int) =
            if (c.arabic.isNotEmpty() || c.lead.isNotEmpty() || c.question) textW else wrapW

        // The Arabic sizes tried, largest first.
        private val ARABIC_SIZES = floatArrayOf(23f, 21f, 19f, 17f, 15f)

        /** Picks the largest sizes at which the content fits the block height, clipping lines if nothing fits. */
        private fun fit(ctx: Context, c: Content, wrapW: Int, textW: Int, heightPx: Int): Fit {
            val gap = Art.dp(ctx, 2f)
            val arabicGap = Art.dp(ctx, 4f)
            // The reference's height carries a 3dp gap above it. An empty reference counts as
            // zero.
            val refH = if (c.reference.isEmpty()) 0
                else Art.layout(ctx, c.reference, REFERENCE, textW).height + Art.dp(ctx, 3f)
            val leadH = if (c.lead.isEmpty()) 0 else Art.layout(ctx, c.lead, LEAD, wrapW).height
            // What is left for the Arabic and the translation.
            var body = heightPx - refH - leadH
            // A question steps down through its own sizes; otherwise the translation keeps one size.
            val sizes = if (c.question) QUESTION_SIZES else floatArrayOf(TRANSLATION.sp)
            if (c.arabic.isEmpty()) {
                // no Arabic: the translation takes the whole block, at the width show() draws it
                val w = translationW(c, wrapW, textW)
                sizes.forEach { sp ->
                    val h = Art.layout(ctx, c.translation, TRANSLATION.withSp(sp), w).height
                    // The Arabic size returned here goes unused, since there is no Arabic.
                    if (body >= h + arabicGap) return Fit(ARABIC.sp, Int.MAX_VALUE, sp, Int.MAX_VALUE)
                }
                // Nothing fits whole: show as many lines as fit at the smallest size.
                val fb = TRANSLATION.withSp(sizes.last())
                val l = Art.layout(ctx, c.translation, fb, w)
                val per = maxOf(1, l.height / maxOf(1, l.lineCount))
                return Fit(ARABIC.sp, Int.MAX_VALUE, sizes.last(), maxOf(1, (body - arabicGap) / per))
            }

            // The translation at its full size, if there is one.
            val tl = if (c.translation.isEmpty()) null else Art.layout(ctx, c.translation, TRANSLATION, textW)
            val transH = if (tl == null) 0 else tl.height + arabicGap
            val transLines = tl?.lineCount ?: 0
            // This is the mean line height. The maxOf guards keep it at least 1, so dividing by it
            // is always possible.
            val per = if (tl == null) 0 else maxOf(1, tl.height / maxOf(1, transLines))
            // The Arabic's drawn height at each size, with its gap.
            val arabicH = ARABIC_SIZES.map { arabicHeight(ctx, c.arabic, c.arabicFace, it, wrapW) + gap }
            // Takes the first Arabic size at which the Arabic and the whole translation fit, both
            // unclipped.
            ARABIC_SIZES.forEachIndexed { i, sp ->
                if (arabicH[i] + transH <= body) return Fit(sp, Int.MAX_VALUE, TRANSLATION.sp, Int.MAX_VALUE)
            }
            // Nothing fits whole: clip the translation, keeping two lines if possible, else one.
            if (tl != null) {
                // A size that keeps two translation lines wins over a larger Arabic size that
                // keeps only one. Within a pass, the largest Arabic that fits wins.
                for (minNeed in intArrayOf(2, 1)) {
                    ARABIC_SIZES.forEachIndexed { i, sp ->
                        val allowed = (body - arabicH[i] - arabicGap) / per
                        // A translation shorter than minNeed lines needs only its own count. When
                        // the Arabic alone overflows, allowed goes negative and fails this test.
                        if (allowed >= minOf(minNeed, transLines))
                            return Fit(sp, Int.MAX_VALUE, TRANSLATION.sp, minOf(allowed, transLines))
                    }
                }
            }
            // Still too tall: the smallest Arabic, clipped to the lines left beside one translation line.
            val s = ARABIC_SIZES.last()
            val al = Art.layout(ctx, c.arabic, arabicStyle(c.arabicFace).withSp(s), wrapW)
            val lines = maxOf(1, (body - gap - (if (tl == null) 0 else per + arabicGap)) /
                maxOf(1, al.height / maxOf(1, al.lineCount)))
            // Without a translation no translation line is kept; otherwise exactly one is.
            return Fit(s, lines, TRANSLATION.sp, if (tl == null) 0 else 1)
        }

        // The Arabic's height as drawn: the picture's height when its typeface is available,
        // else the text layout's.
        private fun arabicHeight(ctx: Context, text: CharSequence, face: Art.Face, sp: Float, width: Int): Int {
            val style = arabicStyle(face).withSp(sp)
            val lay = Art.layout(ctx, text, style, width)
            // Without the typeface the layout height is used. A picture that throws falls back to
            // it the same way.
            if (Art.typeface(ctx, style.face) == null) return lay.height
            return try {
                Art.picture(ctx, lay, style).height
            } catch (e: Exception) {
                lay.height
            }
        }
    }
}
