package app.garsanex.widget

/** One tasbih window as the app computed it: its key and prayer, the
 *  heading drawn while it runs, when it opens and closes, and the text
 *  shown once it has closed. */
data class TasbihWindow(
    val key: String, val prayer: String, val heading: String,
    val from: Long, val until: Long, val next: String = "",
)
