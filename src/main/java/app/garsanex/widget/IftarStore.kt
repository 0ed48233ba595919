package app.garsanex.widget

import android.content.Context
import org.json.JSONObject

/**
 * Cached iftar entries, stored as JSON in shared preferences so the widget
 * and the notification can work from them without the app running.
 */
object IftarStore {
    private const val PREFS = "garsanex.widget"
    private const val KEY = "iftar"

    /** Step of the countdown refresh while waiting for iftar. */
    private const val FIVE_MINUTES = 5 * 60 * 1000L

    fun save(ctx: Context, json: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json).apply()
    }

    fun entries(ctx: Context): List<IftarEntry> {
        // No saved JSON, or no "entries" array, means no entries.
        val json = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        return try {
            val array = JSONObject(json).optJSONArray("entries") ?: return emptyList()
            (0 until array.length()).map { index ->
                val entry = array.getJSONObject(index)
                IftarEntry(
                    id = entry.getString("id"),
                    from = entry.getLong("from"),
                    at = entry.getLong("at"),
                    until = entry.getLong("until"),
                    title = entry.getString("title"),
                    body = entry.optString("body", ""),
                    doneTitle = entry.optString("doneTitle", ""),
                    doneBody = entry.optString("doneBody", ""),
                    reference = entry.optString("reference", ""),
                )
            }
        } catch (_: Exception) {
            // Any malformed entry drops the whole list rather than returning a partial one.
            emptyList()
        }
    }

    /**
     * from is inclusive and until exclusive; with overlapping entries the first in stored order
     * wins.
     */
    fun at(ctx: Context, now: Long) = entries(ctx).firstOrNull { now >= it.from && now < it.until }

    /** The next instant after [now] that needs a rerender: an entry's start,
     * iftar or end, or the next five-minute step while counting down. */
    fun nextBoundary(ctx: Context, now: Long): Long? =
        entries(ctx).flatMap { entry ->
            if (entry.until <= now) emptyList() else {
                // Past instants are dropped by the filter below, so only future boundaries
                // survive.
                val candidates = mutableListOf(entry.from, entry.at, entry.until)
                if (now >= entry.from && now < entry.at) {
                    // Steps align to whole five-minute multiples since the epoch: now at 12:03
                    // gives 12:05. minOf keeps the step from passing iftar.
                    candidates.add(minOf(entry.at, (now / FIVE_MINUTES + 1) * FIVE_MINUTES))
                }
                candidates
            }
        }.filter { it > now }.minOrNull()
}
