package app.garsanex.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import kotlin.math.abs

/**
 * The ongoing prayer notice. It shows a prayer that has just begun, or
 * the next prayer while inside its window, and is cancelled otherwise.
 * On Android 16 and later it also asks to be promoted to an ongoing
 * Live Update.
 */
object Notice {
    private const val CHANNEL = "prayer-window-v1"
    private const val ID = 4102
    private const val AQUA = 0xFF6FE0EF.toInt()
    private const val GOLD = 0xFFF5C27C.toInt()
    private const val EXTRA_REQUEST_PROMOTED = "android.requestPromotedOngoing"
    private const val FLAG_PROMOTED_ONGOING = 0x00040000

    /** How many minutes after a prayer begins the notice keeps showing it. */
    const val NOW_MINUTES = 20

    fun sync(ctx: Context, s: Schedule?, now: Long) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (s == null || !s.notice) {
            nm.cancel(ID)
            return
        }
        val moment = Model.at(s, now)
        // What may hold the space:
        //   current, young, not inside the next window -> it
        //   next,    inside its window                 -> it
        //   otherwise                                  -> nothing
        val current = moment.current?.takeIf {
            // Shown as current only for 0 <= elapsed < 20 * 60,000 = 1,200,000 ms. A start still
            // in the future, or exactly 20 minutes old, drops out. It also yields whenever the
            // next prayer's window is open.
            now - it.at in 0 until NOW_MINUTES * 60_000L &&
                !(moment.inWindow && moment.next != null)
        }
        val show = current
            ?: moment.next?.takeIf { moment.inWindow }

        if (show == null) {
            nm.cancel(ID)
            return
        }
        // An iftar entry for this maghrib takes precedence over the notice,
        // so the store is only read for maghrib.
        if (show.id == "maghrib" &&
            IftarStore.entries(ctx).any {
                // Matches an iftar entry within one minute of this maghrib, but only once that
                // entry's from time has passed. Before then the notice still shows.
                abs(it.at - show.at) < 60_000 && now >= it.from
            }) {
            nm.cancel(ID)
            return
        }
        // Since Android 13 posting needs the notification permission.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        // Identifies the shown prayer, so the promotion check is logged
        // once per notice.
        val sig = "${show.id}:${show.at}"

        val b = if (Build.VERSION.SDK_INT >= 26) {
            val chan = NotificationChannel(
                CHANNEL,
                ctx.getString(R.string.widget_notice_channel),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                // Quiet channel without a badge.
                description = ctx.getString(R.string.widget_notice_channel_help)
                setShowBadge(false)
            }
            // Safe to repeat on every sync: recreating an existing channel only updates its name
            // and description, and keeps its first importance.
            nm.createNotificationChannel(chan)
            Notification.Builder(ctx, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(ctx).setPriority(Notification.PRIORITY_LOW)
        }

        // Tapping opens the app with the prayer attached.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        if (launch != null) {
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent. Each sync replaces
            // its extras with the currently shown prayer.
            b.setContentIntent(
                PendingIntent.getActivity(
                    ctx,
                    1,
                    NoticeTap.withTap(launch, show.id, show.at),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }

        val nowText = s.text("now")
        val time = s.timeText(ctx, show)
        // The window copy is used only when all three strings are present;
        // otherwise the plain title and text are shown.
        val rich = s.has("noticeBegins") && s.has("noticeBegan") && s.has("noticeNow")
        val title = if (rich) {
            if (current != null) s.text("noticeNow", "prayer" to show.name, "now" to nowText)
            else show.name
        } else {
            s.text("noticeTitle", "prayer" to show.name, "time" to time)
        }
        val text = if (rich) {
            s.text(if (current != null) "noticeBegan" else "noticeBegins", "time" to time) +
                (if (s.place.isNotEmpty()) s.textOr("separator", " · ") + s.place else "")
        } else {
            if (current != null) nowText
            else s.text("noticeText", "prayer" to show.name, "time" to time)
        }

        b.setSmallIcon(R.drawable.ic_garsanex_notice)
            .setColor(if (current != null) AQUA else GOLD)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PUBLIC)

        // With no current prayer, the notice shows the next one. The chronometer counts down to
        // its start, show.at.
        if (current == null) {
            // Count down to the upcoming prayer.
            b.setShowWhen(true).setWhen(show.at)
                .setUsesChronometer(true).setChronometerCountDown(true)
        } else {
            b.setShowWhen(false).setUsesChronometer(false)
        }

        if (Build.VERSION.SDK_INT >= 36) {
            // The short text shown in the status bar chip.
            if (current != null) b.setShortCriticalText(nowText)
            // Asks the system to promote the ongoing notice.
            b.addExtras(Bundle().apply { putBoolean(EXTRA_REQUEST_PROMOTED, true) })
        }

        // Read before storing, so same is false only on the first post for a given prayer and
        // time.
        val same = Store.noticeFor(ctx) == sig
        if (!same) Store.setNoticeFor(ctx, sig)
        // Posted on every sync under one ID. Later posts update the same notice, and
        // setOnlyAlertOnce keeps them silent.
        nm.notify(ID, b.build())

        // Logs whether the system promoted the notice, once per notice.
        if (!same && Build.VERSION.SDK_INT >= 36) {
            // If the notice is not among the active ones, flags fall back to 0 and the log reports
            // promoted=false.
            val postedFlags = (nm.activeNotifications
                .find { it.id == ID }?.notification?.flags ?: 0)
            Log.i(
                "GarsanexNotice",
                "prayer window ${show.id}: promoted=" +
                    (postedFlags and FLAG_PROMOTED_ONGOING != 0)
            )
        }
    }
}
