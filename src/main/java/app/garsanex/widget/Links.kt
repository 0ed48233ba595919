package app.garsanex.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Widget-originated `garsanex://` links. A verse opens its surah at the ayah;
 * malformed keys fall back to HOME.
 */
object Links {
    const val HOME = "garsanex://"
    const val HOME_AYAH = "garsanex://?mode=ayah"
    const val HOME_PRAYER = "garsanex://?mode=prayer"

    fun verse(key: String, play: Boolean = false): String =
        (key.split(":").takeIf { it.size == 2 && it.none(String::isEmpty)
        })?.let { (s, a) ->
            val playKey = if (play) "&play=1" else ""
            "garsanex://surah/$s?ayah=$a$playKey&from=ayah-of-day"
        } ?: HOME

    /** Build the open-in-app intent for a corner of the widget. */
    fun open(ctx: Context, request: Int, link: String): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(ctx.packageName)
        return PendingIntent.getActivity(
            ctx, request, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
