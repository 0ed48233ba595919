/*
 * Exercises CarService end to end: a bound service from carService(), the app started for its
 * React host, and MediaBrowsers from car() that are released after each test. Each test writes a
 * library first. It then reads browse, search and state through GarsanexCar's async functions, or
 * drives playback through a browser. Teardown destroys the host, then releases the browsers and
 * idles before destroying the service.
 */
package app.garsanex.car

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper.getMainLooper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.SessionError
import app.garsanex.startApp
import app.garsanex.until
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class CarServiceTest {
  /**
   * Properties initialise in declaration order, so the service is bound before startApp() runs and
   * before any browser connects.
   */
  private val svc = carService()
  private val host = startApp()
  private val browsers = mutableListOf<MediaBrowser>()

  private fun car(listener: MediaBrowser.Listener = object : MediaBrowser.Listener {}) = browser(listener).also { browsers += it }
  private fun idle() = shadowOf(getMainLooper()).idle()
  /**
   * Idles first, then joins the chosen fields of the state JSON with spaces, so an expectation
   * reads as one string; opt() on an absent key prints "null".
   */
  private fun state(keys: String = "id title subtitle positionMs queue") =
    idle().let { JSONObject(host.car("state")) }.run { keys.split(" ").joinToString(" ") { opt(it).toString() } }
  private fun MediaBrowser.ready(id: String) {
    setMediaItem(item(id)); prepare()
    // prepare() loads asynchronously, so until() loops the main looper until the player reports
    // READY.
    until { playbackState == Player.STATE_READY }
  }

  @After fun stop() {
    host.destroy()
    browsers.forEach { it.release() }
    idle()
    svc.destroy()
  }

  @Test fun browsesTabsSurahsVoicesFavouritesAndPlaylists() {
    library { put("bookmarks", JSONArray("""[{"surah":2,"ayah":3,"at":5}]""")); put("listen", JSONObject(LISTEN)) }
    assertEquals(listOf("listen", "surahs", "reciters", "favourites"), host.ids("browse", "root"))
    assertEquals(listOf("here", "r:1", "r:2", "r:3"), host.ids("browse", "surahs"))
    assertEquals(listOf("r:1", "r:2"), host.ids("browse", "here"))
    assertEquals(listOf("r", "t", "rt"), host.ids("browse", "reciters"))
    assertEquals(listOf("v:t:1", "v:t:2", "v:t:3"), host.ids("browse", "t"))
    assertEquals(listOf("b:2:3"), host.ids("browse", "favourites"))
    val listen = JSONArray(host.car("browse", "listen"))
    // Rows come in forNow, own, ready order. The own playlist has an empty group, and eve appears
    // only once, under For now, not again under Ready-made.
    assertEquals(listOf("p:eve For now", "p:mine ", "p:dawn Ready-made"),
      List(listen.length()) { listen.getJSONObject(it).run { getString("id") + " " + getString("group") } })
  }

  @Test fun listenAndFavouritesShowOnlyWithRowsAndOnThisPhoneOnlyWithSomeHere() {
    library()
    // With no bookmarks, resume or listen rows, the root holds only surahs and reciters.
    assertEquals(listOf("surahs", "reciters"), host.ids("browse", "root"))
    library { put("resume", JSONObject("""{"surah":2,"ayah":2,"at":5}""")) }
    assertEquals(listOf("listen", "surahs", "reciters"), host.ids("browse", "root"))
    // A resume place adds the listen tab, holding only the continue row c.
    assertEquals(listOf("c"), host.ids("browse", "listen"))
    for (p in listOf("r", "t")) File(carDir, "$p/3.wav").writeBytes(wav(2000))
    // Once surah 3's files exist, every surah is local and the surahs list drops its here row.
    assertEquals(listOf("r:1", "r:2", "r:3"), host.ids("browse", "surahs"))
    File(carDir, "r").deleteRecursively()
    // With the r folder gone but t still complete, the list still has no here row.
    assertEquals(listOf("r:1", "r:2", "r:3"), host.ids("browse", "surahs"))
  }

  @Test fun searchesByNameMeaningArabicAndNumberAndAVoiceSearchPlaysTheFirstHit() {
    library()
    assertEquals(listOf("r:1"), host.ids("search", "fatiha"))
    assertEquals(listOf("r:2"), host.ids("search", "The Cow"))
    assertEquals(listOf("r:3"), host.ids("search", "آل عمران"))
    assertEquals(listOf("r:3"), host.ids("search", "3"))
    val b = car()
    b.setMediaItem(MediaItem.Builder().setRequestMetadata(
      MediaItem.RequestMetadata.Builder().setSearchQuery("al baqarah").build()).build())
    b.prepare()
    // A voice search carries only a query in its request metadata, and the first hit, surah 2, is
    // expected to become the current item.
    until { b.currentMediaItem?.mediaId == "r:2" }
  }

  @Test fun playsASurahFromTheChosenAyahAndStepsByAyah() {
    library()
    val b = car()
    b.ready("r:2:3")
    assertEquals(listOf("r:1", "r:2"), b.ids())
    // Ayah 3 of surah 2 starts at 2000 ms, at one second per ayah, and the queue field matches the
    // two queued surahs.
    assertEquals("r:2 2 · Al-Baqarah Ayah 3 of 4 2000 2", state())
    b.play()
    idle()
    assertEquals(true, JSONObject(host.car("state")).getBoolean("playing"))
    b.pause()
    idle()
    host.car("control", "nextAyah")
    assertEquals("r:2 2 · Al-Baqarah Ayah 4 of 4 3000 2", state())
    host.car("control", "prevAyah")
    host.car("control", "prevAyah")
    assertEquals("r:2 2 · Al-Baqarah Ayah 2 of 4 1000 2", state())
  }

  @Test fun aChosenVoiceRowChoosesTheVoiceAndBothInterleaveAyahByAyah() {
    library()
    val b = car()
    b.ready("v:rt:1:2")
    // Both voices interleave: each ayah from 2 to the end appears as its r item, then its t item.
    assertEquals(listOf("rt:1:2:r", "rt:1:2:t", "rt:1:3:r", "rt:1:3:t"), b.ids())
    assertEquals("both", JSONObject(host.call("GarsanexCar", "voice") as String).getString("voice"))
    assertEquals(listOf("here", "rt:1", "rt:2", "rt:3"), host.ids("browse", "surahs"))
    host.car("control", "nextAyah")
    until { b.currentMediaItem?.mediaId == "rt:1:3:r" }
  }

  @Test fun aPlaylistPlaysItsClipsAndStepsByPart() {
    library { put("listen", JSONObject(LISTEN)) }
    val b = car()
    b.ready("p:mine")
    // A playlist queue holds one item per ayah per voice, tagged r or t in the extras. seekToNext
    // jumps to the next part's first item, index 4, which is surah 2 ayah 1.
    assertEquals(listOf("1:2r", "1:2t", "1:3r", "1:3t", "2:1r", "2:1t", "2:2r", "2:2t"),
      List(b.mediaItemCount) { b.getMediaItemAt(it).mediaMetadata.extras!!.run { "${getInt("surah")}:${getInt("ayah")}${getString("part")}" } })
    b.seekToNext()
    until { b.currentMediaItemIndex == 4 }
    b.seekTo(5, 0)
    // From inside a part, previous goes to that part's start; from a part's start, it goes to the
    // previous part's start.
    b.seekToPrevious()
    until { b.currentMediaItemIndex == 4 }
    b.seekToPrevious()
    until { b.currentMediaItemIndex == 0 }
  }

  @Test fun aSurahNotOnThePhoneIsFetchedCheckedAndQueued() {
    val server = serve(wav(2000))
    library(server.url)
    host.car("play", "r:3")
    until { state("id queue") == "r:3 3" }
    assertArrayEquals(wav(2000), File(carDir, "r/3.wav").readBytes())
    assertEquals(true, host.call("GarsanexCar", "downloaded"))
    assertEquals(true, host.call("GarsanexCar", "downloadedClear"))
    assertEquals(false, host.call("GarsanexCar", "downloaded"))
    server.stop(0)
  }

  @Test fun aMismatchIsRefusedAndWifiOnlyDownloadsWaitForWifi() {
    val hits = AtomicInteger()
    // The first body has the wrong length and the second has one byte changed, so both fail the
    // size or hash check.
    val server = serve(wav(1000), wav(2000).also { it[100]++ }, hits = hits)
    library(server.url) { put("downloads", "wifi") }
    val errors = mutableListOf<String>()
    val b = car(object : MediaBrowser.Listener {
      override fun onError(controller: MediaController, sessionError: SessionError) { errors += sessionError.message }
    })
    val cm = app.getSystemService(ConnectivityManager::class.java)
    fun on(transport: Int) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
      ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
    on(NetworkCapabilities.TRANSPORT_CELLULAR)
    // The first attempt, on cellular, only waits and makes no request. After the switch to wifi,
    // two attempts each fetch once and are refused, leaving hits at 2 and no 3.wav.
    for (n in 1..3) {
      b.setMediaItem(item("r:3"))
      until { errors.size == n }
      on(NetworkCapabilities.TRANSPORT_WIFI)
    }
    assertEquals(listOf("Waiting for wifi", "Could not download", "Could not download"), errors)
    assertEquals(2, hits.get())
    assertEquals(listOf("1.wav", "2.wav"), File(carDir, "r").list()!!.sorted())
    server.stop(0)
  }

  @Test fun thePlaceHeardIsSavedAndContinueGoesOnFromTheNewest() {
    library { put("resume", JSONObject("""{"surah":1,"ayah":2,"at":1000}""")) }
    val b = car()
    b.ready("r:2:3")
    b.play()
    idle()
    b.pause()
    idle()
    val saved = JSONObject(host.call("GarsanexCar", "resume") as String)
    assertEquals(listOf(2, 3), listOf(saved.getInt("surah"), saved.getInt("ayah")))
    assertEquals(listOf(2, 3), host.events.last { it.name == "carPlace" }.body!!.run { listOf(get("surah"), get("ayah")) })
    b.ready("c")
    // c continues from the newer of the stored resume and the place just heard: surah 2 ayah 3, at
    // 2000 ms.
    assertEquals("r:2 2000", "${b.currentMediaItem?.mediaId} ${b.currentPosition}")
    // A resume stamped a minute ahead is now the newest, so c goes to surah 1 ayah 2, at 1000 ms.
    library { put("resume", JSONObject().put("surah", 1).put("ayah", 2).put("at", System.currentTimeMillis() + 60_000)) }
    b.ready("c")
    assertEquals("r:1 1000", "${b.currentMediaItem?.mediaId} ${b.currentPosition}")
  }

  /**
   * PacedAudioTrack makes playback take real test-clock time, so the held position stays near the
   * start of ayah 2 instead of jumping to the end of the data written.
   */
  @Config(shadows = [PacedAudioTrack::class])
  @Test fun anAdhanDueInterruptsOnceThenTheSurahResumes() {
    library { put("adhan", JSONObject("""{"inCar":true}""")) }
    val moves = mutableListOf<String>()
    var began = 0L
    val b = car()
    b.addListener(object : Player.Listener {
      override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
        moves += "${old.mediaItem?.mediaId}@${old.positionMs}>${new.mediaItem?.mediaId}@${new.positionMs} ${b.ids()}"
        if (new.mediaItem?.mediaId == CarService.ADHAN_ID) began = SystemClock.uptimeMillis()
      }
    })
    b.ready("r:1:2")
    // Due within the timer's lead, so it is taken as soon as playing starts; it plays at its time.
    val asked = SystemClock.uptimeMillis()
    assertEquals(true, host.call("GarsanexCar", "testAdhan", 3, "Maghrib"))
    b.play()
    idle()
    // Holds the place: the surah would end before the adhan is due.
    b.pause()
    idle()
    until { moves.any { ">adhan" in it } && "adhan" !in b.ids() }
    val into = moves.single { ">adhan" in it }
    // The move into the adhan must leave r:1 at 1000–1100 ms, with the adhan at the head of the
    // queue ahead of r:1 and r:2.
    val held = Regex("""r:1@(\d+)>adhan@0 \[adhan, r:1, r:2]""").matchEntire(into)!!.groupValues[1]
    assertTrue(into, held.toInt() in 1000..1100)
    assertTrue("${began - asked}", began - asked in 2_000..3_100)
    // After the adhan leaves the queue, a later move returns to r:1 at exactly the held position.
    assertTrue(moves.toString(), moves.indexOfFirst { it.endsWith(">r:1@$held [r:1, r:2]") } > moves.indexOf(into))
  }
}
