package app.garsanex.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

/**
 * A home-screen prayer widget. Every string on the widget is an image
 * (see Art.kt) — Cinzel for the names, Garamond for the times.
 *
 * Two shapes, chosen from the minimum width the launcher reports:
 *   small: the next prayer and its countdown.
 *   wide:  adds the Hijri date, the day's five prayers and the fast's progress.
 */
class PrayerWidget : AppWidgetProvider() {

    companion object {
        /**
         * The hex literals exceed Int's range, so they are Long. toInt() keeps the 32 ARGB bits,
         * giving opaque colours as negative Ints.
         */
        private const val CREAM = 0xFFF6ECD8.toInt()
        /** Used for the current prayer and while inside a prayer's window. */
        private const val GOLD = 0xFFF5C27C.toInt()
        private const val AQUA = 0xFF6FE0EF.toInt()
        private const val GOLD_LINE = 0xFFC9A96E.toInt()
        private const val CREAM_2 = 0xFFDCD3C1.toInt()
        private const val CREAM_3 = 0xFFAAA395.toInt()

        private val PRAYER = Art.Style(Art.Face.CINZEL, 11f, GOLD_LINE, spacing = 0.28f)
        private val TIME = Art.Style(Art.Face.GARAMOND, 30f, CREAM, lining = true, weight = 0.7f)
        private val LINE = Art.Style(Art.Face.GARAMOND, 13f, CREAM_3, lining = true)
        private val MESSAGE = Art.Style(Art.Face.GARAMOND, 17f, CREAM, maxLines = 3)
        private val HIJRI = Art.Style(Art.Face.GARAMOND, 12f, CREAM_2, lining = true)
        private val PLACE = Art.Style(Art.Face.JOST, 10f, CREAM_3, spacing = 0.12f)
        private val ROW_NAME = Art.Style(Art.Face.CINZEL, 9f, CREAM_3, spacing = 0.2f, weight = 0.8f)
        private val ROW_TIME = Art.Style(Art.Face.GARAMOND, 14f, CREAM, lining = true, weight = 0.75f)
        private val LABEL = Art.Style(Art.Face.CINZEL, 10f, AQUA, spacing = 0.42f)
        private val NAME = Art.Style(Art.Face.CINZEL, 22f, CREAM, spacing = 0.34f, weight = 0.6f)
        private val BEGINS = Art.Style(Art.Face.GARAMOND, 15f, CREAM, lining = true, weight = 0.75f)
        private val COUNTDOWN = Art.Style(Art.Face.GARAMOND, 13f, CREAM_3, lining = true, weight = 0.8f)

        /** Height (dp) below which a wide widget puts the time and the
         *  countdown on one line. */
        private const val WIDE_ROOM_FOR_COUNTDOWN = 150
        /** Heights (dp) below which a small widget drops the place, then the label. */
        private const val SMALL_ROOM_FOR_PLACE = 130
        /**
         * Lower than SMALL_ROOM_FOR_PLACE, so as the height shrinks the place goes first and then
         * the label.
         */
        private const val SMALL_ROOM_FOR_LABEL = 104

        /** Resolution of the fast progress bar. */
        private const val FAST_STEPS = 1000

        /** The text views and image views of the wide layout's five prayer rows. */
        private val NAME_IDS = intArrayOf(R.id.p1n, R.id.p2n, R.id.p3n, R.id.p4n, R.id.p5n)
        private val TIME_IDS = intArrayOf(R.id.p1t, R.id.p2t, R.id.p3t, R.id.p4t, R.id.p5t)
        private val NAME_ARTS = intArrayOf(R.id.p1n_art, R.id.p2n_art, R.id.p3n_art, R.id.p4n_art, R.id.p5n_art)
        private val TIME_ARTS = intArrayOf(R.id.p1t_art, R.id.p2t_art, R.id.p3t_art, R.id.p4t_art, R.id.p5t_art)

        fun updateAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            // Empty when no prayer widget is placed. The loop then draws nothing, but the notices
            // and the refresh below still run.
            val ids = mgr.getAppWidgetIds(
                ComponentName(ctx, PrayerWidget::class.java)
            )
            val s = Store.schedule(ctx)
            // One timestamp serves every widget and both notices, so they all agree on the same
            // instant.
            val now = System.currentTimeMillis()
            for (id in ids) {
                mgr.updateAppWidget(id, render(ctx, mgr, id, s, now))
            }
            // The notices are synced after the widgets, from the same schedule and time.
            Notice.sync(ctx, s, now)
            IftarNotice.sync(ctx, now)
            // Keep the next refresh armed while any of the app's widgets is placed.
            Ticks.scheduleNext(ctx, s, now, ids.isNotEmpty() || AyahWidget.count(ctx) > 0 || TasbihWidget.count(ctx) > 0, ids.isNotEmpty())
        }

