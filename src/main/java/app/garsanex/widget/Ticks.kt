package app.garsanex.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * The widgets' refresh timer: one alarm at the next instant anything drawn
 * changes. Its receiver redraws every widget, and the redraw arms the next.
 */
object Ticks {

    /** Arms the alarm, replacing the last, or cancels it when no widget is placed. The
     *  schedule's instants count only while prayer widgets are placed. */
    fun scheduleNext(ctx: Context, s: Schedule?, now: Long, anyWidget: Boolean, prayerWidgets: Boolean) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = PendingIntent.getBroadcast(
            ctx, 0, Intent(ctx, Receiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val at = if (anyWidget) nextChange(ctx, if (prayerWidgets) s else null, now) else null
        if (at == null) { am.cancel(pi); return }
        // Exact alarms need the user's consent from API 31; without it the alarm is inexact.
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) am.setExact(AlarmManager.RTC, at, pi)
        else am.set(AlarmManager.RTC, at, pi)
    }

    /** The earliest instant after [now] at which a widget's drawing changes, or null. */
    private fun nextChange(ctx: Context, s: Schedule?, now: Long): Long? {
        val times = ArrayList<Long>()
        if (s != null) {
            for (d in s.days) {
                times += d.sunrise
                times += d.hijriNextAt
                for (p in d.prayers) {
                    // The prayer itself, its window's start and the end of its "now" span.
                    times += p.at
                    times += p.at - s.windowMinutes * 60_000L
                    times += p.at + s.nowMinutes * 60_000L
                }
            }
            // The countdown shows whole minutes rounded up, so it changes when the time left
            // reaches a whole minute: with 90 s left, in 30 s.
            Model.at(s, now).next?.let { times += it.at - (it.at - now - 1) / 60_000L * 60_000L }
        }
        IftarStore.nextBoundary(ctx, now)?.let { times += it }
        TasbihStore.data(ctx)?.nextBoundary(now)?.let { times += it }
        AyahStore.ayah(ctx)?.let { a ->
            for (n in a.nights) { times += n.from; times += n.until }
            for (t in a.thoughts) { times += t.from; times += t.verseAt; times += t.until }
        }
        return times.filter { it > now }.minOrNull()
    }

    /** Where the alarm lands: redraws every widget as BootReceiver does. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            PrayerWidget.updateAll(context)
            AyahWidget.updateAll(context)
            TasbihWidget.updateAll(context)
        }
    }
}
