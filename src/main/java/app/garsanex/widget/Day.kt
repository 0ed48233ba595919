package app.garsanex.widget

/** One day of the schedule: its sunrise and prayers plus the Hijri date
 * labels. [hijriNext] is the label to show from [hijriNextAt] on; empty
 * means unknown. */
data class Day(
    val date: String, // YYYY-MM-DD at the place
    val sunrise: Long,
    val prayers: List<PrayerTime>,
    val hijri: String = "",
    val hijriNextAt: Long = 0L,
    val hijriNext: String = "",
    val fast: Boolean = false,
)