        private fun render(
            ctx: Context,
            mgr: AppWidgetManager,
            id: Int,
            s: Schedule?,
            now: Long,
        ): RemoteViews {
            val options = mgr.getAppWidgetOptions(id)
            val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
            // The wide layout from 250dp of minimum width.
            val wide = minW >= 250
            val rv = RemoteViews(
                ctx.packageName,
                if (wide) R.layout.prayer_widget_wide else R.layout.prayer_widget_small,
            )
            rv.setOnClickPendingIntent(R.id.root, Links.open(ctx, 0, Links.HOME_PRAYER))

            // The fast row stays hidden unless drawFast shows it.
            if (wide) rv.setViewVisibility(R.id.fast_row, View.GONE)

            val space = Space.of(ctx, mgr, id, if (wide) 250 else 110, 80)
            // The drawable width is the widget's width minus 36dp (wide) or 32dp (small) of
            // padding.
            val inner = Art.dp(ctx, space.widthDp.toFloat()) - Art.dp(ctx, if (wide) 36f else 32f)

            // No schedule asks the user to open the app. A schedule with a place but no days has
            // run out. A schedule with neither asks the user to open the app, in the schedule's
            // own wording.
            if (s == null || s.days.isEmpty()) {
                val message = when {
                    s == null -> ctx.getString(R.string.widget_open_app)
                    s.place.isNotEmpty() -> s.textOr("runOut", ctx.getString(R.string.widget_run_out))
                    else -> s.textOr("openApp", ctx.getString(R.string.widget_open_app))
                }
                return renderEmpty(ctx, rv, wide, inner, message, s?.place ?: "")
            }

            val m = Model.at(s, now)
            val next = m.next ?: // The schedule has run out of times. Never render a blank widget.
                return renderEmpty(ctx, rv, wide, inner,
                    s.textOr("runOut", ctx.getString(R.string.widget_run_out)), s.place)

            // The message view is only used by renderEmpty.
            Art.hide(rv, R.id.message, R.id.message_art)

            // The place and the heading share the line, so the rest of the
            // top line gets what is left after the wider of the two.
            val leftover: Int
            if (wide) {
                val half = inner / 2
                val heading = s.hijriOn(m.today, now)
                Art.put(ctx, rv, R.id.hijri, R.id.hijri_art, heading, HIJRI, half)
                Art.put(ctx, rv, R.id.place, R.id.place_art, s.place, PLACE, half)
                val used = maxOf(width(ctx, heading, HIJRI, half),
                    width(ctx, s.place, PLACE, half))
                // The top line's remaining width is inner, minus the wider of heading and place,
                // minus a 12dp gap. With inner 600px, a 220px place and 12dp at density 2 (24px),
                // that is 356px.
                leftover = inner - used - Art.dp(ctx, 12f)
            } else {
                Art.put(ctx, rv, R.id.place, R.id.place_art, s.place, PLACE, inner)
                leftover = inner
            }

            // A schedule with the "inDuration" text gets the labelled hero lines;
            // otherwise the plain name, time and countdown.
            if (s.has("inDuration")) {
                heroLines(ctx, rv, s, m, now, wide, space, leftover)
            } else {
                Art.hide(rv, R.id.countdown, R.id.countdown_art)
                Art.put(ctx, rv, R.id.prayer, R.id.prayer_art, next.name.uppercase(), PRAYER, leftover)
                Art.put(ctx, rv, R.id.time, R.id.time_art, s.timeText(ctx, next), TIME, leftover)
                val cd = s.text("beginsIn",
                    "prayer" to next.name,
                    "duration" to s.duration(m.msUntilNext))
                // Gold inside a prayer's window.
                Art.put(ctx, rv, R.id.line, R.id.line_art, cd,
                    LINE.withColor(if (m.inWindow) GOLD else CREAM_3), leftover)
            }

            if (wide) {
                rv.setViewVisibility(R.id.row, View.VISIBLE)
                val today = m.today
                drawFast(ctx, rv, s, today, now)
                // Each of the five rows gets a fifth of the inner width, less 2dp so the five fit
                // side by side.
                val rowSlot = inner / 5 - Art.dp(ctx, 2f)
                for (i in 0 until 5) {
                    val p = today?.prayers?.getOrNull(i)
                    if (p == null) { Art.hide(rv, NAME_IDS[i], NAME_ARTS[i]); Art.hide(rv, TIME_IDS[i], TIME_ARTS[i]); continue }
                    // A row matches by both id and time, so a prayer with the same id at another
                    // time is not marked. "== true" turns a missing current prayer into false.
                    val isCurrent = m.current?.let { it.id == p.id && it.at == p.at } == true
                    val isNext = p.id == next.id && p.at == next.at
                    // The current prayer has begun, but it is kept out of the passed group so it
                    // keeps its own colour.
                    val passed = !isCurrent && p.at <= now
                    // The current prayer is labelled with the "now" text.
                    val label = if (isCurrent) s.text("now") else p.name.uppercase()
                    // Gold for the current prayer, aqua for the next, muted gold
                    // for those that have passed.
                    val nameColor = when {
                        isCurrent -> GOLD
                        isNext -> AQUA
                        passed -> GOLD_LINE
                        else -> CREAM_3
                    }
                    val timeColor = when {
                        isCurrent -> GOLD
                        // The next prayer and those still to come keep the plain cream time, and
                        // only passed ones dim.
                        isNext || !passed -> CREAM
                        else -> GOLD_LINE
                    }
                    Art.put(ctx, rv, NAME_IDS[i], NAME_ARTS[i], label,
                        ROW_NAME.withColor(nameColor), rowSlot)
                    Art.put(ctx, rv, TIME_IDS[i], TIME_ARTS[i], s.timeText(ctx, p),
                        ROW_TIME.withColor(timeColor), rowSlot)
                }
            }
            return rv
        }

