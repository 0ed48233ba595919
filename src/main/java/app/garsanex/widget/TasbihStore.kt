package app.garsanex.widget

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tasbih state in SharedPreferences: the app's data under [KEY_DATA]
 * (windows, targets and phrases) and the tap counts under [KEY_COUNTS].
 *
 * Counts are scoped to the window they were counted in: every count is
 * stored with its window's key.
 */
object TasbihStore {

    private const val PREFS = "garsanex.widget"
    private const val KEY_DATA = "tasbih"
    private const val KEY_COUNTS = "tasbihCounts"

    fun saveData(ctx: Context, json: String) {
        // The raw JSON is stored before parsing, so data that fails to parse is still kept and
        // only the count reconciliation is skipped.
        prefs(ctx).edit().putString(KEY_DATA, json).apply()
        // Counts are only reconciled when the app names the window its
        // counts belong to.
        val data = TasbihData.parse(json) ?: return
        if (data.appWindow.isEmpty()) return
        // A stored window of "" never equals a non-empty app window, so counts with no window are
        // always replaced.
        val (windowKey, stored) = counts(ctx)
        val base = when (windowKey) {
            // Same window: keep the higher of the stored and the app's counts.
            data.appWindow -> IntArray(3) { maxOf(stored[it], data.appCounts[it]) }
            // Another window's counts are replaced by the app's.
            else -> data.appCounts
        }
        // Each count is clamped to 0..target, e.g. a stored 40 with a target of 33 is saved as 33.
        saveCounts(
            ctx, data.appWindow,
            IntArray(3) { base[it].coerceIn(0, data.of[it]) },
        )
    }

    fun data(ctx: Context): TasbihData? =
        prefs(ctx).getString(KEY_DATA, null)?.let { TasbihData.parse(it) }

    fun counts(ctx: Context): Pair<String, IntArray> {
        // Missing or unreadable counts read as window "" with three zeros. A short or missing
        // "counts" array reads 0 for the absent entries.
        val obj = prefs(ctx).getString(KEY_COUNTS, null)
            ?.let { try { JSONObject(it) } catch (e: Exception) { null } }
            ?: return "" to IntArray(3)
        val arr = obj.optJSONArray("counts")
        return obj.optString("window", "") to IntArray(3) { i -> arr?.optInt(i) ?: 0 }
    }

    /** The counts for [window] — zero when the stored counts belong to
     *  another (or no) window, so a fresh window always starts clean. */
    fun countsFor(ctx: Context, window: String): IntArray {
        val (windowKey, stored) = counts(ctx)
        return if (windowKey == window) stored else IntArray(3)
    }

    /**
     * Only the first three entries of counts are written, so it needs at least three.
     */
    fun saveCounts(ctx: Context, window: String, counts: IntArray) {
        val obj = JSONObject()
            .put("window", window)
            .put("counts", JSONArray().put(counts[0]).put(counts[1]).put(counts[2]))
        prefs(ctx).edit().putString(KEY_COUNTS, obj.toString()).apply()
    }

    /** Raw counts JSON, or "" when none is stored. */
    fun countsJson(ctx: Context): String =
        prefs(ctx).getString(KEY_COUNTS, null) ?: ""

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
