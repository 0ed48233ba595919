package app.garsanex.widget

import android.content.Context
import android.content.SharedPreferences

// Shared cache for the schedule and the last notice key.
object Store {
    private const val PREFS = "garsanex.widget"
    private const val KEY_SCHEDULE = "schedule"
    private const val KEY_NOTICE_FOR = "noticeFor"

    fun save(
        ctx: Context,
        json: String,
    ) {
        // apply() writes asynchronously, but later reads in this process already see the new
        // value.
        prefs(ctx).edit().putString(KEY_SCHEDULE, json).apply()
    }

    /**
     * Stored JSON that no longer parses reads as null, the same as nothing saved.
     */
    fun schedule(ctx: Context): Schedule? = prefs(ctx).getString(KEY_SCHEDULE, null)?.let { Schedule.parse(it) }

    // The key the notice last fired for; empty when none.
    fun noticeFor(ctx: Context): String = prefs(ctx).getString(KEY_NOTICE_FOR, "") ?: ""

    fun setNoticeFor(
        ctx: Context,
        key: String,
    ) = prefs(ctx).edit().putString(KEY_NOTICE_FOR, key).apply()

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
