package app.garsanex.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

/**
 * Three tasbih rings drawn from the data the app saved. Tapping a ring
 * counts one into the current window.
 */
class TasbihWidget : AppWidgetProvider() {

    /**
     * A full update also redraws PrayerWidget. A size change redraws only these rings.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) =
        refresh(context)

    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle,
    ) = updateAll(context)

    override fun onEnabled(context: Context) = refresh(context)

    private fun refresh(ctx: Context) {
        updateAll(ctx)
        PrayerWidget.updateAll(ctx)
    }

    companion object {
        const val ACTION_TAP = "app.garsanex.widget.TASBIH_TAP"
        const val EXTRA_RING = "ring"
        const val EXTRA_WINDOW = "window"

        // Count colours: the next ring to tap, and all others.
        private const val CREAM = 0xFFF6ECD8.toInt()
        private const val CREAM_3 = 0xFFAAA395.toInt()

        private val RING_IDS = intArrayOf(R.id.ring1, R.id.ring2, R.id.ring3)
        private val FULL_IDS = intArrayOf(R.id.ring1_full, R.id.ring2_full, R.id.ring3_full)
        private val COUNT_IDS = intArrayOf(R.id.ring1_count, R.id.ring2_count, R.id.ring3_count)
        private val PHRASE_IDS = intArrayOf(R.id.ring1_phrase, R.id.ring2_phrase, R.id.ring3_phrase)
        private val TAP_IDS = intArrayOf(R.id.ring1_tap, R.id.ring2_tap, R.id.ring3_tap)

        /**
         * Number of placed instances of this widget.
         */
        fun count(ctx: Context): Int = AppWidgetManager.getInstance(ctx)
            .getAppWidgetIds(ComponentName(ctx, TasbihWidget::class.java)).size

        fun updateAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, TasbihWidget::class.java))
            if (ids.isEmpty()) return
            val data = TasbihStore.data(ctx)
            // One timestamp for every instance, so all of them show the same window.
            val now = System.currentTimeMillis()
            for (id in ids) mgr.updateAppWidget(id, render(ctx, data, now))
        }

        /** Credit one dhikr to the window the tapped row was rendered
         *  for — carried in the intent, so a tap landing after the
         *  widget's clock advanced can never count the wrong window. An
         *  ended window, a different current window, or a full ring
         *  makes the tap a no-op. */
        fun tap(ctx: Context, ring: Int, window: String) {
            val data = TasbihStore.data(ctx) ?: return
            val live = data.windowAt(System.currentTimeMillis()) ?: return
            // The window is checked before the ring index is used, and the range check guards the
            // array reads below.
            if (live.key != window || ring !in 0..2) return
            // This is zero when the stored counts belong to another window, so the first tap in a
            // new window saves 1.
            val counts = TasbihStore.countsFor(ctx, window)
            // A full ring ignores further taps, so a count never passes its target here.
            if (counts[ring] >= data.of[ring]) return
            counts[ring]++
            TasbihStore.saveCounts(ctx, window, counts)
            updateAll(ctx)
        }

        /** Builds the widget: heading, three rings with counts and
         *  phrases, and a footer describing the current state. */
        private fun render(ctx: Context, d: TasbihData?, now: Long): RemoteViews {
            val view = RemoteViews(ctx.packageName, R.layout.tasbih_widget)
            val open = Links.open(ctx, 20, Links.HOME_PRAYER)
            view.setOnClickPendingIntent(R.id.root, open)

            val w = d?.windowAt(now)
            val counts = if (w != null) TasbihStore.countsFor(ctx, w.key) else IntArray(3)
            // Without data the targets are 33/33/34.
            val of = d?.of ?: intArrayOf(33, 33, 34)
            // This is the first unfinished ring, or -1 when all are full. It picks the highlighted
            // count and the "done" footer.
            val first = (0..2).firstOrNull { counts[it] < of[it] } ?: -1
            // Outside a window the heading falls back to the data's name.
            val heading = w?.heading ?: d?.text("name") ?: ""
            view.setTextViewText(R.id.heading, heading.uppercase())
            for (i in 0..2) {
                val full = w != null && counts[i] >= of[i]
                // Progress is capped at the target, so an overfull count draws as a full ring.
                view.setProgressBar(RING_IDS[i], of[i], counts[i].coerceAtMost(of[i]), false)
                view.setViewVisibility(FULL_IDS[i], if (full) View.VISIBLE else View.GONE)
                // Outside a window the ring shows its target instead of a count.
                view.setTextViewText(COUNT_IDS[i], when {
                    full -> "✓"
                    w != null -> counts[i].toString()
                    else -> of[i].toString()
                })
                view.setTextColor(COUNT_IDS[i], when (w) {
                    null -> CREAM_3
                    else -> if (i == first) CREAM else CREAM_3
                })
                val phrase = d?.phrases?.getOrNull(i).orEmpty()
                view.setTextViewText(PHRASE_IDS[i], phrase)
                view.setContentDescription(TAP_IDS[i], "$phrase ${counts[i]}/${of[i]}")
                // Each ring needs its own request code: the three intents differ only in extras,
                // which don't make PendingIntents distinct. FLAG_UPDATE_CURRENT refreshes the
                // window key on each render.
                if (w != null) view.setOnClickPendingIntent(TAP_IDS[i],
                    PendingIntent.getBroadcast(ctx, 4200 + i,
                        Intent(ctx, TasbihReceiver::class.java)
                            .setAction(ACTION_TAP)
                            .putExtra(EXTRA_RING, i)
                            .putExtra(EXTRA_WINDOW, w.key),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                else view.setOnClickPendingIntent(TAP_IDS[i], open)
            }

            val foot = when {
                d == null -> ctx.getString(R.string.widget_run_out)
                w == null -> when {
                    d.windows.isEmpty() -> d.text("off")
                    // While some window has yet to end, this shows nextAfter's `next` text, or
                    // "rest" when that is missing or empty. Once all have ended, it shows
                    // "runOut".
                    d.windows.any { it.until > now } -> d.nextAfter(now)
                        ?.next?.takeIf { it.isNotEmpty() } ?: d.text("rest")
                    else -> d.text("runOut").ifEmpty { ctx.getString(R.string.widget_run_out) }
                }
                // first < 0 means every ring reached its target.
                first < 0 -> d.text("done")
                else -> d.text("tap")
            }
            // The reference is appended only while a window is open.
            val reference = d?.reference.orEmpty()
            val line = if (reference.isNotEmpty() && w != null) "$foot · $reference" else foot
            view.setTextViewText(R.id.footer, line)
            return view
        }
    }
}
