package app.garsanex.widget

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import org.json.JSONObject

/**
 * One reading: a question, then a verse. [from]/[until] bound it and
 * [verseAt] is when the verse replaces the question, all millis since
 * the epoch.
 */
class Thought(
    val from: Long,
    val verseAt: Long,
    val until: Long,
    val question: String,
    val whenText: String,
    val verseKey: String,
    val reference: String,
    val arabic: List<String>,
    val marks: List<String>,
    val translation: String,
    /** Optional script form of the verse. */
    val script: ScriptText? = null,
) {
    /**
     * The verse shows from verseAt itself onward.
     */
    fun isQuestion(now: Long): Boolean = now < verseAt

    /** The script words of [s] coloured [gold], each non-empty word
     *  followed by its mark. */
    fun scriptText(s: ScriptText, gold: Int): CharSequence {
        val b = SpannableStringBuilder()
        // The cluster counts every word, empty ones included, so marks stay aligned with word
        // positions. For ["a", "", "b"], marks 0 and 2 are appended.
        var cluster = 0
        for (word in s.arabic) {
            if (word.isNotEmpty()) {
                // The space goes only between emitted words, so empty words leave no doubled
                // spaces.
                if (b.isNotEmpty()) b.append(' ')
                val start = b.length
                b.append(word)
                // EXCLUSIVE_EXCLUSIVE keeps text appended later, such as the mark or the next
                // space, from taking the gold span.
                b.setSpan(ForegroundColorSpan(gold), start, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                s.appendMark(b, cluster, gold)
            }
            cluster++
        }
        return b
    }

    /** The Arabic words coloured [gold], each followed by its mark (if
     *  any) coloured [quiet]. */
    fun arabicText(gold: Int, quiet: Int): CharSequence {
        val b = SpannableStringBuilder()
        arabic.forEachIndexed { i, word ->
            if (i > 0) b.append(' ')
            val start = b.length
            b.append(word)
            b.setSpan(ForegroundColorSpan(gold), start, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The marks list may be shorter than the words. A missing mark counts as none.
            val mark = marks.getOrElse(i) { "" }
            if (mark.isNotEmpty()) {
                b.append(' ')
                val markStart = b.length
                b.append(mark)
                b.setSpan(ForegroundColorSpan(quiet), markStart, b.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return b
    }

    companion object {
        /** One reading from the saved entry; null on a malformed one. */
        fun parse(o: JSONObject): Thought? = try {
            // verse, verse.arabic, verse.key, from, verseAt, until and question are required. Any
            // exception, including one from ScriptText.parse, drops the whole reading to null.
            val v = o.getJSONObject("verse")
            val arabic = ArrayList<String>()
            val ar = v.getJSONArray("arabic")
            for (i in 0 until ar.length()) arabic.add(ar.getString(i))
            val marks = ArrayList<String>()
            v.optJSONArray("marks")?.let { m ->
                for (i in 0 until m.length()) marks.add(m.getString(i))
            }
            Thought(
                from = o.getLong("from"), verseAt = o.getLong("verseAt"),
                until = o.getLong("until"), question = o.getString("question"),
                whenText = o.optString("when", ""), verseKey = v.getString("key"),
                reference = v.optString("reference", ""),
                translation = v.optString("translation", ""), arabic = arabic, marks = marks,
                script = ScriptText.parse(v),
            )
        } catch (e: Exception) { null }
    }
}
