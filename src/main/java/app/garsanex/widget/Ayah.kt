package app.garsanex.widget

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import org.json.JSONObject

/**
 * The ayah the home-screen widget shows and plays, parsed from its JSON form.
 */
class Ayah(
    val key: String,
    val reference: String,
    val arabic: List<String>,   // segments, one per displayed row
    val marks: List<String>,    // mark per row; blank when absent
    val translation: String,
    val eyebrow: String,
    val playLabel: String,
    val stopLabel: String,
    val audioFile: String?,
    val cues: List<LongArray>,            // ayah spans: [startMs, endMs] per ayah
    val words: List<List<LongArray>>,     // per ayah: word entries [startMs, wordIndex]
    val thoughts: List<Thought> = emptyList(),   // the thoughts, in order
    val questionHeading: String = "",     // label shown over every thought
    val verseHeading: String = "",        // label for the quoted verse
    val nights: List<Night> = emptyList(),   // empty when the JSON carries none
    val script: ScriptText? = null        // the script carried on the ayah itself
) {
    val canPlay: Boolean get() = audioFile != null && cues.isNotEmpty()

    /** The thought on screen at [now], or null before — and between — thoughts. */
    fun thoughtAt(now: Long): Thought? =
        thoughts.firstOrNull { now >= it.from && now < it.until }

    /** The night on screen at [now], or null between nights. */
    fun nightAt(now: Long): Night? = nights.firstOrNull { now >= it.from && now < it.until }

    /** Arabic with each word coloured; [litAyah]/[litWord] is highlighted in cream. */
    fun arabicText(
        litAyah: Int, litWord: Int, gold: Int, cream: Int, quiet: Int
    ): CharSequence {
        val sb = SpannableStringBuilder()
        arabic.forEachIndexed { ai, segment ->
            if (ai > 0) sb.append(' ')
            val words = segment.split(' ').filter { it.isNotEmpty() }
            words.forEachIndexed { wi, w ->
                if (wi > 0) sb.append(' ')
                val start = sb.length
                sb.append(w)
                val color = if (litAyah == ai && litWord == wi + 1) cream else gold
                sb.setSpan(ForegroundColorSpan(color), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // The row's mark, in the quiet colour.
            val mark = marks.getOrNull(ai).orEmpty()
            if (mark.isNotEmpty()) {
                sb.append(' ')
                val start = sb.length
                sb.append(mark)
                sb.setSpan(ForegroundColorSpan(quiet), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return sb
    }

    /** The given script, spanned the way arabicText does — words gold, the lit word
     *  cream; each row's mark is appended by the script itself. */
    fun scriptText(
        s: ScriptText, litAyah: Int, litWord: Int, gold: Int, cream: Int
    ): CharSequence {
        val sb = SpannableStringBuilder()
        s.arabic.forEachIndexed { ai, segment ->
            val words = s.tokens.getOrNull(ai) ?: segment.split(' ')
            var wi = 0
            words.forEach { w ->
                wi++
                if (w.isEmpty()) return@forEach
                if (sb.isNotEmpty()) sb.append(' ')
                val start = sb.length
                sb.append(w)
                val lit = s.tokens.getOrNull(ai) != null && litAyah == ai && litWord == wi
                sb.setSpan(
                    ForegroundColorSpan(if (lit) cream else gold), start, sb.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            s.appendMark(sb, ai, gold)
        }
        return sb
    }

    /** Which ayah and word are sounding at playback time [ms]. */
    fun wordAt(ms: Long): Pair<Int, Int> {
        val t = ms + SYNC_BIAS
        var a = 0
        for (i in cues.indices) if (cues[i][0] <= t) a = i
        var w = 0
        for (s in words.getOrElse(a) { emptyList() }) {
            if (s[0] > t) break
            w = s[1].toInt()
        }
        return a to w
    }

    companion object {
        // Offset added to the playback position before looking up the lit word.
        private const val SYNC_BIAS = 250L

        fun parse(json: String): Ayah? = try {
            val o = JSONObject(json)
            val segs = ArrayList<String>()
            val marks = ArrayList<String>()
            val a = o.getJSONArray("arabic")
            for (i in 0 until a.length()) segs.add(a.getString(i))
            // Optional marks, one per arabic row.
            val ma = o.optJSONArray("marks")
            if (ma != null) for (i in 0 until ma.length()) marks.add(ma.getString(i))

            val cues = ArrayList<LongArray>()
            val words = ArrayList<List<LongArray>>()
            var file: String? = null
            o.optJSONObject("audio")?.let { au ->
                file = au.optString("file", "").ifEmpty { null }
                au.optJSONArray("cues")?.let { c ->
                    for (i in 0 until c.length()) {
                        val p = c.getJSONArray(i)
                        cues.add(longArrayOf(p.getLong(0), p.getLong(1)))
                    }
                }
                au.optJSONArray("words")?.let { w ->
                    for (i in 0 until w.length()) {
                        val spans = ArrayList<LongArray>()
                        w.optJSONArray(i)?.let { row ->
                            for (j in 0 until row.length()) {
                                val p = row.getJSONArray(j)
                                spans.add(longArrayOf(p.getLong(0), p.getLong(1)))
                            }
                        }
                        words.add(spans)
                    }
                }
            }
            val thoughts = ArrayList<Thought>()
            o.optJSONArray("thoughts")?.let { t ->
                for (i in 0 until t.length()) {
                    thoughts.add(Thought.parse(t.getJSONObject(i)) ?: continue)
                }
            }
            // Optional headings for the thoughts.
            val labels = o.optJSONObject("thoughtText")
            val nights = ArrayList<Night>()
            o.optJSONArray("nights")?.let { n ->
                for (i in 0 until n.length()) {
                    nights.add(Night.parse(n.getJSONObject(i)) ?: continue)
                }
            }
            Ayah(
                key = o.optString("key", ""),
                reference = o.optString("reference", ""),
                arabic = segs, marks = marks,
                translation = o.optString("translation", ""),
                eyebrow = o.optString("eyebrow", ""),
                playLabel = o.optString("playLabel", ""),
                stopLabel = o.optString("stopLabel", ""),
                audioFile = file, cues = cues, words = words,
                thoughts = thoughts,
                questionHeading = labels?.optString("question", "") ?: "",
                verseHeading = labels?.optString("verse", "") ?: "",
                nights = nights,
                script = ScriptText.parse(o)
            )
        } catch (e: Exception) {
            null
        }
    }
}
