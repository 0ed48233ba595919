/*
 * Reads the library JSON the phone writes under filesDir/car and turns it into a Library of audio
 * packs, surahs, saved places, adhan events and text phrases. load is the entry point: it parses
 * the file and caches the result, reusing it while the file's modification time plus length stays
 * the same. parse builds each part, and parsePack also reads a separate cue file whose [startMs,
 * endMs] pairs drive ayahAt, startOf and endOf. markDownloaded flips the received flag on the
 * cached library's SurahFile, which onPhone then reads.
 */
package app.garsanex.car

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * The library the phone exported for the car.
 * Read synchronously from the file under filesDir/car; everything below is
 * built once and is safe to keep for the session.
 */
class Library private constructor(
    val recitation: Pack,
    val translation: Pack?,
    val surahs: List<Surah>,
    val resume: Place?,
    val bookmarks: List<Place>,
    val continueNext: Boolean,
    val voiceSetting: String,
    val downloads: String,
    val adhanInCar: Boolean,
    val adhans: List<Adhan>,
    val listen: CarPlaylists.Listen?,
    private val text: Map<String, String>
) {
    /**
     * files and cues are both keyed by surah number. In each cue list, index i holds the [startMs,
     * endMs] pair of ayah i + 1.
     */
    class Pack(
        val id: String,
        val voice: String,
        val dir: Uri,
        private val files: Map<Int, SurahFile>,
        private val cues: Map<Int, List<LongArray>>
    ) {
        fun file(n: Int): SurahFile? = files[n]
        /**
         * Appends the entry's file name to dir, and gives null when the pack has no entry for the
         * surah.
         */
        fun fileUri(n: Int): Uri? = files[n]?.let { Uri.withAppendedPath(dir, it.name) }
        /** The mirrored file of a surah, or null when the pack has no entry
         *  for it or its dir has no path. */
        fun localFile(n: Int): java.io.File? {
            val entry = files[n] ?: return null
            val path = dir.path ?: return null
            return java.io.File(java.io.File(path), entry.name)
        }
        /** True when the surah is on the phone. With a local file, it must exist
         *  and match the manifest's byte count, unless the surah is marked
         *  received or has no byte count; without one the flag decides. */
        fun onPhone(n: Int): Boolean {
            val entry = files[n] ?: return false
            val local = localFile(n) ?: return entry.has
            if (!local.exists()) return false
            // For example, with has false, bytes 1000 and a local length of 1000, this returns
            // true. With bytes 0, any existing file counts.
            return entry.has || entry.bytes <= 0 || local.length() == entry.bytes
        }
        fun cues(n: Int): List<LongArray> = cues[n] ?: emptyList()
        /** The ayah playing at this position, 1-based (0 = before the first cue). */
        fun ayahAt(n: Int, positionMs: Long): Int {
            val list = cues(n)
            if (list.isEmpty() || positionMs < list[0][0]) return 0
            // Returns the first ayah whose end is after the position. With cues
            // [[0,5000],[5000,9000]], 6000 fails ayah 1 and returns 2. A position in a gap between
            // cues maps to the next ayah.
            for (i in list.indices) if (positionMs < list[i][1]) return i + 1
            return list.size // past the end: the last ayah
        }
        /**
         * startOf and endOf return 0 for an ayah outside 1..cue count, or for a surah with no
         * cues.
         */
        fun startOf(n: Int, a: Int) = cues(n).getOrNull(a - 1)?.get(0) ?: 0L
        fun endOf(n: Int, a: Int) = cues(n).getOrNull(a - 1)?.get(1) ?: 0L
    }

    class SurahFile(
        val name: String,
        val url: String,
        val bytes: Long,
        val size: String,
        val sha256: String,
        has: Boolean
    ) {
        /**
         * Volatile so that a flip made by markDownloaded on one thread is seen by readers on other
         * threads without taking the lock.
         */
        @Volatile var has: Boolean = has
    }

    class Surah(
        val n: Int,
        val name: String,
        val arabic: String,
        val ayahs: Int,
        val meta: String,
        val find: CarSearch.Entry
    )

    /**
     * at comes from optLong, so it is 0 when the JSON omits it.
     */
    class Place(val surah: Int, val ayah: Int, val at: Long)
    class Adhan(val key: String, val at: Long, val kind: String, val title: String, val time: String)

    /** Surah find entries for search, built on first use. */
    val searchIndex: List<CarSearch.Entry> by lazy { surahs.map { it.find } }

    /**
     * Looks up by list position n - 1, not by each Surah's n field. It gives the right surah only
     * when the JSON lists surahs in order starting at 1.
     */
    fun surah(n: Int): Surah? = surahs.getOrNull(n - 1)
    /**
     * Every voice other than VOICE_TRANSLATION, including VOICE_BOTH, selects the recitation pack.
     */
    fun pack(voice: String): Pack? = if (voice == VOICE_TRANSLATION) translation else recitation

    /**
     * A missing key yields the key itself, and each {name} placeholder is replaced in turn. With
     * "Surah {n}" and the pair "n" to "3", the result is "Surah 3".
     */
    fun phrase(key: String, vararg args: Pair<String, String>): String {
        var t = text[key] ?: key
        for ((k, v) in args) t = t.replace("{$k}", v)
        return t
    }

    /**
     * Unlike phrase, this returns null for both a missing key and an empty string.
     */
    fun text(key: String): String? = text[key]?.takeIf { it.isNotEmpty() }

    companion object {
        const val VOICE_RECITATION = "r"
        const val VOICE_TRANSLATION = "t"
        const val VOICE_BOTH = "rt"

        private const val DIR = "car"
        private const val FILE = "library.json"

        fun file(ctx: Context): java.io.File = java.io.File(java.io.File(ctx.filesDir, DIR), FILE)

        /**
         * cached and cachedStamp are read and written only inside the companion's synchronized
         * methods.
         */
        private var cached: Library? = null
        private var cachedStamp = 0L

        @Synchronized
        fun load(ctx: Context): Library? {
            val f = file(ctx)
            // When the file is missing, load returns the previously loaded library, or null if
            // none was loaded.
            if (!f.exists()) return cached
            // The sum of modification time and length serves as the change marker. An equal stamp
            // returns the cache without reading the file.
            val stamp = f.lastModified() + f.length()
            cached?.let { if (stamp == cachedStamp) return it }
            return try {
                parse(JSONObject(f.readText())).also {
                    cached = it
                    cachedStamp = stamp
                }
            } catch (e: Exception) {
                cached // keep the last good library when the file can't be parsed
            }
        }

        /** Flip the received flag for a just-downloaded surah on the live library. */
        @Synchronized
        fun markDownloaded(packId: String, n: Int) {
            // Only the cached instance is changed, so this does nothing before the first
            // successful load. A later reparse takes has from the file again.
            val lib = cached ?: return
            val pack = when {
                lib.recitation.id == packId -> lib.recitation
                lib.translation?.id == packId -> lib.translation
                else -> return
            }
            // A surah with no entry in the pack is ignored.
            pack?.file(n)?.has = true
        }

        /**
         * The getX calls throw when required fields are missing, such as packs, the recitation
         * pack, surahs or a surah's n and ayahs. load catches that and keeps its previous library.
         */
        private fun parse(o: JSONObject): Library {
            val packs = o.getJSONObject("packs")
            val recitation = parsePack(packs.getJSONObject("recitation"))
                ?: error("no recitation pack")
            val translation = parsePack(packs.optJSONObject("translation"))

            val surahs = ArrayList<Surah>()
            val ss = o.getJSONArray("surahs")
            for (i in 0 until ss.length()) {
                val s = ss.getJSONObject(i)
                val name = s.getString("name")
                val arabic = s.optString("arabic")
                val meta = s.optString("meta")
                // When find is absent or unusable, a search entry is built from the name, meta and
                // Arabic name instead.
                val find = parseFind(s.optJSONObject("find"))
                    ?: CarSearch.entry(name, meta, arabic)
                surahs.add(Surah(
                    s.getInt("n"), name, arabic, s.getInt("ayahs"), meta, find))
            }

            val bookmarks = ArrayList<Place>()
            o.optJSONArray("bookmarks")?.let { a ->
                for (i in 0 until a.length()) {
                    val b = a.getJSONObject(i)
                    bookmarks.add(Place(b.getInt("surah"), b.getInt("ayah"), b.optLong("at")))
                }
            }
            val resume = o.optJSONObject("resume")?.let {
                Place(it.getInt("surah"), it.getInt("ayah"), it.optLong("at"))
            }

            val adhans = ArrayList<Adhan>()
            val adhanObj = o.optJSONObject("adhan")
            adhanObj?.optJSONArray("events")?.let { a ->
                for (i in 0 until a.length()) {
                    val e = a.getJSONObject(i)
                    // kind defaults to "standard". title and time default to empty strings.
                    adhans.add(Adhan(
                        e.getString("key"), e.getLong("at"),
                        e.optString("kind", "standard"), e.optString("title"),
                        e.optString("time")))
                }
            }

            val text = HashMap<String, String>()
            o.optJSONObject("text")?.let { t ->
                for (k in t.keys()) text[k] = t.getString(k)
            }

            // Defaults when absent: continueNext true, voice "recitation", downloads "any" and
            // adhan inCar false. Adhan events are ordered by at, ascending.
            return Library(
                recitation, translation, surahs, resume, bookmarks,
                o.optBoolean("continueNext", true),
                o.optString("voice", "recitation"),
                o.optString("downloads", "any"),
                adhanObj?.optBoolean("inCar", false) ?: false,
                adhans.sortedBy { it.at },
                CarPlaylists.parse(o.optJSONObject("listen")),
                text
            )
        }

        private fun parseFind(f: JSONObject?): CarSearch.Entry? {
            if (f == null) return null
            // Returns null when names is missing, when any element is not an object, or when the
            // list is empty, so the caller falls back to its own entry.
            val arr = f.optJSONArray("names") ?: return null
            val names = ArrayList<CarSearch.Name>(arr.length())
            for (i in 0 until arr.length()) {
                val n = arr.optJSONObject(i) ?: return null
                names.add(CarSearch.Name(
                    n.optString("plain"), n.optString("bare"),
                    n.optString("key"), n.optString("full")))
            }
            if (names.isEmpty()) return null
            return CarSearch.Entry(names, f.optString("meaning"), f.optString("arabic"))
        }

        private fun parsePack(o: JSONObject?): Pack? {
            if (o == null) return null
            val files = HashMap<Int, SurahFile>()
            o.optJSONObject("surahs")?.let { m ->
                for (k in m.keys()) {
                    val f = m.getJSONObject(k)
                    // Keys are surah numbers stored as strings. toInt throws on a non-numeric key,
                    // which fails the whole parse.
                    files[k.toInt()] = SurahFile(
                        f.getString("file"), f.optString("url"),
                        f.optLong("bytes"), f.optString("size"),
                        f.optString("sha256"), f.optBoolean("has")
                    )
                }
            }
            val cues = HashMap<Int, List<LongArray>>()
            // The cues location may be a URI or a plain path; its path part is read.
            val cueStr = o.optString("cues")
            if (cueStr.isNotEmpty()) {
                // Uri.parse on a plain absolute path gives that same path, and the raw string is
                // used when the parsed path is null.
                val path = Uri.parse(cueStr).path ?: cueStr
                val cf = java.io.File(path)
                // When the cue file is missing, the pack has no cues, so ayahAt returns 0 and
                // startOf returns 0 for every surah.
                if (cf.exists()) {
                    val co = JSONObject(cf.readText()).getJSONObject("surahs")
                    for (k in co.keys()) {
                        val entries = co.getJSONArray(k)
                        val list = ArrayList<LongArray>(entries.length())
                        for (i in 0 until entries.length()) {
                            val e = entries.getJSONArray(i)
                            // Only the first two numbers of each cue entry are read, as start and
                            // end in milliseconds.
                            list.add(longArrayOf(e.getLong(0), e.getLong(1)))
                        }
                        cues[k.toInt()] = list
                    }
                }
            }
            return Pack(o.getString("id"), o.optString("voice"),
                Uri.parse(o.getString("dir")), files, cues)
        }
    }
}
