/*
 * Shared helpers for the car tests: a file-backed library with two surahs on the phone and one to
 * download, a bound CarService, media browsers, awaiting GarsanexCar's async calls, a local HTTP
 * server and a paced AudioTrack shadow. library() writes the audio, cues and library JSON into
 * carDir and the library file. carService() must run before browser(), so the bind resolves to
 * that service. Every wait loops the main looper through until().
 */
package app.garsanex.car

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.AudioTrack
import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import app.garsanex.until
import com.facebook.react.ReactHost
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

val app: Application get() = RuntimeEnvironment.getApplication()
val carDir get() = File(app.filesDir, "car")
/**
 * Ayah counts indexed by surah number, with index 0 unused: surah 1 has 3 ayahs, surah 2 has 4 and
 * surah 3 has 2.
 */
private val AYAHS = intArrayOf(0, 3, 4, 2)
private var stamp = 0L

/** [ms] of silent 8 kHz mono 16-bit PCM as a WAV file. */
fun wav(ms: Int): ByteArray {
  // 8000 samples a second at two bytes each is 16 bytes a millisecond: wav(2000) has 32000 data
  // bytes in a 32044-byte file.
  val data = ms * 16
  // The 44-byte header. The RIFF size counts everything after its own 8 bytes (36 + data). Then
  // comes a 16-byte fmt chunk: PCM format 1, one channel, 8000 Hz, 16000 bytes a second, block
  // align 2 and 16 bits.
  return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
    .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(data).array()
}

/** Surahs 1 and 2 on the phone in both packs, surah 3 at [url]; one ayah a second. */
fun library(url: String = "", edit: JSONObject.() -> Unit = {}): File {
  val cues = File(carDir, "cues.json")
  // Surahs 1 and 2 go into both pack folders at one second per ayah, so surah 2's file runs 4000
  // ms; surah 3's file is never written here.
  for (p in listOf("r", "t")) for (n in 1..2) File(carDir, p).apply { mkdirs() }.resolve("$n.wav").writeBytes(wav(AYAHS[n] * 1000))
  // Cues for all three surahs, one [start, end] pair in ms per ayah, so surah 3 gets
  // [[0,1000],[1000,2000]] even though its audio must be fetched.
  cues.writeText(JSONObject().put("surahs", JSONObject((1..3).associate { n ->
    "$n" to (0 until AYAHS[n]).map { listOf(it * 1000, it * 1000 + 1000) } })).toString())
  val three = wav(2000)
  // Surah 3's entry carries the byte size and hex SHA-256 of wav(2000), so any other served body
  // differs in size or hash.
  fun pack(id: String, voice: String) = """{"id":"$id","voice":"$voice","dir":"${Uri.fromFile(File(carDir, id))}",
    "cues":"$cues","surahs":{"1":{"file":"1.wav"},"2":{"file":"2.wav"},
    "3":{"file":"3.wav","url":"$url","bytes":${three.size},"sha256":"${MessageDigest.getInstance("SHA-256").digest(three).joinToString("") { "%02x".format(it) }}"}}}"""
  val o = JSONObject("""{"packs":{"recitation":${pack("r", "Reciter")},"translation":${pack("t", "Translator")}},
    "surahs":[{"n":1,"name":"Al-Fatihah","arabic":"الفاتحة","ayahs":3,"meta":"The Opening"},
      {"n":2,"name":"Al-Baqarah","arabic":"البقرة","ayahs":4,"meta":"The Cow"},
      {"n":3,"name":"Ali 'Imran","arabic":"آل عمران","ayahs":2,"meta":"Family of Imran"}],
    "text":{"onThisPhone":"On this phone","forNow":"For now","readyMade":"Ready-made","ayahOf":"Ayah {ayah} of {count}",
      "downloadFailed":"Could not download","needsWifi":"Waiting for wifi"}}""").apply(edit)
  // Library keeps the last file it read while its time and length stay: each write gets its own time.
  return Library.file(app).apply { writeText(o.toString()); setLastModified(++stamp * 100_000) }
}

