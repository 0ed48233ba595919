package app.garsanex.widget

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Model {
    /** `null` when [id] is empty or does not name a real zone — [TimeZone.getTimeZone]
     * silently returns GMT for an unknown id, which would draw every prayer in the
     * wrong frame. Callers fall back to the device zone instead. */
    fun placeTimeZone(id: String): TimeZone? =
        id.takeIf { it.isNotEmpty() }?.let(TimeZone::getTimeZone)?.takeIf { it.id != "GMT" || id == "GMT" }

    /** Resolve the render state for [now]: which prayer is next, which is current,
     *  which day of the window we're in, and how far away the next one is. */
    fun at(s: Schedule, now: Long): Moment {
        // Prayers from all days are merged and sorted, so next and current cross midnight.
        val all = s.days.flatMap { it.prayers.map { p -> p to it } }.sortedBy { it.first.at }
        val next = all.firstOrNull { it.first.at > now }?.first
        val current = all.lastOrNull { it.first.at <= now }?.first
        // Fajr is current from its adhan until sunrise; after that no prayer is current.
        val currentFade = when {
            // Uses the sunrise of the day the current Fajr belongs to.
            current != null
                && current.id == "fajr"
                && all.lastOrNull { it.first.at <= now }?.let { it.second.sunrise <= now } == true -> null
            else -> current
        }

        // With no usable place zone, the date falls back to the device zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { placeTimeZone(s.placeZone)?.let { timeZone = it } }
        val today = sdf.format(Date(now))
        // Prefer today's date, then the first day with a future prayer, then the last day.
        val dayState = s.days.firstOrNull { it.date == today } ?: s.days.firstOrNull { d -> d.prayers.any { it.at > now } } ?: s.days.lastOrNull()

        val countdown = if (next != null) next.at - now else 0L

        // windowMinutes 30 allows countdowns up to 1,800,000 ms.
        val showCountdown = next != null && countdown in 0..(s.windowMinutes * 60_000L)
        return Moment(currentFade, next, dayState, countdown, showCountdown)
    }
}
