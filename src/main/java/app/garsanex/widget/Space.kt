package app.garsanex.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.res.Configuration
import kotlin.math.max

// The usable size of one widget instance, in dp, read from Android's
// widget options, so drawn art follows whatever size the widget is
// resized to.
data class Space(
    val widthDp: Int,
    val heightDp: Int,
) {
    companion object {
        // Portrait uses min width / max height, landscape max width / min
        // height; a missing value falls back to the larger of the pair,
        // then to the given fallback.
        fun of(
            ctx: Context,
            mgr: AppWidgetManager,
            id: Int,
            fallbackW: Int,
            fallbackH: Int,
        ): Space {
            // With no stored options, every value reads 0.
            val opts = mgr.getAppWidgetOptions(id)
            val minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
            val maxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
            val minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
            val maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
            val landscape = ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val w =
                if (landscape) {
                    // With maxW at 0 this yields minW, which is 0 when both are missing.
                    if (maxW > 0) maxW else max(minW, maxW)
                } else {
                    if (minW > 0) minW else max(minW, maxW)
                }
            val h =
                if (landscape) {
                    if (minH > 0) minH else max(minH, maxH)
                } else {
                    if (maxH > 0) maxH else max(minH, maxH)
                }
            // Portrait with minW 180, maxW 320, minH 110, maxH 200 gives Space(180, 200). All
            // zeros fall back to both fallbacks.
            return Space(if (w > 0) w else fallbackW, if (h > 0) h else fallbackH)
        }
    }
}
