package app.garsanex.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives a tasbih ring tap and hands the ring and the window it was drawn
 * for to TasbihWidget.tap.
 */
class TasbihReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val window = intent.getStringExtra(TasbihWidget.EXTRA_WINDOW) ?: return
        TasbihWidget.tap(context, intent.getIntExtra(TasbihWidget.EXTRA_RING, -1), window)
    }
}