        /**
         * The hero: a label (now or next), the prayer's name, when it began or
         * begins, and the countdown to the next prayer.
         */
        private fun heroLines(
            ctx: Context,
            rv: RemoteViews,
            s: Schedule,
            m: Moment,
            now: Long,
            wide: Boolean,
            space: Space,
            inner: Int,
        ) {
            val next = m.next ?: return
            // The current prayer counts as "now" only for its first nowMinutes.
            val ongoing = m.current?.let { cur ->
                val elapsed = now - cur.at
                // Only a prayer that began no more than nowMinutes ago counts, and never one whose
                // time is still ahead. With nowMinutes = 20 the limit is 1,200,000 ms.
                if (elapsed >= 0 && elapsed < s.nowMinutes * 60000L) cur else null
            }

            val baseLabel = if (ongoing != null) s.text("now") else s.text("next")
            val anchor = if (ongoing != null) s.text("began") else s.text("begins")
            // The hero shows the ongoing prayer if there is one, else the next.
            val hero = ongoing ?: next

            val whenText = anchor.uppercase() + " " + s.timeText(ctx, hero)
            // While a prayer is ongoing, the countdown names the next prayer. Otherwise the hero
            // already shows the next prayer's name, so only the duration is given.
            val countdown = if (ongoing != null) {
                s.text("beginsIn",
                    "prayer" to next.name,
                    "duration" to s.duration(m.msUntilNext))
            } else {
                s.text("inDuration", "duration" to s.duration(m.msUntilNext))
            }
            val countdownStyle = COUNTDOWN.withColor(if (m.inWindow) GOLD else CREAM_3)

            // On short small widgets the place, then the label, give way.
            if (!wide && space.heightDp < SMALL_ROOM_FOR_PLACE) Art.hide(rv, R.id.place, R.id.place_art)
            // Wide widgets always keep the label. Small ones keep it from SMALL_ROOM_FOR_LABEL dp
            // upward.
            if (wide || space.heightDp >= SMALL_ROOM_FOR_LABEL) {
                Art.put(ctx, rv, R.id.prayer, R.id.prayer_art, baseLabel.uppercase(), LABEL, inner)
            } else {
                Art.hide(rv, R.id.prayer, R.id.prayer_art)
            }
            Art.put(ctx, rv, R.id.time, R.id.time_art, hero.name.uppercase(), NAME, inner)
            if (wide && space.heightDp < WIDE_ROOM_FOR_COUNTDOWN) {
                // Short wide widgets: the time and the countdown share one line.
                Art.put(ctx, rv, R.id.line, R.id.line_art,
                    whenText + s.textOr("separator", " · ") + countdown,
                    BEGINS.withSp(13f), inner)
                Art.hide(rv, R.id.countdown, R.id.countdown_art)
            } else {
                Art.put(ctx, rv, R.id.line, R.id.line_art, whenText, BEGINS, inner)
                Art.put(ctx, rv, R.id.countdown, R.id.countdown_art, countdown, countdownStyle, inner)
            }
        }

