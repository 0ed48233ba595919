package app.garsanex.car

import org.json.JSONArray
import org.json.JSONObject

/**
 * The car's playlists as pure data: parsing, picking the current window,
 * and turning parts into playable clips.
 */
object CarPlaylists {
  class Part(val surah: Int, val from: Int, val to: Int)
  /** [voice] defaults to "recitation" when the row does not name one. */
  class Row(val id: String, val kind: String, val title: String, val subtitle: String, val art: String, val arabic: String, val tone: String, val parts: List<Part>, val voice: String)
  class Window(val from: Long, val until: Long, val playlist: String)
  class Listen(val forNow: List<Window>, val own: List<Row>, val ready: List<Row>) {
    /** Looks up a row by id, own rows first, then ready rows. */
    fun row(id: String): Row? = own.find { it.id == id } ?: ready.find { it.id == id }
  }

  fun parse(body: JSONObject?): Listen? {
    if (body == null) return null
    // Any exception drops the whole body, so the result is null rather than partly parsed.
    return try {
      val windows = mutableListOf<Window>()
      val arr = body.optJSONArray("forNow")
      if (arr != null) for (i in 0 until arr.length()) {
        val w = arr.optJSONObject(i) ?: continue
        val id = w.optString("playlist")
        // A window without a playlist id is skipped.
        if (id.isNotEmpty()) windows.add(Window(w.optLong("from"), w.optLong("until"), id))
      }
      Listen(windows, rows(body.optJSONArray("own")), rows(body.optJSONArray("ready")))
    } catch (e: Exception) { null }
  }

