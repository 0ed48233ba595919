package app.garsanex.widget

import org.json.JSONObject

/** The words for tonight. Only from, until and arabic are required
 *  when parsing; the rest default to empty. */
class Night(
    val from: Long,
    val until: Long,
    val heading: String,
    val lead: String,
    val arabic: String,
    val meaning: String,
    val reference: String,
    val key: String
) {
    companion object {
        /**
         * A missing from, until or arabic throws, so the whole entry becomes null; callers get a
         * complete night or nothing, never a partial one.
         */
        fun parse(o: JSONObject): Night? = try {
            Night(
                from = o.getLong("from"),
                until = o.getLong("until"),
                heading = o.optString("heading", ""),
                lead = o.optString("lead", ""),
                arabic = o.getString("arabic"),
                meaning = o.optString("meaning", ""),
                reference = o.optString("reference", ""),
                key = o.optString("key", "")
            )
        } catch (e: Exception) {
            null
        }
    }
}