        private fun renderEmpty(
            ctx: Context,
            rv: RemoteViews,
            wide: Boolean,
            inner: Int,
            message: String,
            place: String,
        ): RemoteViews {
            Art.hide(rv, R.id.prayer, R.id.prayer_art)
            Art.hide(rv, R.id.time, R.id.time_art)
            Art.hide(rv, R.id.line, R.id.line_art)
            Art.hide(rv, R.id.countdown, R.id.countdown_art)
            if (wide) {
                Art.hide(rv, R.id.hijri, R.id.hijri_art)
                rv.setViewVisibility(R.id.row, View.GONE)
                rv.setViewVisibility(R.id.fast_row, View.GONE)
                for (i in 0 until 5) { Art.hide(rv, NAME_IDS[i], NAME_ARTS[i]); Art.hide(rv, TIME_IDS[i], TIME_ARTS[i]) }
                val half = inner / 2
                Art.put(ctx, rv, R.id.place, R.id.place_art, place, PLACE, half)
                // An empty place takes no room, so the message gets the whole width. Otherwise it
                // gets what the place leaves, less a 12dp gap.
                val leftover = if (place.isEmpty()) inner else
                    inner - width(ctx, place, PLACE, half) - Art.dp(ctx, 12f)
                Art.put(ctx, rv, R.id.message, R.id.message_art, message, MESSAGE, leftover)
            } else {
                Art.put(ctx, rv, R.id.place, R.id.place_art, place, PLACE, inner)
                Art.put(ctx, rv, R.id.message, R.id.message_art, message, MESSAGE, inner)
            }
            return rv
        }

        /** The measured width an image will take, so a neighbour can yield. */
        private fun width(ctx: Context, text: String, st: Art.Style, maxPx: Int): Int =
            if (text.isEmpty()) 0 else Art.layout(ctx, text, st, maxPx).width

        /**
         * On a fasting day, show how far the day has gone from Fajr to Maghrib;
         * otherwise hide the fast row.
         */
        private fun drawFast(ctx: Context, rv: RemoteViews, s: Schedule, today: Day?, now: Long) {
            val fajr = today?.prayers?.firstOrNull { it.id == "fajr" }
            val mg = today?.prayers?.firstOrNull { it.id == "maghrib" }
            // The last check keeps the divisor below positive. A Maghrib at or before Fajr would
            // divide by zero or run the bar backwards.
            if (today == null || !today.fast || fajr == null || mg == null || mg.at <= fajr.at) {
                rv.setViewVisibility(R.id.fast_row, View.GONE)
                return
            }
            // Fraction of the Fajr-to-Maghrib span that has passed. With Fajr at 05:00, Maghrib at
            // 18:00 and now 11:30, it is 6.5h / 13h = 0.5. It is negative before Fajr and above 1
            // after Maghrib, hence the clamp below.
            val fraction = (now - fajr.at).toDouble() / (mg.at - fajr.at).toDouble()
            val progress = fraction.coerceIn(0.0, 1.0)

            rv.setViewVisibility(R.id.fast_row, View.VISIBLE)
            // Truncates to a step out of FAST_STEPS. A progress of 0.5 gives 500 of 1000, and
            // 0.9996 gives 999.
            rv.setProgressBar(R.id.fast, FAST_STEPS, (progress * FAST_STEPS).toInt(), false)
            // Spoken description: when the fast breaks.
            rv.setContentDescription(R.id.fast, s.text("fast", "time" to s.timeText(ctx, mg)))
        }
    }

    /**
     * Each callback redraws every placed widget, not only the ids passed in.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) = updateAll(context)
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) = updateAll(context)
    override fun onEnabled(context: Context) = updateAll(context)
}
