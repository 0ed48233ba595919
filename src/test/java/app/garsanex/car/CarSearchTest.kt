/*
 * Runs CarSearch.find over four entries built from names alone, checking number lookups, empty
 * queries, folding and the ranking of whole matches, prefixes and inside matches.
 */
package app.garsanex.car

import org.junit.Assert.assertEquals
import org.junit.Test

class CarSearchTest {
    private val index = listOf(
        CarSearch.entry("Al-Fātiḥah", "The Opening", "الفاتحة"),
        CarSearch.entry("An-Nasr", "Divine Support", "النصر"),
        CarSearch.entry("Saba", "Sheba, a dynasty", "سبأ"),
        CarSearch.entry("An-Nas", "Mankind", "الناس"),
    )

    private fun finds(found: List<Int>, vararg queries: String) {
        for (q in queries) assertEquals(q, found, CarSearch.find(q, index))
    }

    @Test fun aNumberNamesOnlyItsSurahAndAnEmptyQueryFindsNothing() {
        finds(listOf(3), "3", " 3 ")
        finds(emptyList(), "0", "5", "", "  ", "al-", "?!")
    }

    @Test fun foldsCaseAccentsMarksPunctuationAndTheLeadingArticle() {
        finds(listOf(1), "FATIHAH", "fatihah", "Al Fatiha!", "the opening", "الفَاتِحَة")
    }

    @Test fun ranksWholeThenPrefixThenInside() {
        // Both queries fold to "nas". An-Nas matches whole, An-Nasr starts with it, and Saba's
        // meaning folds to "shebaadynasty", which contains it.
        finds(listOf(4, 2, 3), "an-nas", "NAS")
    }
}
