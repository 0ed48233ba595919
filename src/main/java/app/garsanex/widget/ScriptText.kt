/*
 * Builds script-face Arabic text from a JSON object and adds a line's trailing mark to styled
 * text. parse returns null unless a face resolves for the script name and at least one Arabic line
 * exists, and it also returns null on any JSON error.
 */
package app.garsanex.widget

import org.json.JSONObject

// Arabic lines drawn with a script face. `arabic[0]` is line 1, the rest
// are continuation lines. `marks[i]` is line i's trailing mark;
// `tokens[i][w]` is word w's mark, index-aligned with that line's
// space-split words.
class ScriptText(
    val script: String,
    val arabic: List<String>,
    val marks: List<String>,
    val tokens: List<List<String>>,
) {
    /**
     * Looked up on every read rather than stored.
     */
    val face: Art.Face? get() = Art.scriptFace(script)

    // Appends line i's mark after a non-breaking space, coloured gold.
    fun appendMark(
        out: android.text.SpannableStringBuilder,
        i: Int,
        gold: Int,
    ) {
        // A missing or empty mark leaves out untouched, with no space added.
        val mark = marks.getOrNull(i) ?: ""
        if (mark.isEmpty()) return
        out.append('\u00A0')
        // The start is taken after the non-breaking space, so the gold span covers only the mark.
        val s = out.length
        out.append(mark)
        out.setSpan(
            android.text.style.ForegroundColorSpan(gold),
            s,
            out.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    companion object {
        fun parse(o: JSONObject): ScriptText? {
            return try {
                val script = o.optString("script", "")
                val arabic = o.optJSONArray("scriptArabic")
                if (Art.scriptFace(script) == null || arabic == null || arabic.length() == 0) return null
                val arabicList = ArrayList<String>()
                for (i in 0 until arabic.length()) arabicList.add(arabic.getString(i))
                val markList = ArrayList<String>()
                val marks = o.optJSONArray("scriptMarks")
                // The mark count is not checked against the line count, which is why appendMark
                // reads marks with getOrNull.
                if (marks != null) for (i in 0 until marks.length()) markList.add(marks.getString(i))
                val tokenList = ArrayList<List<String>>()
                val tokens = o.optJSONArray("scriptTokens")
                // With three Arabic lines but two token lines, tokens stays empty, so it holds
                // either nothing or exactly one list per line.
                if (tokens != null && tokens.length() == arabicList.size) {
                    for (i in 0 until tokens.length()) {
                        val line = tokens.getJSONArray(i)
                        val words = ArrayList<String>()
                        for (j in 0 until line.length()) words.add(line.getString(j))
                        tokenList.add(words)
                    }
                }
                ScriptText(script, arabicList, markList, tokenList)
            } catch (_: Exception) {
                null
            }
        }
    }
}
