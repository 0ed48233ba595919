package app.garsanex.widget

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle

/**
 * The ongoing iftar countdown notification. While an entry is active it counts
 * down to iftar, then shows the "done" texts until the entry ends; outside an
 * entry the notification is cancelled.
 *
 * On Android 16+ it uses `ProgressStyle` and asks to be promoted via
 * `requestPromotedOngoing`. Everywhere else it stays a quiet low-importance
 * ongoing notice that times out when the entry ends.
 */
object IftarNotice {
    private const val CHANNEL = "iftar-countdown-v1"

    private const val GOLD = 0xFFF5C27C.toInt()
    const val ID = 4104

    private const val EXTRA_REQUEST_PROMOTED = "android.requestPromotedOngoing"

    fun sync(ctx: Context, now: Long) {
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val iftar = IftarStore.at(ctx, now)
        // No active entry at now means outside every from..until range, so any showing notice is
        // removed.
        if (iftar == null) {
            manager.cancel(ID)
            return
        }

        // No permission → leave any current notice in place; silently stop
        // updating.
        if (Build.VERSION.SDK_INT >= 33
            && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        val builder: Notification.Builder

        if (Build.VERSION.SDK_INT >= 26) {
            // Creating the channel on every sync is harmless; for an existing id Android only
            // updates name and description, never the importance.
            NotificationChannel(CHANNEL, ctx.getString(R.string.widget_iftar_channel), NotificationManager.IMPORTANCE_LOW).apply {
                description = ctx.getString(R.string.widget_iftar_channel_help)
                setShowBadge(false)
                manager.createNotificationChannel(this)
            }
            builder = Notification.Builder(ctx, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            builder = Notification.Builder(ctx).setPriority(Notification.PRIORITY_LOW)
        }

        builder.setContentIntent(Links.open(ctx, 5, Links.HOME_PRAYER))
        // Only-alert-once keeps repeated syncs from sounding or peeking each time the notice is
        // rebuilt.
        builder.setSmallIcon(R.drawable.ic_garsanex_notice).setColor(GOLD).setOngoing(true).setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PUBLIC)
        // IftarStore.at guarantees now < until, so this is positive; the notice disappears at the
        // entry's end even if sync never runs again.
        if (Build.VERSION.SDK_INT >= 26) builder.setTimeoutAfter(iftar.until - now)

        val waiting = now < iftar.at
        if (waiting) {
            // The chronometer counts down to iftar.at on its own, so the text stays current
            // between syncs.
            builder.setContentTitle(iftar.title).setContentText(iftar.body).setShowWhen(true).setWhen(iftar.at)
                .setUsesChronometer(true).setChronometerCountDown(true)
        } else {
            builder.setContentTitle(iftar.doneTitle).setContentText(iftar.doneBody).setShowWhen(false)
                .setUsesChronometer(false)
            if (iftar.reference.isNotEmpty()) builder.setSubText(iftar.reference)
        }

        // Android 16+: progress in minutes from the entry's start to iftar,
        // plus a request to promote the ongoing notice.
        if (Build.VERSION.SDK_INT >= 36) {
            // At least one minute, so an entry shorter than a minute still gets a non-empty
            // segment.
            val windowMins = ((iftar.at - iftar.from) / 60000).toInt().coerceAtLeast(1)
            // Example: from 60 min before iftar, 10.5 min left → ceil gives 11, progress 49 of 60;
            // clamped to 0..windowMins.
            val runMins = if (waiting) (windowMins - kotlin.math.ceil((iftar.at - now) / 60000.0).toInt()).coerceIn(0, windowMins) else windowMins
            builder.setStyle(
                Notification.ProgressStyle()
                    .setProgressSegments(listOf(Notification.ProgressStyle.Segment(windowMins).setColor(GOLD)))
                    .setProgress(runMins).setStyledByProgress(true)
                    .setProgressTrackerIcon(Icon.createWithResource(ctx, R.drawable.ic_garsanex_notice)),
            )
            if (!waiting) {
                builder.setShortCriticalText(iftar.doneTitle)
            }
            builder.addExtras(Bundle().apply { putBoolean(EXTRA_REQUEST_PROMOTED, true) })
        }

        manager.notify(ID, builder.build())
    }

}
