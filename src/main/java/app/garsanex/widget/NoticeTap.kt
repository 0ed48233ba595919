package app.garsanex.widget

import android.content.Intent

import org.json.JSONObject

/**
 * Marks the launch intent of the prayer notice, so the app can tell
 * that it was opened by a tap on the notice.
 */
object NoticeTap {
    const val KIND_WINDOW = "window"

    // Extras added to the notice's launch intent.
    const val EXTRA_KIND = "app.garsanex.notice.kind"
    const val EXTRA_PRAYER = "app.garsanex.notice.prayer"
    const val EXTRA_AT = "app.garsanex.notice.at"

    /**
     * putExtra changes launch itself and returns it, so the caller's intent carries the extras
     * too.
     */
    fun withTap(launch: Intent, prayer: String, at: Long): Intent = launch
        .putExtra(EXTRA_KIND, KIND_WINDOW)
        .putExtra(EXTRA_PRAYER, prayer)
        .putExtra(EXTRA_AT, at)

    /** The tap's handoff as JSON, or null for anything that did not come
     *  from the notice. The extras are removed either way, so the same
     *  tap is read only once. */
    fun take(intent: Intent?): String? {
        intent ?: return null
        val kind = intent.getStringExtra(EXTRA_KIND) ?: return null
        val prayer = intent.getStringExtra(EXTRA_PRAYER).orEmpty()
        val at = intent.getLongExtra(EXTRA_AT, 0L)
        // Removed before the history and validity checks, so even a rejected intent loses its
        // extras.
        intent.removeExtra(EXTRA_KIND)
        intent.removeExtra(EXTRA_PRAYER)
        intent.removeExtra(EXTRA_AT)
        // An intent relaunched from history still carries the old extras;
        // it is not a new tap.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return null
        // An empty prayer or a non-positive at counts as no tap, even though kind was present.
        if (prayer.isEmpty() || at <= 0) return null
        return JSONObject()
            .put("kind", kind)
            .put("prayer", prayer)
            .put("at", at)
            .put("tappedAt", System.currentTimeMillis())
            .toString()
    }
}
