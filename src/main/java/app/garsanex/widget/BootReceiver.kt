package app.garsanex.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Redraw the widgets after a reboot, a time or time zone change, or an app
 * update, so no widget keeps showing a stale prayer slot or countdown.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only these four broadcasts trigger a redraw; any other action, including a null one,
        // returns without touching the widgets.
        if (intent.action !in setOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
            )
        ) return
        PrayerWidget.updateAll(context)
        AyahWidget.updateAll(context)
        TasbihWidget.updateAll(context)
    }
}
