package app.garsanex.widget

import org.json.JSONArray
import org.json.JSONObject

// Tasbih windows and counter presets, parsed once from JSON; times are
// epoch ms.
class TasbihData(
    val windows: List<TasbihWindow>,
    // The three counter targets (33 each by default), the phrases, and
    // `reference`.
    val of: IntArray,
    val phrases: List<String>,
    val reference: String,
    // The app's own window label, empty when none.
    val appWindow: String,
    // The app's own three counts.
    val appCounts: IntArray,
    private val text: Map<String, String>,
) {
    /**
     * A missing key gives "", unlike Schedule.text, which echoes the key.
     */
    fun text(key: String): String = text[key] ?: ""

    // The window the given instant falls inside, or null.
    fun windowAt(now: Long): TasbihWindow? = windows.firstOrNull { now >= it.from && now < it.until }

    // The earliest window starting after the instant, or null.
    fun nextAfter(now: Long): TasbihWindow? = windows.filter { it.from > now }.minByOrNull { it.from }

    // The next opening or closing across all windows after the instant, or null.
    fun nextBoundary(now: Long): Long? = windows.flatMap { listOf(it.from, it.until) }.filter { it > now }.minOrNull()

    companion object {
        // Malformed JSON, or a window missing key, from or until, returns null for the whole data.
        fun parse(json: String): TasbihData? {
            return try {
                val root = JSONObject(json)
                val windows = ArrayList<TasbihWindow>()
                // No windows array means an empty list, not a failure.
                val arr = root.optJSONArray("windows") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val w = arr.getJSONObject(i)
                    windows.add(
                        TasbihWindow(
                            w.getString("key"),
                            w.optString("prayer", ""),
                            w.optString("heading", ""),
                            w.getLong("from"),
                            w.getLong("until"),
                            w.optString("next", ""),
                        ),
                    )
                }
                val ofArr = root.optJSONArray("of")
                // Always three targets. A missing array or entry becomes 33, and extra entries are
                // ignored.
                val of = IntArray(3) { i -> ofArr?.optInt(i, 33) ?: 33 }
                val phrasesArr = root.optJSONArray("phrases")
                val phrases = ArrayList<String>()
                if (phrasesArr != null) {
                    for (i in 0 until phrasesArr.length()) phrases.add(phrasesArr.getString(i))
                }
                val app = root.optJSONObject("counts")
                val appWindow = app?.optString("window", "") ?: ""
                val appCountsArr = app?.optJSONArray("counts")
                // Always three counts, each 0 when missing.
                val appCounts = IntArray(3) { i -> appCountsArr?.optInt(i, 0) ?: 0 }
                val text = HashMap<String, String>()
                root.optJSONObject("text")?.let { t ->
                    val keys = t.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        text[k] = t.getString(k)
                    }
                }
                TasbihData(windows, of, phrases, root.optString("reference", ""), appWindow, appCounts, text)
            } catch (_: Exception) {
                null
            }
        }
    }
}
