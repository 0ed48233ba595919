package app.garsanex.car

import java.text.Normalizer
import java.util.Locale

/**
 * Finds surahs for a spoken or typed query, over the find entries the
 * library carries (or builds from a surah's name).
 */
object CarSearch {
    class Name(val plain: String, val bare: String, val key: String, val full: String)
    class Entry(val names: List<Name>, val meaning: String, val arabic: String)

    // A leading article: "al-", "an-", "ash-" and the like, "the ", or the Arabic "ال".
    private val ARTICLE = Regex("^(?:al|a[dnrstz]|a[dst]h|the)[-\\s]+|^ال", RegexOption.IGNORE_CASE)
    private val MARKS = Regex("\\p{M}+")
    // Punctuation, spaces and modifier letters such as ʿ.
    private val NOT_LETTERS = Regex("[^\\p{L}\\p{N}]+|\\p{Lm}+")

    private fun unmark(s: String) = MARKS.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "")

    /** The key form: no case, accents or marks, article or punctuation. */
    private fun fold(s: String) =
        NOT_LETTERS.replace(ARTICLE.replace(unmark(s).lowercase(Locale.ROOT).trim(), ""), "")

    /** The entry for a surah whose library has no usable find object. */
    fun entry(name: String, meta: String, arabic: String): Entry {
        val plain = unmark(name)
        return Entry(listOf(Name(plain, ARTICLE.replace(plain, ""), fold(name), name)), meta, arabic)
    }

    /**
     * Surah numbers (index position + 1) the query matches, best first: whole
     * matches, then prefixes, then matches inside. A number names its surah.
     */
    fun find(query: String, index: List<Entry>): List<Int> {
        query.trim().toIntOrNull()?.let { return if (it in 1..index.size) listOf(it) else emptyList() }
        val q = fold(query)
        if (q.isEmpty()) return emptyList()
        val ranked = ArrayList<Pair<Int, Int>>()
        index.forEachIndexed { i, e ->
            val forms = e.names.flatMap { listOf(it.plain, it.bare, it.key, it.full) } + e.meaning + e.arabic
            val rank = forms.map(::fold).filter { it.isNotEmpty() }.minOfOrNull {
                when {
                    it == q -> 0
                    it.startsWith(q) -> 1
                    it.contains(q) -> 2
                    else -> 3
                }
            } ?: 3
            if (rank < 3) ranked.add(rank to i + 1)
        }
        // sortedBy is stable, so surahs of one rank stay in order.
        return ranked.sortedBy { it.first }.map { it.second }
    }
}