/** CarService created and bound as the car's host binds it. */
fun carService(): ServiceController<CarService> {
  val svc = Robolectric.buildService(CarService::class.java).create()
  shadowOf(app).setComponentNameAndServiceForBindService(
    ComponentName(app, CarService::class.java), svc.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
  return svc
}

fun item(id: String) = MediaItem.Builder().setMediaId(id).build()

fun browser(listener: MediaBrowser.Listener = object : MediaBrowser.Listener {}): MediaBrowser {
  val f = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, CarService::class.java))).setListener(listener).buildAsync()
  // buildAsync completes on the main looper, so until() loops it until the future is done; get()
  // then returns at once or throws the connect failure.
  until { f.isDone }
  return f.get()
}

/** GarsanexCar's async [fn] run to its result, as JS awaits it. */
fun ReactHost.car(fn: String, vararg args: Any?): String {
  val p = callAsync("GarsanexCar", fn, *args)
  // Settled covers both outcomes: a rejection is rethrown so the test fails with the module's
  // error, and a resolved value comes back as its string form.
  until { p.settled }
  p.error?.let { throw it }
  return p.value.toString()
}

fun ReactHost.ids(fn: String, arg: String) = JSONArray(car(fn, arg)).let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }

fun MediaBrowser.ids() = List(mediaItemCount) { getMediaItemAt(it).mediaId }

/** Serves [bodies] in turn on 127.0.0.1 (the last one again and again), counting requests in [hits]. */
fun serve(vararg bodies: ByteArray, hits: AtomicInteger = AtomicInteger()): HttpServer =
  HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") {
      // The request count picks the body: request 0 gets the first, and every request past the end
      // gets the last.
      val body = bodies[minOf(hits.getAndIncrement(), bodies.size - 1)]
      it.sendResponseHeaders(200, body.size.toLong())
      it.responseBody.use { o -> o.write(body) }
    }
    start()
  }

val HttpServer.url get() = "http://127.0.0.1:${address.port}/3.wav"

/**
 * eve is the forNow playlist from 0 until 9e15 ms. mine plays both voices over surah 1 ayahs 2–3,
 * then surah 2 ayahs 1–2. dawn and eve are the ready rows.
 */
const val LISTEN = """{"forNow":[{"from":0,"until":9e15,"playlist":"eve"}],
  "own":[{"id":"mine","title":"Mine","voice":"both","parts":[{"surah":1,"from":2,"to":3},{"surah":2,"from":1,"to":2}]}],
  "ready":[{"id":"dawn","title":"Dawn","parts":[{"surah":1,"from":1,"to":3}]},{"id":"eve","title":"Evening","parts":[{"surah":2,"from":1,"to":4}]}]}"""

/** An audio track that plays at its real pace on the test clock, as a device's does; Robolectric's
 *  own counts every byte written as played at once. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack
  private var playedMs = 0L
  private var since = -1L

  private fun now() = SystemClock.uptimeMillis()

  @Implementation override fun play() { super.play(); since = now() }

  /**
   * Pausing adds the time since play() to the played total and stops the clock.
   */
  @Implementation protected fun native_pause() { if (since >= 0) playedMs += now() - since; since = -1 }

  /**
   * Flush restarts the count at zero, and from the current time if the track is still playing.
   */
  @Implementation override fun flush() { super.flush(); playedMs = 0; if (since >= 0) since = now() }

  /**
   * The head is the smaller of the frames written and the frames the elapsed time allows at the
   * track's rate: at 8000 Hz, 1500 ms of play caps it at 12000 frames.
   */
  @Implementation override fun getPlaybackHeadPosition(): Int =
    minOf(super.getPlaybackHeadPosition().toLong(), (playedMs + if (since >= 0) now() - since else 0) * track.sampleRate / 1000).toInt()
}
