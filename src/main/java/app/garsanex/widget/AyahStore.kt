package app.garsanex.widget

import android.content.Context

/**
 * Keeps the last ayah payload (JSON) for the widget to read back.
 */
object AyahStore {
    private const val PREFS = "garsanex.widget"
    private const val KEY_AYAH = "ayah"

    fun save(ctx: Context, json: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_AYAH, json).apply()
    }

    /**
     * Null when nothing has been saved yet; the stored JSON is parsed again on every read.
     */
    fun ayah(ctx: Context): Ayah? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_AYAH, null)?.let { Ayah.parse(it) }
}
