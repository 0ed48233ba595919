package app.garsanex.widget

/** One cached iftar entry: its instants plus the texts shown before and
 * after iftar. */
data class IftarEntry(
    val id: String,
    val from: Long,
    val at: Long,
    val until: Long,
    val title: String,
    val body: String,
    val doneTitle: String,
    val doneBody: String,
    val reference: String,
)
