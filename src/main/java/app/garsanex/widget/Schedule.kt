package app.garsanex.widget

import android.content.Context
import org.json.JSONObject

// The parsed schedule. `days` holds one entry per day; surfaces read
// its lines through text(), not the raw map.
class Schedule(
    val place: String,
    val hijri: String,
    val days: List<Day>,
    // Locale lines with {key} slots.
    private val text: Map<String, String>,
    val windowMinutes: Int,
    val notice: Boolean,
    // IANA zone the schedule's moments resolve in; empty when unknown.
    val zone: String = "",
    val nowMinutes: Int = 20,
    val placeZone: String = "",
) {
    /**
     * Each {k} slot is replaced in argument order, so a value that itself contains a later {slot}
     * gets filled too. Slots with no matching argument stay as written.
     */
    fun text(
        key: String,
        vararg args: Pair<String, String>,
    ): String {
        // A missing key returns the key itself, never null.
        var s = text[key] ?: key
        for ((k, v) in args) s = s.replace("{$k}", v)
        return s
    }

    /**
     * Lets callers tell a real line from the key that text() echoes back.
     */
    fun has(key: String): Boolean = text.containsKey(key)

    fun textOr(
        key: String,
        fallback: String,
    ): String = text[key] ?: fallback

    // The prayer's own text when the schedule shares the device zone;
    // otherwise its instant formatted on the device.
    fun timeText(
        ctx: Context,
        p: PrayerTime,
    ): String =
        if (zone.isEmpty() || zone == java.util.TimeZone.getDefault().id) {
            p.text
        } else {
            android.text.format.DateFormat
                .getTimeFormat(ctx)
                .format(java.util.Date(p.at))
        }

    // The hijri date for a day at the given instant: the next hijri date
    // once its start has passed, else the day's own, else the schedule's.
    fun hijriOn(
        day: Day?,
        now: Long,
    ): String =
        when {
            day == null || day.hijri.isEmpty() -> hijri
            // A hijriNext without "at" parses as 0, so it shows for any non-negative instant.
            day.hijriNext.isNotEmpty() && now >= day.hijriNextAt -> day.hijriNext
            else -> day.hijri
        }

    // Duration text from the minutes / hoursMinutes lines — minutes are
    // rounded UP so a countdown never shows 0m while its event is still ahead.
    fun duration(ms: Long): String {
        // Rounds up and clamps at zero. 61_000 ms gives 2 → "2m", 1 ms gives "1m", and negative ms
        // gives "0m". 3_660_001 ms gives 62 minutes, so h=1 and mm="02".
        val minutes = maxOf(0L, kotlin.math.ceil(ms / 60_000.0).toLong())
        return if (minutes < 60) {
            text("minutes", "m" to minutes.toString())
        } else {
            text(
                "hoursMinutes",
                "h" to (minutes / 60).toString(),
                "mm" to "%02d".format(minutes % 60),
            )
        }
    }

    companion object {
        /**
         * Any malformed JSON or missing required field (days, prayers, id, name, at, text, date,
         * sunrise) returns null for the whole schedule, never a partial one.
         */
        fun parse(json: String): Schedule? {
            return try {
                val root = JSONObject(json)
                val days = ArrayList<Day>()
                val daysJson = root.getJSONArray("days")
                for (i in 0 until daysJson.length()) {
                    val d = daysJson.getJSONObject(i)
                    val prayersJson = d.getJSONArray("prayers")
                    val prayers =
                        ArrayList<PrayerTime>().apply {
                            for (j in 0 until prayersJson.length()) {
                                val pr = prayersJson.getJSONObject(j)
                                add(
                                    PrayerTime(
                                        pr.getString("id"),
                                        pr.getString("name"),
                                        pr.getLong("at"),
                                        pr.getString("text"),
                                    ),
                                )
                            }
                        }
                    // Optional. When absent, the day gets at 0 and empty text, so hijriOn keeps
                    // the day's own date.
                    val next = d.optJSONObject("hijriNext")
                    days.add(
                        Day(
                            d.getString("date"),
                            d.getLong("sunrise"),
                            prayers,
                            d.optString("hijri", ""),
                            next?.optLong("at", 0) ?: 0L,
                            next?.optString("text", "") ?: "",
                            d.optBoolean("fast", false),
                        ),
                    )
                }
                val text = HashMap<String, String>()
                root.optJSONObject("text")?.let { textJson ->
                    val keys = textJson.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        text[k] = textJson.getString(k)
                    }
                }
                // Defaults when absent: windowMinutes 30, notice true, nowMinutes 20, and empty
                // place, hijri and zones.
                Schedule(
                    root.optString("place", ""),
                    root.optString("hijri", ""),
                    days,
                    text,
                    root.optInt("windowMinutes", 30),
                    root.optBoolean("notice", true),
                    root.optString("zone", ""),
                    root.optInt("nowMinutes", 20),
                    root.optString("placeZone", ""),
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
