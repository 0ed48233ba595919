package app.garsanex.widget

/** Where on the day the prayer clock stands. */
data class Moment(
    val current: PrayerTime?,
    val next: PrayerTime?,
    val today: Day?,
    val msUntilNext: Long,
    val inWindow: Boolean
)
