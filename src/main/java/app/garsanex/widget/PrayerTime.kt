package app.garsanex.widget

/** One prayer of the day: its id, display name, time and formatted time. */
data class PrayerTime(val id: String, val name: String, val at: Long, val text: String)