  private fun rows(arr: JSONArray?): List<Row> {
    if (arr == null) return emptyList()
    val out = mutableListOf<Row>()
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      val id = o.optString("id").takeIf { it.isNotEmpty() } ?: continue
      val parts = mutableListOf<Part>()
      o.optJSONArray("parts")?.let { ps ->
        for (j in 0 until ps.length()) {
          val p = ps.optJSONObject(j) ?: continue
          val s = p.optInt("surah"); val f = p.optInt("from"); val t = p.optInt("to")
          // optInt gives 0 for a missing field, so a part without surah or from always fails here.
          // Example: surah 2, from 5, to 3 is dropped.
          if (s in 1..114 && f >= 1 && t >= f) parts.add(Part(s, f, t))
        }
      }
      // A row with no valid part is left out.
      if (parts.isEmpty()) continue
      out.add(Row(
        id,
        o.optString("kind", "ready"),
        o.optString("title", id),
        o.optString("subtitle"),
        o.optString("art"),
        o.optString("arabic"),
        o.optString("tone"),
        parts,
        o.optString("voice", "recitation"),
      ))
    }
    return out
  }

  fun windowAt(listen: Listen, at: Long): Window? {
    // Windows are half-open, [from, until). When windows overlap, the first listed wins.
    for (w in listen.forNow) if (at >= w.from && at < w.until) return w
    return null
  }

  class Ordered(val forNow: Row?, val own: List<Row>, val ready: List<Row>)
  fun ordered(listen: Listen, at: Long): Ordered {
    val w = windowAt(listen, at)
    /**
     * Only ready rows can be named by a window. The named row is removed from ready so it is not
     * listed twice.
     */
    val named = if (w != null) listen.ready.find { it.id == w.playlist } else null
    return Ordered(named, listen.own, if (named != null) listen.ready.filter { it.id != named.id } else listen.ready)
  }

  /** End marker for a clip that plays to the end of its file. */
  const val END_OF_FILE = Long.MIN_VALUE

  /** A stretch of one audio file: a whole part (ayah 0), or for "rt" a single
    * ayah in one pack. first/last are the part's ayahs; endMs is END_OF_FILE
    * when the clip runs to the file's end. */
  class Clip(val part: Int, val surah: Int, val first: Int, val last: Int, val ayah: Int, val pack: String, val startMs: Long, val endMs: Long)
  fun clips(parts: List<Part>, voice: String, ayahs: (surah: Int) -> Int, cues: (pack: String, surah: Int) -> List<LongArray>, has: (pack: String, surah: Int) -> Boolean): List<Clip> {
    val out = mutableListOf<Clip>()
    parts.forEachIndexed { i, p ->
      val ayahCount = ayahs(p.surah)
      // A count of 0 means unknown, so the part is not checked. A part running past the surah's
      // last ayah is skipped.
      if (ayahCount > 0 && p.to > ayahCount) return@forEachIndexed
      // Alternate recitation and translation ayah by ayah when both cue sets cover the part
      if (voice == "rt") {
        val r = cues("r", p.surah); val t = cues("t", p.surah)
        // Each cue is [startMs, endMs], and ayah a is at index a-1. Example: part 2..3 yields
        // clips r2, t2, r3, t3.
        if (has("r", p.surah) && has("t", p.surah) && r.size >= p.to && t.size >= p.to)
          for (a in p.from..p.to) for ((pack, c) in listOf("r" to r, "t" to t)) {
            val s = c[a - 1][0]; val e = c[a - 1][1]
            // Zero-length or inverted ayah spans are skipped.
            if (e > s) out.add(Clip(i, p.surah, p.from, p.to, a, pack, s, e))
          }
        else addPartClip(out, i, p, "r", ayahCount, cues, has)
      } else addPartClip(out, i, p, if (voice == "t") "t" else "r", ayahCount, cues, has)
    }
    return out
  }
  private fun addPartClip(out: MutableList<Clip>, i: Int, p: Part, pack: String, ayahCount: Int, cues: (String, Int) -> List<LongArray>, has: (String, Int) -> Boolean) {
    if (!has(pack, p.surah)) return
    val c = cues(pack, p.surah)
    val wholeEnd = ayahCount > 0 && p.to == ayahCount
    // Without cues for the whole part, only a complete surah can still play, as the whole file
    if (c.size < p.to) {
      if (p.from == 1 && wholeEnd) out.add(Clip(i, p.surah, p.from, p.to, 0, pack, 0, END_OF_FILE))
      return
    }
    // A part starting at ayah 1 starts at 0, keeping any audio before the first cue.
    val from = if (p.from == 1) 0L else c[p.from - 1][0]
    val until = if (wholeEnd) END_OF_FILE else c[p.to - 1][1]
    if (until != END_OF_FILE && until <= from) return
    out.add(Clip(i, p.surah, p.from, p.to, 0, pack, from, until))
  }

  /** The ayah playing [positionMs] into [clip], kept within the clip's ayahs; 0 when unknown. */
  fun ayahIn(clip: Clip, positionMs: Long, cues: List<LongArray>): Int {
    if (clip.ayah > 0) return clip.ayah
    if (cues.isEmpty()) return 0
    // The position is relative to the clip, while cue times are absolute in the file.
    val p = clip.startMs + positionMs
    if (p < cues[0][0]) return if (clip.first > 1) clip.first else 0
    // Example: cues [[0,5000],[5000,9000]] with p at 6000 gives index 1, which is ayah 2. Past
    // every cue, the result is cues.size.
    val i = cues.indexOfFirst { p < it[1] }.let { if (it < 0) cues.size else it + 1 }
    return i.coerceIn(clip.first, clip.last)
  }

  /** Index of the first clip of the next part (step > 0) or of the previous
    * part (otherwise); -1 when there is no such part. */
  fun partStep(clips: List<Clip>, index: Int, step: Int): Int {
    val part = clips.getOrNull(index)?.part ?: return -1
    if (step > 0) { var j = index + 1; while (j < clips.size) { if (clips[j].part != part) return j; j++ } }
    else { var j = index - 1; while (j >= 0 && clips[j].part == part) j--; if (j < 0) return -1
           // Walk back to the first clip of the previous part. Example: parts [0,0,1,1] at index 3
           // give index 0.
           val p = clips[j].part; while (j > 0 && clips[j - 1].part == p) j--; return j }
    return -1
  }
}
