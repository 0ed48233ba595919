/*
 * Runs a car media library: one ExoPlayer, wrapped by SessionPlayer, is exposed through a
 * MediaLibrarySession, and the phone's own session is added beside it. Browse, item and search
 * requests go through Callback to children, node and target, which build MediaItems from the
 * Library that Library.load returns. A play request goes through onSetMediaItems to
 * queueAfterDownloads or playlistAfterDownloads. These either answer at once or fetch missing
 * files on the single download thread and complete a future later, and downloadGen drops any older
 * fetch. While audio plays, the player listener and the 500 ms tick drive follow, saveResume and
 * armAdhan on the main thread. They share adhanIndex, shownKey, sentPlace, chosenPending and
 * stoppedBeforePlay.
 */
package app.garsanex.car

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Garsanex for the car: a media library service that serves the browse
 * tree, builds play queues for surahs and playlists, downloads missing
 * recordings, and interrupts playback for the adhan.
 */
class CarService : MediaLibraryService() {
  /**
   * Built once in onCreate. onGetSession hands this same session to every controller, and it is
   * also the target of sendError and notifyChildrenChanged.
   */
  private lateinit var session: MediaLibrarySession
  /**
   * The real player. Controllers reach it only through SessionPlayer, while service code calls it
   * directly. So the service's own setMediaItems and play calls neither mark a chosen queue nor
   * run playNewest.
   */
  private lateinit var player: ExoPlayer
  /**
   * Every runnable here (tick, adhanTimer, adhanStart, forNowTurn, libraryChanged) is posted on
   * this main-looper handler, and onDestroy removes each one.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Set by the wrapper when a controller prepares from IDLE or rewinds from ENDED, and
   * read-and-cleared by playNewest. That makes the next play count as a cold start even if
   * playWhenReady is already true.
   */
  private var stoppedBeforePlay = false
  /**
   * Set by queueSet whenever a controller sets items. playNewest clears it and then declines once,
   * so the controller's own queue plays instead of the phone's place.
   */
  private var chosenPending = false
  /**
   * -1 when no adhan plays. Otherwise it is the index the adhan item was inserted at, which the
   * interrupted item held before the insertion. follow, hearNow, armAdhan and playNewest all stand
   * aside while it is 0 or more.
   */
  private var adhanIndex = -1
  /**
   * Per browser package, the number of root tabs asked for in onGetLibraryRoot, already clamped to
   * 1..ROOT_TABS. onGetChildren cuts the root list to it.
   */
  private val rootLimits = HashMap<String, Int>()
  /**
   * The "surah:ayah:playlist" key last passed to CarPlace.saved. A real key always contains
   * colons, so resetting this to "" makes the next save pass on even if the place is unchanged.
   */
  private var sentPlace = ""

  /** Runs at once on the main thread, or posts there from elsewhere. */
  private val onMain = Executor { runnable ->
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run()
    else handler.post(runnable)
  }

  override fun onCreate() {
    super.onCreate()
    // Starts the file watch first, so a library change during start-up already refreshes the
    // browse tree.
    watchLibrary()
    // The phone's session gets its own notification id.
    setMediaNotificationProvider(
      DefaultMediaNotificationProvider.Builder(this)
        .setNotificationIdProvider { s ->
          if (PhoneSession.isPhone(s)) PHONE_NOTIFICATION_ID
          else DefaultMediaNotificationProvider.DEFAULT_NOTIFICATION_ID
        }.build())
    // The second argument of setAudioAttributes lets ExoPlayer request and give up audio focus by
    // itself.
    player = ExoPlayer.Builder(this)
      .setAudioAttributes(
        AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true)
      // Unplugging the output pauses.
      .setHandleAudioBecomingNoisy(true)
      // Keeps the CPU awake while playing with the screen off.
      .setWakeMode(C.WAKE_MODE_LOCAL)
      .build()
    // Every reaction to playback starting, stopping, moving on or failing runs from this listener
    // on the main thread.
    player.addListener(object : Player.Listener {
      override fun onIsPlayingChanged(playing: Boolean) {
        // Removing the tick before any post keeps exactly one tick loop alive, however often the
        // playing state flips.
        handler.removeCallbacks(tick)
        if (playing) {
          // hearNow saves the place before the tick starts, so a place adopted from the phone is
          // passed on at once.
          hearNow()
          handler.post(tick)
        } else {
          // On stop, the place is saved and the Listen tab is refreshed, so its Continue row shows
          // where playback halted.
          saveResume()
          notifyTree(LISTEN)
        }
        // Runs on both branches: while not playing, armAdhan only cancels the pending adhan check.
        armAdhan()
      }
      override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
        // Forces follow to rewrite the new item's metadata instead of trusting the last key.
        shownKey = ""
        // Moving off the adhan item ends the adhan.
        if (adhanIndex >= 0 && item?.mediaId != ADHAN_ID) handler.post { endAdhan() }
        follow()
      }
      override fun onPlayerError(error: PlaybackException) {
        // Skip a failed item while more are queued; otherwise report why.
        Log.w("GarsanexCar", "player error: $error")
        // A player error leaves ExoPlayer idle, so after the skip it must be prepared again before
        // play resumes.
        if (player.hasNextMediaItem()) {
          player.seekToNextMediaItem()
          player.prepare()
          player.play()
        } else {
          // The last queued item failed: every controller gets the library's download-failed
          // phrase, or the no-library line.
          val lib = Library.load(this@CarService)
          session.sendError(SessionError(
            SessionError.ERROR_IO, lib?.phrase("downloadFailed") ?: noLibraryLine()))
        }
      }
    })
    // Tapping the session opens the app.
    val openApp = packageManager.getLaunchIntentForPackage(packageName)
    // The session sees only this wrapper, so controller play, seek and set-items calls pass
    // through its overrides.
    val wrapped = SessionPlayer(player)
    val builder = MediaLibrarySession.Builder(this, wrapped, Callback()).setId("garsanex-car")
    if (openApp != null) {
      // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
      // FLAG_UPDATE_CURRENT refreshes any existing one.
      builder.setSessionActivity(PendingIntent.getActivity(
        this, 0, openApp, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
    }
    session = builder.build()

    // The phone's own session; when it is cleared and nothing plays,
    // the service stops.
    val phoneSession = PhoneSession.attach(this)
    // The phone's session is managed by this same service next to the car session, and it gets its
    // own notification id above.
    addSession(phoneSession)
    // Posted to the main thread because the player may only be read there. The service stops only
    // if the car player is silent and no phone session is current.
    PhoneSession.setOnCleared {
      handler.post {
        if (!player.isPlaying && PhoneSession.current() == null) stopSelf()
      }
    }
  }

  /**
   * The same session goes to every controller; refusal happens later in Callback.onConnect through
   * allowed.
   */
  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

  // Swiping the app away stops the service unless something is playing.
  override fun onTaskRemoved(rootIntent: Intent?) {
    // Stops when the player is not set to play or its queue is empty, and the phone session is not
    // playing either. For example, a paused queue has playWhenReady false, so the service stops
    // unless the phone plays.
    if (!player.playWhenReady || player.mediaItemCount == 0) {
      if (!PhoneSession.isPlaying()) stopSelf()
    }
  }

  /**
   * Pending runnables are removed first so none fires on released objects. saveResume must run
   * before player.release, because it reads the current item and position. shutdownNow interrupts
   * a running download, and that path deletes its .part file.
   */
  override fun onDestroy() {
    libraryWatch?.stopWatching()
    handler.removeCallbacks(libraryChanged)
    handler.removeCallbacks(tick)
    handler.removeCallbacks(adhanTimer)
    handler.removeCallbacks(forNowTurn)
    adhanStart?.let { handler.removeCallbacks(it) }
    saveResume()
    PhoneSession.setOnCleared(null)
    PhoneSession.detach()
    session.release()
    player.release()
    downloads.shutdownNow()
    super.onDestroy()
  }

  // MARK: - now playing

  /** The current item's extras: surah, voice, ayah, and for playlists the part's window. */
  private fun extras() = player.currentMediaItem?.mediaMetadata?.extras

  /**
   * 0 stands for "no surah here", for example on the adhan item, which carries no extras.
   */
  private fun currentSurah() = extras()?.getInt(EXTRA_SURAH) ?: 0
  /**
   * Items without a voice extra are treated as plain recitation.
   */
  private fun currentVoice() = extras()?.getString(EXTRA_VOICE) ?: "r"

  /** The ayah under the playhead: from the clip's cues in a playlist,
   *  from the extras in an interleaved queue, else from the pack's cues. */
  private fun currentAyah(lib: Library): Int {
    // With no surah under the playhead there is no ayah; every caller treats 0 as unknown.
    val n = currentSurah()
    if (n < 1) return 0
    currentClip()?.let { clip ->
      val cues = (if (clip.pack == "t") lib.translation
        else lib.recitation)?.cues(n).orEmpty()
      // Cues come from the clip's own pack: a translation clip looks up translation cues,
      // everything else recitation cues.
      return CarPlaylists.ayahIn(clip, player.currentPosition, cues)
    }
    val v = currentVoice()
    // Interleaved items each carry their own ayah.
    if (v == "rt") return extras()?.getInt(EXTRA_AYAH) ?: 0
    // lib.pack for an unknown voice code gives null, and the ayah is then reported as 0.
    val pack = lib.pack(v) ?: return 0
    return pack.ayahAt(n, player.currentPosition)
  }

  /**
   * True only for a download placeholder that has not been prepared. Once a controller prepares
   * it, waiting turns false while isPlaceholder stays true.
   */
  private fun waiting() =
    player.playbackState == Player.STATE_IDLE && extras()?.getBoolean(EXTRA_WAITING) == true

  /** The playlist currently mounted, if any. */
  private fun currentPlaylist() = extras()?.getString(EXTRA_PLAYLIST)

  /** The playlist clip under the playhead; null for a plain surah queue. */
  private fun currentClip(): CarPlaylists.Clip? {
    // Items without a playlist extra, such as surah queues, interleaved items and the adhan, are
    // never treated as clips.
    val e = extras() ?: return null
    if (e.getString(EXTRA_PLAYLIST) == null) return null
    // The clip's end isn't kept in the extras. END_OF_FILE is the same no-end value
    // playlistQueue checks.
    return CarPlaylists.Clip(
      part = e.getInt(EXTRA_PART_INDEX),
      surah = e.getInt(EXTRA_SURAH),
      first = e.getInt(EXTRA_FIRST),
      last = e.getInt(EXTRA_LAST),
      ayah = e.getInt(EXTRA_AYAH),
      pack = e.getString(EXTRA_PART) ?: "r",
      startMs = e.getLong(EXTRA_CLIP_START),
      endMs = CarPlaylists.END_OF_FILE)
  }

  /** Whether the current item is a placeholder waiting on a download. */
  private fun isPlaceholder() = extras()?.getBoolean(EXTRA_WAITING) == true

  /** Updates the now-playing metadata as the ayah changes and saves the place. */
  private fun follow() {
    if (adhanIndex >= 0 || waiting()) return // nothing to follow during the adhan or a wait.
    val lib = Library.load(this) ?: return
    val n = currentSurah()
    if (n < 1) return
    val ayah = currentAyah(lib)
    val key = "$n:$ayah:${player.currentMediaItemIndex}"
    if (key == shownKey) return
    shownKey = key
    val item = player.currentMediaItem ?: return
    val surah = lib.surah(n) ?: return
    val voice = currentVoice()
    val voiceLabel = voiceLine(lib, voice)

    // With ayah 5 of a 7-ayah surah the subtitle is the ayahOf phrase filled with 5 and 7, and the
    // artist line adds the voice name after a dot. With ayah 0 both lines are just the voice name.
    val verse = if (ayah > 0) lib.phrase("ayahOf", "ayah" to "$ayah", "count" to "${surah.ayahs}")
      else voiceLabel
    val meta = item.mediaMetadata.buildUpon()
      .setTitle(itemTitle(lib, surah))
      .setSubtitle(verse)
      .setArtist(if (ayah > 0) "$verse · $voiceLabel" else voiceLabel)
      .build()
    val copy = item.buildUpon().setMediaMetadata(meta).build()
    player.replaceMediaItem(player.currentMediaItemIndex, copy)
    // Only a known ayah is saved; ayah 0 would name no place.
    if (ayah > 0) saveResume(n, ayah)
  }

  /** The playlist's title phrase when a playlist plays, else the surah title. */
  private fun itemTitle(lib: Library, s: Library.Surah): String {
    // Only playlist items carry a playlist title extra, so surah items keep the numbered surah
    // title.
    val playlist = extras()?.getString(EXTRA_PLAYLIST_TITLE)
    return if (playlist != null)
      lib.phrase("playlistTitle", "playlist" to playlist, "surah" to s.name)
    else surahTitle(s)
  }

  /** The name of the voice that is playing. */
  private fun voiceLine(lib: Library, voice: String): String =
    when {
      // With no translation pack loaded, a "t" item still shows the recitation voice.
      voice == "t" ->
        lib.translation?.voice ?: lib.recitation.voice
      voice == "rt" -> lib.phrase("voiceBoth")
      else -> lib.recitation.voice
    }

  /** Saves the ayah under the playhead, unless the player is waiting. */
  private fun saveResume() {
    if (waiting()) return
    val lib = Library.load(this) ?: return
    val n = currentSurah()
    if (n < 1) return
    val ayah = currentAyah(lib)
    if (ayah < 1) return

    // The same place as already saved writes nothing.
    val held = savedPlace()
    if (held != null && held.surah == n && held.ayah == ayah) return

    saveResume(n, ayah)
  }

  /** Called when audio starts: a place taken from the phone counts as heard,
   *  so the next save is sent on again. */
  private fun hearNow() {
    if (adhanIndex >= 0 || waiting()) return
    val lib = Library.load(this) ?: return
    val n = currentSurah()
    if (n < 1) return
    val ayah = currentAyah(lib)
    if (ayah < 1) return
    if (newestPlace(lib)?.fromPhone == true) sentPlace = ""
    saveResume(n, ayah)
  }

  /**
   * existing is read before the new JSON is written, so it tells whether any place, the car's own
   * or the phone's, was known until now.
   */
  private fun saveResume(n: Int, a: Int) {
    val lib = Library.load(this)
    val existing = lib != null && resumeOf(lib) != null
    val at = System.currentTimeMillis()
    val playlist = currentPlaylist()
    // Stored as JSON with surah, ayah, the wall-clock time in ms and, inside a playlist, the
    // playlist id. savedPlace reads the same fields back.
    prefs().edit().putString(KEY_RESUME, JSONObject()
      .put("surah", n).put("ayah", a).put("at", at).apply {
        if (playlist != null) put("playlist", playlist)
      }.toString()).apply()
    // The first place adds the Listen tab; a new surah changes its rows.
    if (!existing) notifyTree(ROOT, LISTEN) else if (n != toldSurah) notifyTree(LISTEN)
    toldSurah = n
    // Only a changed place is passed on.
    val key = "$n:$a:${playlist ?: ""}"
    if (key != sentPlace) {
      sentPlace = key
      CarPlace.saved(n, a, at, playlist)
    }
  }

  /** The place this service saved, if any. */
  private fun savedPlace(): CarPlace.Heard? = try {
    val o = JSONObject(prefs().getString(KEY_RESUME, null) ?: return null)
    o.optLong("at").takeIf { it > 0L }?.let {
      CarPlace.Heard(o.optInt("surah"), o.optInt("ayah"), it)
    }
  } catch (e: Exception) { null }

  private fun prefs(): SharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE)

  /** The library's words for a missing library, else the last remembered ones. */
  private fun noLibraryLine(): String {
    Library.load(this)?.text("noLibrary")?.let { return it }
    return prefs().getString(KEY_NO_LIBRARY, null) ?: NO_LIBRARY
  }

  /**
   * Called from onGetLibraryRoot, so a later failed load still shows the library's last wording.
   * It writes only when the text changed.
   */
  private fun rememberNoLibraryLine(lib: Library?) {
    val s = lib?.text("noLibrary") ?: return
    if (prefs().getString(KEY_NO_LIBRARY, null) == s) return
    prefs().edit().putString(KEY_NO_LIBRARY, s).apply()
  }

  // MARK: - places

  /** The place if this library has that surah and ayah, else null. */
  private fun known(lib: Library, p: CarPlace.Heard?): CarPlace.Heard? =
    p?.takeIf { p -> lib.surah(p.surah)?.let { p.ayah in 1..it.ayahs } == true }

  /** The car's own saved place. */
  private fun ownPlace(lib: Library): CarPlace.Heard? = known(lib, savedPlace())

  /** The phone's place: the library's resume, or the phone session's live
   *  position when it plays another surah. */
  private fun phonePlace(lib: Library): CarPlace.Heard? {
    val floor = known(lib, lib.resume?.let {
      CarPlace.Heard(it.surah, it.ayah, it.at.takeIf { t -> t > 0L }
        ?: Library.file(this).lastModified())
    })
    val playing = PhoneSession.current()
    // The live session counts only while it plays and is on a different surah than the floor.
    if (playing == null || !playing.playing) return floor
    if (floor != null && floor.surah == playing.surah) return floor
    val surah = lib.surah(playing.surah) ?: return floor
    if (surah.ayahs <= 0) return floor
    // The pack is chosen by the library's voice setting, not the car's, so the projected ayah
    // follows the phone's timing.
    val pack = (if (lib.voiceSetting == "translation") lib.translation else null) ?: lib.recitation
    // Project the position forward while the phone's player advances.
    val at = if (playing.advancing && !playing.loading && !playing.ended) playing.positionMs +
      ((SystemClock.elapsedRealtime() - playing.at) * playing.rate).toLong()
    else playing.positionMs
    // The pack's ayah is clamped into 1..ayahs, so a position past the last cue still names a real
    // ayah. The place is stamped with the current time.
    return CarPlace.Heard(playing.surah, pack.ayahAt(playing.surah, at).coerceIn(1, surah.ayahs),
      System.currentTimeMillis())
  }

  /** The newest place to go on from; a phone place refreshes the Listen tab. */
  private fun goOnFrom(lib: Library): Library.Place? =
    newestPlace(lib)?.let {
      if (it.fromPhone) notifyTree(LISTEN)
      Library.Place(it.surah, it.ayah, it.at)
    }

  /**
   * CarPlace.newest receives the phone's place, whether the phone is playing, and the car's own
   * place.
   */
  private fun newestPlace(lib: Library): CarPlace.Newest? =
    CarPlace.newest(phonePlace(lib), PhoneSession.isPlaying(), ownPlace(lib))

  private fun resumeOf(lib: Library): Library.Place? =
    newestPlace(lib)?.let { Library.Place(it.surah, it.ayah, it.at) }

  /** A controller set the queue: the next play keeps it. */
  private fun queueSet() {
    chosenPending = true
    sentPlace = ""
  }

  /**
   * A player in IDLE needs prepare and one in ENDED needs a seek to its default position;
   * otherwise play alone would do nothing audible.
   */
  private fun playOn() {
    if (player.playbackState == Player.STATE_IDLE) player.prepare()
    else if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
    player.play()
  }

  private var shownKey = ""
  /**
   * While playing it follows the ayah every 500 ms. It re-arms the adhan check when the last
   * arming is older than 15 s, so adhan times from a changed library are picked up. It stops
   * rescheduling once playback stops.
   */
  private val tick = object : Runnable {
    override fun run() {
      follow()
      if (System.currentTimeMillis() - armedAt > 15_000) armAdhan()
      if (player.isPlaying) handler.postDelayed(this, 500)
    }
  }

  /** On play, moves to the phone's newer place when there is one.
   *  Returns true when it took over the play. */
  private fun playNewest(): Boolean {
    // Read-and-clear, so one prepare from idle affects only the next play.
    val cold = stoppedBeforePlay.also { stoppedBeforePlay = false }
    // A queue the controller just set wins.
    if (chosenPending) { chosenPending = false; return false }
    // A warm player that is already set to play and ready or buffering is left alone.
    if (!cold && player.playWhenReady &&
      (player.playbackState == Player.STATE_READY ||
      player.playbackState == Player.STATE_BUFFERING)) return false
    if (player.mediaItemCount == 0 || adhanIndex >= 0 || isPlaceholder()) return false
    val lib = Library.load(this) ?: return false
    val heard = newestPlace(lib) ?: return false
    if (!heard.fromPhone) return false
    // The car's ayah is raised to at least 1, so an unknown ayah 0 still matches a phone place at
    // ayah 1.
    if (heard.surah == currentSurah() && heard.ayah == currentAyah(lib).coerceAtLeast(1)) return false

    val t = Target(settingVoice(lib), heard.surah, heard.ayah)
    Log.i("GarsanexCar", "play: on from the phone's place ${heard.surah}:${heard.ayah}" +
      " (the car stood at ${currentSurah()}:${currentAyah(lib)})")
    // showAtOnce may swap in a placeholder right away. The controller is whichever one issued the
    // current request, and is null outside one.
    val queue = queueAfterDownloads(session.controllerForCurrentRequest, lib, t, showAtOnce = true)
    // Read after queueAfterDownloads has bumped the counter, so it is this request's generation;
    // any newer request makes the listener drop the result.
    val generation = downloadGen.get()
    notifyTree(LISTEN)
    queue.addListener({
      var q: MediaSession.MediaItemsWithStartPosition? = null
      // A Superseded or other exception from the future leaves q null, and the listener does
      // nothing.
      try { q = queue.get() } catch (e: Exception) {}
      if (q == null || generation != downloadGen.get()) return@addListener
      // An empty queue is what a failed download answers with.
      if (q.mediaItems.isEmpty()) playOwnAfterFailure(lib)
      else {
        // Cleared so the first save in the adopted queue is passed on to CarPlace.
        sentPlace = ""
        player.setMediaItems(q.mediaItems, q.startIndex, q.startPositionMs)
        player.prepare()
        player.play()
      }
    }, onMain)
    return true
  }

  /** The phone's place could not be queued: go on with what the car has,
   *  or its own saved place if it is on the phone, else clear the queue. */
  private fun playOwnAfterFailure(lib: Library) {
    if (!isPlaceholder()) {
      if (player.mediaItemCount > 0) playOn()
      return
    }
    val heard = ownPlace(lib)
    val t = heard?.let { Target(settingVoice(lib), it.surah, it.ayah) }
    // No download is started here; a place whose files are missing leads to a cleared queue.
    val q = t?.takeIf { missing(lib, it).isEmpty() }?.let { queue(lib, it) }
    if (q != null && q.mediaItems.isNotEmpty()) {
      sentPlace = ""
      player.setMediaItems(q.mediaItems, q.startIndex, q.startPositionMs)
      player.prepare()
      player.play()
    } else player.clearMediaItems()
  }

  // MARK: - ayah seeking

  private fun seekAyah(step: Int) {
    if (waiting()) return
    val lib = Library.load(this) ?: return
    val n = currentSurah()
    if (n < 1) return
    val surah = lib.surah(n) ?: return
    val current = currentAyah(lib).coerceAtLeast(1)
    val target = (current + step).coerceIn(1, surah.ayahs)
    currentClip()?.let { clip ->
      // Within a playlist part, stay inside the part's window.
      val moved = (currentAyah(lib).coerceAtLeast(clip.first) + step)
        .coerceIn(clip.first, clip.last)
      seekAyahInPart(lib, clip, moved); return
    }
    if (currentVoice() == "rt") {
      // Interleaved: each ayah's recitation is its own item.
      for (i in 0 until player.mediaItemCount) {
        val e = player.getMediaItemAt(i).mediaMetadata.extras ?: continue
        if (e.getInt(EXTRA_SURAH) == n && e.getInt(EXTRA_AYAH) == target
            && e.getString(EXTRA_PART) == "r") {
          player.seekTo(i, 0); break
        }
      }
    } else {
      val pack = lib.pack(currentVoice()) ?: return
      // A pack without cues for the surah cannot locate ayahs, so no seek happens.
      if (pack.cues(n).isEmpty()) return
      player.seekTo(pack.startOf(n, target))
    }
    // Reset so follow rewrites the metadata now instead of at the next tick.
    shownKey = ""
    follow()
  }

  private fun seekAyahInPart(lib: Library, clip: CarPlaylists.Clip, target: Int) {
    // A clip with an ayah extra above 0 is one item per ayah; otherwise a clip spans a stretch of
    // the surah file.
    if (clip.ayah > 0) {
      // Per-ayah items: find the part's recitation item for the ayah.
      for (i in 0 until player.mediaItemCount) {
        val e = player.getMediaItemAt(i).mediaMetadata.extras ?: continue
        if (e.getString(EXTRA_PLAYLIST) != null && e.getInt(EXTRA_PART_INDEX) == clip.part
            && e.getInt(EXTRA_AYAH) == target && e.getString(EXTRA_PART) == "r") {
          player.seekTo(i, 0); break
        }
      }
    } else {
      val pack = if (clip.pack == "t") lib.translation else lib.recitation
      if (pack == null || pack.cues(clip.surah).isEmpty()) return
      // Positions are relative to the clip's start.
      player.seekTo((pack.startOf(clip.surah, target) - clip.startMs).coerceAtLeast(0L))
    }
    shownKey = ""
    follow()
  }

  /** In a playlist, previous/next move by part. Returns false when there is
   *  no part to move to, so the player's own behaviour applies. */
  private fun stepPart(step: Int): Boolean {
    val e = extras() ?: return false
    if (e.getString(EXTRA_PLAYLIST) == null) return false
    val currentPart = e.getInt(EXTRA_PART_INDEX)
    // Part index of every queued item, with -1 for items that carry none, such as the adhan.
    val parts = List(player.mediaItemCount) { player.getMediaItemAt(it).mediaMetadata.extras?.getInt(EXTRA_PART_INDEX, -1) ?: -1 }
    val cur = player.currentMediaItemIndex
    // Back first returns to the start of the current part.
    if (step < 0) {
      var idx = cur
      // Walks back to the first item of the current part. If that is another item, or the playhead
      // is past 3 s, previous restarts the part. On the part's first item within 3 s, previous
      // moves to the prior part instead.
      while (idx > 0 && parts[idx - 1] == currentPart) idx--
      if (idx != cur || player.currentPosition > 3_000) { player.seekTo(idx, 0); return true }
    }
    // Only the part index is filled in; the other clip fields are zeros and empty strings.
    val clips = parts.map { p -> CarPlaylists.Clip(p, 0, 0, 0, 0, "", 0L, 0L) }
    val target = CarPlaylists.partStep(clips, cur, step)
    // A negative result means no part in that direction, and the caller falls back to the player's
    // own seek.
    if (target < 0) return false
    player.seekTo(target, 0)
    return true
  }

  // MARK: - adhan

  /** Keys of adhans already played, so none plays twice. */
  private fun playedAdhans(): Set<String> =
    prefs().getStringSet(KEY_ADHANS, emptySet()) ?: emptySet()

  /** Test adhans are not recorded. Only the last 20 keys are kept. */
  private fun markAdhanPlayed(key: String) {
    if (key.startsWith("test:")) return
    val kept = (playedAdhans() + key).sorted().takeLast(20).toSet()
    prefs().edit().putStringSet(KEY_ADHANS, kept).apply()
  }

  /**
   * Refreshes the Listen tab when the current time window ends; listenRows schedules it.
   */
  private val forNowTurn = Runnable { notifyTree(LISTEN) }

  private val adhanTimer = Runnable { adhanDue() }
  /** When the adhan timer was last armed. */
  private var armedAt = 0L

  /** Schedules the check for the next adhan, shortly before it is due. */
  private fun armAdhan() {
    armedAt = System.currentTimeMillis()
    // The old timer is removed first, so a stopped player, a running adhan or a disabled setting
    // leaves no check pending.
    handler.removeCallbacks(adhanTimer)
    if (!player.isPlaying || adhanIndex >= 0) return
    val lib = Library.load(this) ?: return
    if (!lib.adhanInCar) return
    val now = System.currentTimeMillis()
    val spoken = playedAdhans()
    val due = lib.adhans.firstOrNull { it.at > now && it.key !in spoken && it.key != committedKey } ?: return
    handler.postDelayed(adhanTimer, (due.at - now - ADHAN_LEAD_MS).coerceAtLeast(0))
  }

  /** The adhan the car has taken over from the phone. */
  private var committedKey = ""
  /**
   * The runnable that will insert the adhan at its exact time; onDestroy removes it if still
   * pending.
   */
  private var adhanStart: Runnable? = null

  /**
   * Re-reads the library and repeats every condition, because the lead delay may have passed after
   * playback or settings changed. Example: run 3_000 ms before the time, 3_000 ≤ 5_000 passes, and
   * the start is posted 3_000 ms later.
   */
  private fun adhanDue() {
    val lib = Library.load(this) ?: return
    val now = System.currentTimeMillis()
    val spoken = playedAdhans()
    val due = lib.adhans.firstOrNull { it.at > now && it.key !in spoken && it.key != committedKey }
    if (due == null || !lib.adhanInCar || !player.isPlaying || adhanIndex >= 0) {
      armAdhan(); return
    }
    // Too early: arm again.
    if (due.at - now > 5_000) { armAdhan(); return }
    // Without an adhan recording in the build, nothing is committed and the phone's notification
    // stays scheduled.
    if (adhanResource(due) == 0) return

    // Committed and cancelled on the phone before the start fires, so the phone does not also
    // sound this adhan.
    committedKey = due.key
    cancelPhoneAdhan(due.key)
    val start = Runnable { adhanStart = null; startAdhan(lib, due) }
    adhanStart = start
    handler.postDelayed(start, (due.at - now).coerceAtLeast(0))
  }

  /** Removes the phone's scheduled adhan notification through Expo's
   *  notifications service, found by reflection. */
  private fun cancelPhoneAdhan(key: String) {
    try {
      val service = Class.forName("expo.modules.notifications.service.NotificationsService")
        .getField("Companion").get(null)
        ?: throw IllegalStateException("no companion")
      service.javaClass
        .getMethod("removeScheduledNotification", Context::class.java, String::class.java, ResultReceiver::class.java)
        .invoke(service, this, key, null)
      Log.i("GarsanexCar", "phone adhan $key cancelled: the car plays it")
    } catch (e: Exception) {
      Log.w("GarsanexCar", "could not cancel the phone's adhan $key: $e")
    }
  }

  /**
   * getIdentifier returns 0 when no raw resource has that name; callers treat 0 as no recording.
   */
  private fun adhanResource(a: Library.Adhan) =
    resources.getIdentifier(
      if (a.kind == "fajr") "adhan_fajr" else "adhan_standard",
      "raw", packageName)

  /** Inserts the adhan before the current item and plays it. */
  private fun startAdhan(lib: Library, a: Library.Adhan) {
    if (player.mediaItemCount == 0 || adhanIndex >= 0) return
    val raw = adhanResource(a)
    if (raw == 0) {
      Log.w("GarsanexCar", "no adhan recording in this build")
      return
    }
    markAdhanPlayed(a.key)

    val resumeIndex = player.currentMediaItemIndex
    adhanResumeMs = player.currentPosition
    adhanIndex = resumeIndex
    val item = MediaItem.Builder()
      .setMediaId(ADHAN_ID)
      .setUri(Uri.parse("android.resource://$packageName/$raw"))
      .setMediaMetadata(MediaMetadata.Builder()
        .setTitle(a.title)
        .setArtist(a.time)
        .setAlbumTitle(lib.phrase("app"))
        .setArtworkUri(Uri.parse("android.resource://$packageName/mipmap/ic_launcher"))
        .setIsBrowsable(false).setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
        .build())
      .build()
    player.addMediaItem(resumeIndex, item)
    player.seekTo(resumeIndex, 0)
    // The adhan may start on a stopped player, which needs prepare before play.
    if (player.playbackState == Player.STATE_IDLE) player.prepare()
    player.play()
    Log.i("GarsanexCar", "adhan ${a.key} in the car")
  }
  /**
   * Position in the interrupted item when the adhan was inserted; endAdhan seeks back to it.
   */
  private var adhanResumeMs = 0L

  /** Removes the adhan item and, if playback moved on to the interrupted
   *  item, resumes it where it was. */
  private fun endAdhan() {
    val i = adhanIndex
    if (i < 0) return
    adhanIndex = -1
    if (i >= player.mediaItemCount || player.getMediaItemAt(i).mediaId != ADHAN_ID) {
      armAdhan()
      return
    }
    val onInterruptedItem = player.currentMediaItemIndex == i + 1
    player.removeMediaItem(i)
    if (onInterruptedItem) player.seekTo(i, adhanResumeMs)
    armAdhan()
  }

  // MARK: - library

  /** The library's text for a key, else an older phrase. */
  private fun words(lib: Library, key: String, older: String) =
    lib.text(key) ?: lib.phrase(older)

  /** A drawable resource as an android.resource Uri. */
  private fun icon(res: Int) =
    Uri.parse("android.resource://$packageName/drawable/${resources.getResourceEntryName(res)}")

  /** A browsable folder item. */
  private fun folder(id: String, title: String, line: String? = null,
                     group: String? = null, art: Uri? = null, grid: Boolean = false) =
    MediaItem.Builder().setMediaId(id).setMediaMetadata(MediaMetadata.Builder()
      .setTitle(title).apply {
        setIsBrowsable(true).setIsPlayable(false).setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
        if (line != null) { setSubtitle(line); setArtist(line) }
        if (art != null) setArtworkUri(art)
        // Android Auto content style hints.
        val extras = Bundle().apply {
          group?.let { putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", it) }
          if (grid) putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2)
        }
        if (!extras.isEmpty) setExtras(extras)
      }.build()).build()

  /** The packs a voice plays. */
  private fun packsFor(lib: Library, voice: String): List<Library.Pack> =
    if (voice == "t") listOfNotNull(lib.translation)
    else if (voice == "rt") listOfNotNull(lib.recitation, lib.translation)
    else listOf(lib.recitation)

  /** The packs of the target's voice that lack its surah on the phone. */
  private fun missing(lib: Library, t: Target) =
    packsFor(lib, t.voice).filterNot { it.onPhone(t.n) }

  /** Number first: '18 · Al-Kahf'. */
  private fun surahTitle(s: Library.Surah) = "${s.n} · ${s.name}"

  /**
   * Uses the surah's own meta line when it has one, otherwise the voice name.
   */
  private fun surahLine(lib: Library, voice: String, n: Int): String =
    lib.surah(n)?.meta?.takeIf { it.isNotEmpty() } ?: voiceLine(lib, voice)

  /** 1 while downloading, 2 when on the phone, 0 otherwise. */
  private fun downloadStatus(lib: Library, voice: String, n: Int): Long =
    when {
      fetching == "$voice:$n" -> 1L
      missing(lib, Target(voice, n, 1)).isEmpty() -> 2L
      else -> 0L
    }

  /**
   * Returns null for an unknown surah or voice, or a non-recitation voice without translation.
   * Without a local file the item has no Uri, and onSetMediaItems builds the playable queue
   * anyway.
   */
  private fun surahItem(lib: Library, t: Target, id: String,
                        group: String? = null): MediaItem? {
    val surah = lib.surah(t.n) ?: return null
    val pack = lib.pack(t.voice) ?: return null
    if (t.voice != "r" && lib.translation == null) return null
    val extras = Bundle().apply {
      putInt(EXTRA_SURAH, t.n); putInt(EXTRA_AYAH, t.a); putString(EXTRA_VOICE, t.voice)
      putLong("android.media.extra.DOWNLOAD_STATUS", downloadStatus(lib, t.voice, t.n))
      group?.let { putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", it) }
    }
    // A start past the first ayah names the ayah.
    val line = if (t.a > 1) {
      lib.phrase("ayahOf", "ayah" to "${t.a}", "count" to "${surah.ayahs}")
    } else surahLine(lib, t.voice, t.n)
    val item = MediaItem.Builder()
      .setMediaId(id)
      .setMediaMetadata(MediaMetadata.Builder()
        .setTitle(surahTitle(surah))
        .setSubtitle(line)
        .setArtist(line)
        .setAlbumTitle(lib.phrase("app"))
        .setArtworkUri(ArtProvider.uri(this, t.n))
        .setIsBrowsable(false).setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
        .setExtras(extras)
        .build())
    val uri = pack.fileUri(t.n)
    if (uri != null) item.setUri(uri)
    return item.build()
  }

  /** The voice chosen in the car and when, if any. */
  private fun carVoice(): Pair<String, Long>? {
    val raw = prefs().getString(KEY_VOICE, null) ?: return null
    return try {
      val o = JSONObject(raw)
      val voice = o.optString("voice")
      val at = o.optLong("at")
      if (voice.isEmpty() || at <= 0L) null else voice to at
    } catch (e: Exception) {
      null
    }
  }

  /** The voice to play: the car's choice when newer than the library file,
   *  else the library's setting. */
  private fun settingVoice(lib: Library): String {
    val car = carVoice()
    val setting = if (car != null && car.second > Library.file(this).lastModified()) car.first
      else lib.voiceSetting
    return when {
      setting == "translation" -> if (lib.translation != null) "t" else "r"
      setting == "both" && lib.translation != null -> "rt"
      else -> "r"
    }
  }

  private fun chooseVoice(lib: Library, voice: String) {
    // Read before writing, so it reflects the voice in effect until now. Surah lists are refreshed
    // only when the voice code really changes.
    val before = settingVoice(lib)
    val setting = when (voice) {
      "t" -> "translation"
      "rt" -> "both"
      else -> "recitation"
    }
    prefs().edit().putString(KEY_VOICE,
      JSONObject().put("voice", setting).put("at", System.currentTimeMillis()).toString()).apply()
    if (before != voice) notifyTree(SURAHS, HERE, RECITERS, LISTEN)
  }

  // MARK: - library watch

  private var libraryWatch: FileObserver? = null

  /** Refreshes the browse tree when the library file changes. */
  private fun watchLibrary() {
    try {
      val dir = Library.file(this).parentFile ?: return
      dir.mkdirs()
      val name = Library.file(this).name
      @Suppress("DEPRECATION")
      libraryWatch = object : FileObserver(
        dir.path, FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or FileObserver.DELETE) {
        override fun onEvent(event: Int, path: String?) {
          if (path != name) return
          handler.removeCallbacks(libraryChanged)
          handler.post(libraryChanged)
        }
      }.also { it.startWatching() }
    } catch (e: Exception) { Log.w("GarsanexCar", "the library is not watched: $e") }
  }

  /**
   * Refreshes every folder id the tree serves, including the three voice folders.
   */
  private val libraryChanged = Runnable {
    notifyTree(ROOT, LISTEN, SURAHS, HERE, RECITERS, FAVOURITES, "r", "t", "rt")
  }

  /** Tells controllers that these folders changed, on the main thread. */
  private fun notifyTree(vararg parents: String) {
    handler.post {
      for (parent in parents) {
        try {
          session.notifyChildrenChanged(parent, Int.MAX_VALUE, null)
        } catch (e: Exception) {
          Log.w("GarsanexCar", "could not tell the car that $parent changed: $e")
        }
      }
    }
  }

  /** The surah last reported to the Listen tab. */
  private var toldSurah = -1

  // MARK: - Listen

  /** The 'Continue listening' row at the newest place. */
  private fun continueItem(lib: Library): MediaItem? {
    val start = resumeOf(lib) ?: return null
    val surah = lib.surah(start.surah)?.name ?: ""
    val line = lib.phrase("place", "surah" to surah, "ayah" to "${start.ayah}")
    val item = surahItem(lib, Target(settingVoice(lib), start.surah, start.ayah), CONTINUE) ?: return null
    return item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon()
      .setTitle(words(lib, "continueListening", "continue"))
      .setSubtitle(line)
      .setArtist(line)
      .build()).build()
  }

  /** The Listen tab: continue, then the playlist for now, your playlists
   *  and the ready-made ones. */
  private fun listenRows(lib: Library): List<MediaItem> {
    val list = mutableListOf<MediaItem>()
    continueItem(lib)?.let(list::add)
    val listen = lib.listen ?: return list

    val now = System.currentTimeMillis()
    val ordered = CarPlaylists.ordered(listen, now)
    // Refresh the tab when the current window ends.
    handler.removeCallbacks(forNowTurn)
    CarPlaylists.windowAt(listen, now)?.let {
      handler.postDelayed(forNowTurn, (it.until - now).coerceIn(1_000L, 86_400_000L))
    }

    ordered.forNow?.let { list.add(playlistItem(lib, it, lib.text("forNow"))) }
    for (row in ordered.own) list.add(playlistItem(lib, row, lib.text("yourPlaylists")))
    for (row in ordered.ready) list.add(playlistItem(lib, row, lib.text("readyMade")))
    return list
  }

  /** A playable playlist row; `group` is the heading shown above it. */
  private fun playlistItem(lib: Library, row: CarPlaylists.Row, group: String?): MediaItem {
    val extras = Bundle().apply {
      group?.let { putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", it) }
    }
    return MediaItem.Builder().setMediaId("$PLAYLIST:${row.id}")
      .setMediaMetadata(MediaMetadata.Builder()
        .setTitle(row.title).setSubtitle(row.subtitle).setArtist(row.subtitle)
        .setAlbumTitle(lib.phrase("app"))
        .setArtworkUri(ArtProvider.playlistUri(this, row))
        .setIsBrowsable(false).setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
        .apply { if (!extras.isEmpty) setExtras(extras) }
        .build())
      .build()
  }

  /** The playlist row and start clip a `p:<id>[:<clip>]` id names. */
  private fun playlistTarget(lib: Library, id: String): Pair<CarPlaylists.Row, Int>? {
    val parts = id.split(":")
    if (parts[0] != PLAYLIST || parts.size !in 2..3) return null
    val row = lib.listen?.row(parts[1]) ?: return null
    val clip = parts.getOrNull(2)?.toIntOrNull() ?: 0
    return row to clip.coerceAtLeast(0)
  }

  /**
   * The row's own voice setting, mapped like settingVoice, with "r" when the translation is
   * missing.
   */
  private fun playlistVoice(lib: Library, row: CarPlaylists.Row): String =
    when {
      row.voice == "translation" -> if (lib.translation != null) "t" else "r"
      row.voice == "both" && lib.translation != null -> "rt"
      else -> "r"
    }

  /** Each pack and surah the playlist still needs on the phone. */
  private fun playlistMissing(lib: Library, row: CarPlaylists.Row, voice: String): List<Pair<Library.Pack, Int>> =
    row.parts.map { it.surah }.distinct().flatMap { n ->
      packsFor(lib, voice).filterNot { it.onPhone(n) }.map { it to n }
    }

  /** The playlist's clips as one queue, starting at `startClip`. */
  private fun playlistQueue(lib: Library, row: CarPlaylists.Row, voice: String,
                            startClip: Int): MediaSession.MediaItemsWithStartPosition {
    fun pack(which: String) =
      if (which == "t") lib.translation else lib.recitation
    val clips = CarPlaylists.clips(
      row.parts, voice,
      { lib.surah(it)?.ayahs ?: 0 },
      { which, surah -> pack(which)?.cues(surah) ?: emptyList() },
      { which, surah -> pack(which)?.onPhone(surah) == true },
    )
    // Posted because this can run on the download thread; playlist clips always run on without
    // pausing between them.
    handler.post { player.pauseAtEndOfMediaItems = false }
    val items = clips.mapIndexedNotNull { i, clip ->
      val surah = lib.surah(clip.surah) ?: return@mapIndexedNotNull null
      val pack = pack(clip.pack) ?: return@mapIndexedNotNull null
      val uri = pack.fileUri(clip.surah) ?: return@mapIndexedNotNull null
      val extras = Bundle().apply {
        putInt(EXTRA_SURAH, clip.surah); putInt(EXTRA_AYAH, clip.ayah); putString(EXTRA_VOICE, voice)
        putString(EXTRA_PART, clip.pack); putString(EXTRA_PLAYLIST, row.id)
        putString(EXTRA_PLAYLIST_TITLE, row.title)
        // The part's window and clip start, for seeking and ayah lookup.
        putInt(EXTRA_PART_INDEX, clip.part); putInt(EXTRA_FIRST, clip.first)
        putInt(EXTRA_LAST, clip.last); putLong(EXTRA_CLIP_START, clip.startMs)
      }
      val text = voiceLine(lib, voice)

      // Each item is clipped to its clip's start, and to its end unless the clip runs to the end
      // of the file. Its id is the row id plus the clip index.
      MediaItem.Builder()
        .setMediaId("$PLAYLIST:${row.id}:$i")
        .setUri(uri)
        .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder()
          .setStartPositionMs(clip.startMs)
          .apply { if (clip.endMs != CarPlaylists.END_OF_FILE) setEndPositionMs(clip.endMs) }
          .build())
        .setMediaMetadata(MediaMetadata.Builder()
          .setTitle(lib.phrase("playlistTitle", "playlist" to row.title, "surah" to surah.name))
          .setSubtitle(text).setArtist(text)
          .setAlbumTitle(row.title)
          .setArtworkUri(ArtProvider.uri(this, clip.surah))
          .setIsBrowsable(false).setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
          .setExtras(extras).build())
        .build()
    }
    if (items.size < clips.size) {
      Log.w("GarsanexCar", "playlist ${row.id}: ${clips.size - items.size} clips without a file")
    }
    return MediaSession.MediaItemsWithStartPosition(
      items, startClip.coerceIn(0, (items.size - 1).coerceAtLeast(0)), 0)
  }

  /** Queues the playlist now if all its files are here, else downloads them first. */
  private fun playlistAfterDownloads(controller: MediaSession.ControllerInfo?, lib: Library,
                                     row: CarPlaylists.Row, voice: String, startClip: Int):
      ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
    val lacking = playlistMissing(lib, row, voice)
    val gen = downloadGen.incrementAndGet()
    if (lacking.isEmpty()) {
      if (fetching != null) { fetching = null; notifySurahLists() }
      return Futures.immediateFuture(playlistQueue(lib, row, voice, startClip))
    }
    val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
    val part = row.parts.first()
    if (lacking.all { (pack, n) -> pack.file(n)?.url?.isNotEmpty() == true }
      && (lib.downloads != "wifi" || onWifi())) {
      showGettingReady(lib, Target(voice, part.surah, part.from), row.title)
    }
    fetching = "$PLAYLIST:${row.id}"
    notifySurahLists()
    downloads.execute {
      try {
        for ((pack, n) in lacking) {
          if (gen != downloadGen.get()) throw Superseded()
          download(lib, pack, n, gen)
        }
        if (gen != downloadGen.get()) throw Superseded()
        // fetching is cleared before the future completes, so surah rows stop showing a download.
        fetching = null; notifySurahLists()
        future.set(playlistQueue(lib, row, voice, startClip))
      } catch (e: Superseded) {
        future.setException(e)
      } catch (e: Exception) {
        Log.w("GarsanexCar", "playlist download failed: $e")
        // A newer request now owns the player, so this failure sends no error and just fails the
        // future.
        if (gen != downloadGen.get()) { future.setException(e); return@execute }
        val line = if (e is NeedsWifi) lib.phrase("needsWifi") else lib.phrase("downloadFailed")
        handler.post {
          if (controller != null) session.sendError(controller, SessionError(SessionError.ERROR_IO, line))
          else session.sendError(SessionError(SessionError.ERROR_IO, line))
        }
        fetching = null
        notifySurahLists()
        // An empty queue tells the session there is nothing to play.
        future.set(MediaSession.MediaItemsWithStartPosition(emptyList(), 0, 0))
      }
    }
    return future
  }

  // MARK: - browse tree

  private fun tab(lib: Library, id: String): MediaItem =
    when (id) {
      FAVOURITES -> folder(FAVOURITES, words(lib, "tabFavourites", "bookmarks"),
        art = icon(R.drawable.ic_car_tab_favourites))
      RECITERS -> folder(RECITERS, words(lib, "tabReciters", "voiceRecitation"),
        art = icon(R.drawable.ic_car_tab_reciters))
      LISTEN -> folder(LISTEN, words(lib, "tabListen", "continue"),
        art = icon(R.drawable.ic_car_tab_listen))
      else -> folder(SURAHS, words(lib, "tabSurah", "surahs"),
        art = icon(R.drawable.ic_car_tab_surah))
    }

  /**
   * Order is Listen, Surahs, Reciters, Favourites, at most ROOT_TABS. A browser limited to 2 sees
   * Listen and Surahs when a place or playlists exist, otherwise Surahs and Reciters.
   */
  private fun rootChildren(lib: Library): List<MediaItem> {
    val list = mutableListOf<MediaItem>()
    if (continueItem(lib) != null || lib.listen != null) list.add(tab(lib, LISTEN))
    list.add(tab(lib, SURAHS))
    list.add(tab(lib, RECITERS))
    if (lib.bookmarks.isNotEmpty()) list.add(tab(lib, FAVOURITES))
    return list
  }

  /** Every surah in a voice; chosen rows carry the `v:` prefix so playing
   *  one also chooses the voice. */
  private fun surahRows(lib: Library, voice: String, chosen: Boolean): List<MediaItem> =
    lib.surahs.mapNotNull { surah ->
      val id = (if (chosen) "$CHOSEN:" else "") + "$voice:${surah.n}"
      surahItem(lib, Target(voice, surah.n, 1), id)
    }

  /** The surahs whose files for the voice are on the phone. */
  private fun surahsHere(lib: Library, voice: String): List<Library.Surah> =
    lib.surahs.filter { missing(lib, Target(voice, it.n, 1)).isEmpty() }

  /** The 'on this phone' folder, shown only when some but not all surahs are here. */
  private fun hereFolder(lib: Library, voice: String): MediaItem? {
    val title = lib.text("onThisPhone") ?: return null
    val count = surahsHere(lib, voice).size
    if (count == 0 || count == lib.surahs.size) return null
    val line = lib.text("onThisPhoneCount")?.replace("{count}", count.toString())
    return folder(HERE, title, line, art = ArtProvider.folderUri(this, ArtProvider.FOLDER_HERE))
  }

  /**
   * Voice folders are named after the pack's voice only when the library has group texts and the
   * voice name is non-empty. The "both" folder appears only with a translation pack.
   */
  private fun voiceFolders(lib: Library, inUse: String): List<MediaItem> {
    val list = mutableListOf<MediaItem>()
    val named = lib.text("groupRecitation") != null
    val inUseLine = lib.text("inUse")
    val art = ArtProvider.folderUri(this, ArtProvider.FOLDER_VOICE)
    list.add(folder("r",
      if (named && lib.recitation.voice.isNotEmpty()) lib.recitation.voice else lib.phrase("voiceRecitation"),
      if (inUse == "r") inUseLine else null,
      lib.text("groupRecitation"), art))
    val translation = lib.translation
    if (translation != null) {
      val group = lib.text("groupTranslation")
      list.add(folder("t",
        if (named && translation.voice.isNotEmpty()) translation.voice else lib.phrase("voiceTranslation"),
        if (inUse == "t") inUseLine else lib.text("translationOnly"),
        group, art))
      list.add(folder("rt", lib.phrase("voiceBoth"), if (inUse == "rt") inUseLine else null, group, art))
    }
    return list
  }

  /** Bookmarked ayahs, newest first. */
  private fun savedAyahs(lib: Library, voice: String): List<MediaItem> =
    lib.bookmarks.sortedByDescending { it.at }.mapNotNull { place ->
      val line = voiceLine(lib, voice)
      surahItem(lib, Target(voice, place.surah, place.ayah),
        "b:${place.surah}:${place.ayah}", lib.text("groupAyahs"))?.let { item ->
        val name = lib.surah(place.surah)?.name ?: ""
        item.buildUpon().setMediaMetadata(item.mediaMetadata.buildUpon()
          .setTitle(lib.phrase("place", "surah" to name, "ayah" to "${place.ayah}"))
          .setSubtitle(line)
          .setArtist(line)
          .build()).build()
      }
    }

  /**
   * The setting voice is computed once and used for every list in the request.
   */
  private fun children(lib: Library?, parentId: String): List<MediaItem> {
    if (lib == null) return emptyList()
    val voice = settingVoice(lib)
    return when (parentId) {
      LISTEN -> listenRows(lib)
      SURAHS -> {
        val list = mutableListOf<MediaItem>()
        hereFolder(lib, voice)?.let(list::add)
        list.addAll(surahRows(lib, voice, false))
        list
      }
      RECITERS -> voiceFolders(lib, voice)
      "r", "t", "rt" -> surahRows(lib, parentId, true)
      HERE -> surahsHere(lib, voice).mapNotNull {
        surahItem(lib, Target(voice, it.n, 1), "$voice:${it.n}")
      }
      ROOT -> rootChildren(lib)
      FAVOURITES, BOOKMARKS -> savedAyahs(lib, voice)
      else -> emptyList()
    }
  }

  /**
   * Fixed folder ids are tried first, then playlist ids, then anything target can parse.
   */
  private fun node(lib: Library, id: String): MediaItem? {
    when (id) {
      LISTEN, SURAHS, RECITERS, FAVOURITES -> return tab(lib, id)
      CONTINUE -> return continueItem(lib)
      "r", "t", "rt" -> return voiceFolders(lib, settingVoice(lib)).firstOrNull { it.mediaId == id }
      HERE -> return folder(HERE, words(lib, "onThisPhone", "surahs"),
        art = ArtProvider.folderUri(this, ArtProvider.FOLDER_HERE))
      ROOT -> return folder(ROOT, lib.phrase("app"))
      BOOKMARKS -> return folder(BOOKMARKS, words(lib, "tabFavourites", "bookmarks"))
    }
    playlistTarget(lib, id)?.let { return playlistItem(lib, it.first, null) }
    target(lib, id)?.let { return surahItem(lib, it, id) }
    return null
  }

  /**
   * CarSearch results are looked up with lib.surah, and those this library lacks are dropped.
   */
  fun search(lib: Library, query: String): List<Library.Surah> =
    CarSearch.find(query, lib.searchIndex).mapNotNull { lib.surah(it) }

  private fun searchItems(lib: Library, query: String): List<MediaItem> {
    val voice = settingVoice(lib)
    return search(lib, query).mapNotNull {
      surahItem(lib, Target(voice, it.n, 1), "$voice:${it.n}")
    }
  }

  /** The surah, ayah and voice a media id names, or null when this library
   *  cannot play it. */
  private fun target(lib: Library, id: String): Target? {
    val parts = id.split(":")
    val t = when {
      id == CONTINUE -> resumeOf(lib)?.let {
        Target(settingVoice(lib), it.surah, it.ayah)
      }
      // b:{surah}:{ayah}, a bookmark
      parts[0] == "b" && parts.size == 3 ->
        parts[1].toIntOrNull()?.let { n ->
          parts[2].toIntOrNull()?.let { Target(settingVoice(lib), n, it) }
        }
      // v:{voice}:{surah}[:{ayah}], a row that also chooses the voice
      parts[0] == CHOSEN && parts.size in 3..4
          && parts[1].let { it == "r" || it == "t" || it == "rt" } ->
        parts[2].toIntOrNull()?.let {
          Target(parts[1], it, parts.getOrNull(3)?.toIntOrNull() ?: 1, true)
        }
      // s:{surah}[:{ayah}] or r:{surah}[:{ayah}]
      (parts[0] == "s" || parts[0] == "r") && parts.size in 2..3 ->
        parts[1].toIntOrNull()?.let { Target("r", it, parts.getOrNull(2)?.toIntOrNull() ?: 1) }
      parts[0] == "t" && parts.size in 2..3 ->
        parts[1].toIntOrNull()?.let { Target("t", it, parts.getOrNull(2)?.toIntOrNull() ?: 1) }
      parts[0] == "rt" && parts.size in 2..4 ->
        parts[1].toIntOrNull()?.let { Target("rt", it, parts.getOrNull(2)?.toIntOrNull() ?: 1) }
      else -> null
    } ?: return null

    val surah = lib.surah(t.n) ?: return null
    // A voice the library doesn't carry cannot play.
    if (t.voice != "r" && lib.translation == null) return null
    if (t.a < 1 || t.a > surah.ayahs) return null
    return t
  }

  /**
   * The chosen surah from the chosen ayah, followed by every other surah
   * of the voice that is on the phone.
   */
  private fun wholeQueue(lib: Library, t: Target): MediaSession.MediaItemsWithStartPosition {
    val pack = lib.pack(t.voice) ?: return MediaSession.MediaItemsWithStartPosition(emptyList(), 0, 0)
    val items = mutableListOf<MediaItem>()
    var start = 0
    for (n in 1..114) {
      if (n != t.n && !pack.onPhone(n)) continue
      surahItem(lib, if (n == t.n) t else Target(t.voice, n, 1), "${t.voice}:$n")?.let {
        if (n == t.n) start = items.size
        items += it
      }
    }
    // Pause after each surah unless the library says to continue.
    val pauseAtEnd = !lib.continueNext
    // Posted because the queue can be built on the download thread.
    handler.post { player.pauseAtEndOfMediaItems = pauseAtEnd }

    return MediaSession.MediaItemsWithStartPosition(
      items, start, pack.startOf(t.n, t.a))
  }

  /**
   * Recitation then translation, ayah by ayah, to the end of the surah.
   */
  private fun interleavedQueue(lib: Library, t: Target): MediaSession.MediaItemsWithStartPosition {
    val translate = lib.translation ?: return wholeQueue(lib, Target("r", t.n, t.a))
    val recite = lib.recitation
    val surah = lib.surah(t.n) ?: return MediaSession.MediaItemsWithStartPosition(emptyList(), 0, 0)
    if (recite.cues(t.n).isEmpty() || translate.cues(t.n).isEmpty()) {
      return wholeQueue(lib, Target("r", t.n, t.a))
    }

    handler.post { player.pauseAtEndOfMediaItems = false }
    val items = mutableListOf<MediaItem>()
    // A template item supplies the title, art and lines; each copy gets its own id, clip range and
    // extras.
    val base = surahItem(lib, t, "rt:${t.n}")
      ?: return MediaSession.MediaItemsWithStartPosition(emptyList(), 0, 0)
    for (ayah in t.a..surah.ayahs) {
      for ((part, pack) in listOf("r" to recite, "t" to translate)) {
        val start = pack.startOf(t.n, ayah)
        val end = pack.endOf(t.n, ayah)
        // Skip an ayah whose cue has no length.
        if (end <= start) continue

        val extras = Bundle().apply {
          putInt(EXTRA_SURAH, t.n); putInt(EXTRA_AYAH, ayah)
          putString(EXTRA_VOICE, "rt"); putString(EXTRA_PART, part)
        }
        items += base.buildUpon()
          .setMediaId("rt:${t.n}:$ayah:$part")
          .setUri(pack.fileUri(t.n))
          .setClippingConfiguration(MediaItem.ClippingConfiguration.Builder()
            .setStartPositionMs(start).setEndPositionMs(end).build())
          .setMediaMetadata(base.mediaMetadata.buildUpon().setExtras(extras).build())
          .build()
      }
    }

    return MediaSession.MediaItemsWithStartPosition(items, 0, 0)
  }

  private fun queue(lib: Library, t: Target) =
    if (t.voice == "rt") interleavedQueue(lib, t) else wholeQueue(lib, t)

  // MARK: - downloads

  /** The voice:surah (or p:playlist) being downloaded. */
  @Volatile private var fetching: String? = null
  /**
   * One thread, so downloads run strictly one after another; onDestroy interrupts it with
   * shutdownNow.
   */
  private val downloads = Executors.newSingleThreadExecutor()

  /** Bumped for each request; an older download that sees a newer value stops. */
  private val downloadGen = AtomicInteger(0)

  /**
   * Ethernet counts as wifi for the wifi-only download setting.
   */
  private fun onWifi(): Boolean {
    val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
    return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
  }

  /** A newer request replaced this download. */
  private class Superseded : Exception("superseded")
  /** Downloads are limited to wifi and there is none. */
  private class NeedsWifi : Exception("wifi")

  /** Downloads one surah file of a pack, checking its size and SHA-256. */
  private fun download(lib: Library, pack: Library.Pack, n: Int, gen: Int) {
    val entry = pack.file(n) ?: error("no file")
    if (entry.url.isEmpty()) error("no url")
    if (lib.downloads == "wifi" && !onWifi()) throw NeedsWifi()

    val dir = File(pack.dir.path ?: error("no dir"))
    if (!dir.exists()) dir.mkdirs()
    // Written to a .part file and renamed once verified.
    val part = File(dir, "${entry.name}.part")
    val conn = (URL(entry.url).openConnection() as HttpURLConnection)
    conn.connectTimeout = 15_000
    conn.readTimeout = 30_000
    val sha = MessageDigest.getInstance("SHA-256")
    var size = 0L
    try {
      // Only status 200 is accepted; any other code fails the download.
      if (conn.responseCode != 200) error("http ${conn.responseCode}")

      conn.inputStream.use { input ->
        FileOutputStream(part).use { out ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break

            // Checked before writing, so a superseded download stops within one buffer.
            if (gen != downloadGen.get()) throw Superseded()
            out.write(buffer, 0, read)
            sha.update(buffer, 0, read)
            size += read
          }
        }
      }
    } catch (e: Exception) {
      part.delete()
      throw e
    } finally {
      conn.disconnect()
    }

    val digest = sha.digest().joinToString("") { "%02x".format(it) }
    if ((entry.bytes > 0 && size != entry.bytes)
      || (entry.sha256.isNotEmpty() && digest != entry.sha256)) {
      part.delete()
      error("verify")
    }

    val final = File(dir, entry.name)
    if (!part.renameTo(final)) error("rename")

    Library.markDownloaded(pack.id, n)
    prefs().edit().putBoolean(KEY_DOWNLOADED, true).apply()
    Log.i("GarsanexCar", "downloaded ${pack.id}/${entry.name} ($size bytes)")
  }

  private fun notifySurahLists() =
    notifyTree(SURAHS, HERE, "r", "t", "rt")

  /** Whether every lacking pack has a URL for the surah and the network allows it. */
  private fun canFetch(lib: Library, lacking: List<Library.Pack>, n: Int) =
    lacking.all { it.file(n)?.url?.isNotEmpty() == true }
      && (lib.downloads != "wifi" || onWifi())

  /**
   * Puts a single waiting item for the target in the player while its
   * files download, marked as downloading.
   */
  private fun showGettingReady(lib: Library, t: Target, playlist: String?) {
    val surah = lib.surah(t.n) ?: return
    val pack = packsFor(lib, t.voice).firstOrNull() ?: return
    val uri = (if (pack.onPhone(t.n)) pack.fileUri(t.n)
      else pack.file(t.n)?.url?.takeIf { it.isNotEmpty() }?.let(Uri::parse)) ?: return

    val ready = lib.text("gettingReady") ?: surahLine(lib, t.voice, t.n)
    val extras = Bundle().apply {
      putInt(EXTRA_SURAH, t.n); putInt(EXTRA_AYAH, t.a)
      putString(EXTRA_VOICE, t.voice); putBoolean(EXTRA_WAITING, true)
      putLong("android.media.extra.DOWNLOAD_STATUS", 1L) // downloading
    }
    val meta = MediaMetadata.Builder()
      .setTitle(surahTitle(surah))
      .setSubtitle(ready).setArtist(ready)
      .setAlbumTitle(lib.phrase("app"))
      .setArtworkUri(ArtProvider.uri(this, t.n))
      .setIsBrowsable(false).setIsPlayable(true).setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
      .setExtras(extras)
      // A playlist's title names the playlist.
      .apply {
        if (playlist != null) setTitle(lib.phrase("playlistTitle",
          "playlist" to playlist, "surah" to surah.name))
      }
      .build()
    val placeholder = MediaItem.Builder().setMediaId("${t.voice}:${t.n}").setUri(uri)
      .setMediaMetadata(meta).build()
    saveResume()
    player.pause(); player.stop()
    player.setMediaItem(placeholder, pack.startOf(t.n, t.a))
    shownKey = ""
  }

  /**
   * Queue the surah now if its files are here; otherwise download them
   * and queue on success, or answer with an empty queue on failure.
   */
  private fun queueAfterDownloads(controller: MediaSession.ControllerInfo?,
                                  lib: Library, t: Target, showAtOnce: Boolean):
      ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
    val lacking = missing(lib, t)
    if (lacking.isEmpty()) {
      downloadGen.incrementAndGet()
      if (fetching != null) { fetching = null; notifySurahLists() }
      return Futures.immediateFuture(queue(lib, t))
    }
    val future = SettableFuture.create<MediaSession.MediaItemsWithStartPosition>()
    val gen = downloadGen.incrementAndGet()
    if (showAtOnce && canFetch(lib, lacking, t.n)) {
      showGettingReady(lib, t, null)
    }
    fetching = "${t.voice}:${t.n}"
    notifySurahLists()
    downloads.execute {
      try {
        if (gen != downloadGen.get()) throw Superseded()
        for (pack in lacking) download(lib, pack, t.n, gen)
        if (gen != downloadGen.get()) throw Superseded()
        fetching = null; notifySurahLists()
        future.set(queue(lib, t))
      } catch (e: Superseded) {
        future.setException(e)
      } catch (e: Exception) {
        Log.w("GarsanexCar", "download failed: $e")
        // A newer request owns the screen now.
        if (gen != downloadGen.get()) { future.setException(e); return@execute }
        val line = if (e is NeedsWifi) lib.phrase("needsWifi") else lib.phrase("downloadFailed")
        handler.post {
          if (controller != null) session.sendError(controller, SessionError(SessionError.ERROR_IO, line))
          else session.sendError(SessionError(SessionError.ERROR_IO, line))
        }
        fetching = null
        notifySurahLists()
        future.set(MediaSession.MediaItemsWithStartPosition(emptyList(), 0, 0))
      }
    }
    return future
  }

  // MARK: - allowed controllers

  /** This app, trusted controllers, and listed hosts that are system apps
   *  or installed from Play. */
  private fun allowed(controller: MediaSession.ControllerInfo): Boolean {
    if (controller.uid == applicationInfo.uid || controller.packageName == packageName) return true
    if (controller.isTrusted) return true
    if (controller.packageName !in CONTROLLERS) return false
    return try {
      val info = packageManager.getApplicationInfo(controller.packageName, 0)
      if (info.uid != controller.uid) return false
      if (info.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) return true
      @Suppress("DEPRECATION")
      val installer = if (Build.VERSION.SDK_INT >= 30)
        packageManager.getInstallSourceInfo(controller.packageName).installingPackageName
      else packageManager.getInstallerPackageName(controller.packageName)
      installer == "com.android.vending"
    } catch (e: Exception) {
      false
    }
  }

  private inner class Callback : MediaLibrarySession.Callback {
    private val prev = SessionCommand(CMD_PREV_AYAH, Bundle.EMPTY)
    private val next = SessionCommand(CMD_NEXT_AYAH, Bundle.EMPTY)

    /**
     * Both ayah buttons go in the overflow slot. English names are used when no library loads.
     */
    private fun buttons(lib: Library?): ImmutableList<CommandButton> =
      ImmutableList.of(
        CommandButton.Builder(CommandButton.ICON_SKIP_BACK)
          .setDisplayName(lib?.phrase("prevAyah") ?: "Previous ayah")
          .setCustomIconResId(R.drawable.ic_car_prev_ayah)
          .setSessionCommand(prev)
          .setSlots(CommandButton.SLOT_OVERFLOW)
          .build(),
        CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD)
          .setDisplayName(lib?.phrase("nextAyah") ?: "Next ayah")
          .setCustomIconResId(R.drawable.ic_car_next_ayah)
          .setSessionCommand(next)
          .setSlots(CommandButton.SLOT_OVERFLOW)
          .build(),
      )

    /**
     * Refused controllers get no session. Accepted ones get the default commands plus the two ayah
     * commands.
     */
    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
      if (!allowed(controller)) {
        Log.w("GarsanexCar", "refused controller ${controller.packageName} uid ${controller.uid}")
        return MediaSession.ConnectionResult.reject()
      }
      val available = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
        .buildUpon().add(prev).add(next).build()
      return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
        .setAvailableSessionCommands(available)
        .setMediaButtonPreferences(buttons(Library.load(this@CarService)))
        .build()
    }

    /**
     * The ayah commands need no arguments, and any other custom action is answered as not
     * supported.
     */
    override fun onCustomCommand(
      session: MediaSession,
      controller: MediaSession.ControllerInfo,
      customCommand: SessionCommand,
      args: Bundle,
    ): ListenableFuture<SessionResult> {
      when (customCommand.customAction) {
        CMD_PREV_AYAH -> seekAyah(-1)
        CMD_NEXT_AYAH -> seekAyah(1)
        else -> return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
      }
      return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    /**
     * Examples for the requested root limit: 2 stays 2, while 0 or 6 becomes ROOT_TABS. The root's
     * extras carry browsable and playable style hints, and the recent, offline and suggested flags
     * are echoed from the request.
     */
    override fun onGetLibraryRoot(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      params: LibraryParams?,
    ): ListenableFuture<LibraryResult<MediaItem>> {
      val lib = Library.load(this@CarService)
      rememberNoLibraryLine(lib)
      // How many root tabs this browser shows.
      val requested = params?.extras
        ?.getInt("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT", ROOT_TABS) ?: ROOT_TABS
      rootLimits[browser.packageName] = if (requested in 1..ROOT_TABS) requested else ROOT_TABS
      val hints = Bundle().apply {
        putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
        putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
      }
      val root = LibraryParams.Builder()
        .setExtras(hints)
        .setRecent(params?.isRecent == true)
        .setOffline(params?.isOffline == true)
        .setSuggested(params?.isSuggested == true)
        .build()
      val title = lib?.phrase("app") ?: "Garsanex"
      return Futures.immediateFuture(LibraryResult.ofItem(folder(ROOT, title), root))
    }

    /**
     * With no library the browser gets an error carrying the no-library line. Only the root list
     * is cut to the browser's tab limit.
     */
    override fun onGetChildren(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      parentId: String,
      page: Int,
      pageSize: Int,
      params: LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
      val lib = Library.load(this@CarService)
        ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError(SessionError.ERROR_BAD_VALUE, noLibraryLine())))
      val children = children(lib, parentId).run {
        // The root is limited to the tabs the browser asked for.
        if (parentId == ROOT) take(rootLimits[browser.packageName] ?: ROOT_TABS) else this
      }
      return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.copyOf(children), params))
    }

    /**
     * Unknown ids and a missing library both answer ERROR_BAD_VALUE.
     */
    override fun onGetItem(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      mediaId: String,
    ): ListenableFuture<LibraryResult<MediaItem>> {
      val lib = Library.load(this@CarService) ?: return Futures.immediateFuture(
        LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
      )
      val item = node(lib, mediaId)
      return Futures.immediateFuture(
        if (item != null) LibraryResult.ofItem(item, null) else LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
      )
    }

    // Resolves requested ids to full items; unknown ids are dropped.
    override fun onAddMediaItems(
      mediaSession: MediaSession,
      controller: MediaSession.ControllerInfo,
      mediaItems: MutableList<MediaItem>,
    ): ListenableFuture<MutableList<MediaItem>> {
      val lib = Library.load(this@CarService) ?: return Futures.immediateFuture(mutableListOf())
      val resolved = mediaItems.mapNotNull { request ->
        playlistTarget(lib, request.mediaId)?.let { playlistItem(lib, it.first, null) }
          ?: target(lib, request.mediaId)?.let { surahItem(lib, it, request.mediaId) }
      }
      return Futures.immediateFuture(resolved.toMutableList())
    }

    /**
     * Only the count is reported here; onGetSearchResult runs the search again to build the items.
     */
    override fun onSearch(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      query: String,
      params: LibraryParams?,
    ): ListenableFuture<LibraryResult<Void>> {
      val lib = Library.load(this@CarService)
      val size = lib?.let { search(it, query).size } ?: 0
      Log.i("GarsanexCar", "search '$query': $size")
      session.notifySearchResultChanged(browser, query, size, params)
      return Futures.immediateFuture(LibraryResult.ofVoid(params))
    }

    override fun onGetSearchResult(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      query: String,
      page: Int,
      pageSize: Int,
      params: LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
      val lib = Library.load(this@CarService)
      val found = if (lib == null) emptyList() else searchItems(lib, query)
      return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.copyOf(found), params))
    }

    /**
     * The start item, or the first item if startIndex is out of range, decides what plays. A
     * playlist row plays its playlist in the row's voice. An empty id means resumption without a
     * query, from the newest place or surah 1 ayah 1, or a voice search with one. Otherwise the id
     * goes through target.
     */
    override fun onSetMediaItems(
      mediaSession: MediaSession,
      controller: MediaSession.ControllerInfo,
      mediaItems: MutableList<MediaItem>,
      startIndex: Int,
      startPositionMs: Long,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
      val lib = Library.load(this@CarService)

      val item = mediaItems.getOrNull(startIndex.coerceAtLeast(0)) ?: mediaItems.firstOrNull()
      val playlist = lib?.let { item?.let { s -> playlistTarget(it, s.mediaId) } }

      // A playlist plays in its own voice.
      if (lib != null && playlist != null)
        return playlistAfterDownloads(controller, lib, playlist.first,
          playlistVoice(lib, playlist.first), playlist.second)
      var t =
        lib?.let { item?.let { s -> target(it, s.mediaId) } }

      // An empty id is a resumption (no query) or a voice search (query).
      if (lib != null && t == null && item != null && item.mediaId.isEmpty()) {
        val query = item.requestMetadata.searchQuery ?: ""
        if (query.isBlank()) {
          val from = goOnFrom(lib) ?: Library.Place(1, 1, 0)
          t = Target(settingVoice(lib), from.surah, from.ayah)
        } else {
          val hit = search(lib, query)
          t = hit.firstOrNull()?.let { Target(settingVoice(lib), it.n, 1) }
        }
      }
      if (lib != null && t != null) {
        // Playing a chosen row also chooses its voice.
        if (t.chosen) chooseVoice(lib, t.voice)
        return queueAfterDownloads(controller, lib, t, showAtOnce = true)
      }
      // Nothing to play: tell the controller why.
      val refused = lib?.phrase("none") ?: noLibraryLine()
      // Posted so the error follows the empty answer instead of preceding it.
      handler.post { session.sendError(controller, SessionError(SessionError.ERROR_BAD_VALUE, refused)) }
      return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(emptyList(), 0, 0))
    }

    /**
     * Answers empty without a library or a place. Otherwise it queues the newest place in the
     * setting voice, downloading without first showing a placeholder.
     */
    override fun onPlaybackResumption(
      mediaSession: MediaSession,
      controller: MediaSession.ControllerInfo,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
      val lib = Library.load(this@CarService)
      val from = lib?.let { goOnFrom(it) }
      if (lib == null || from == null)
        return Futures.immediateFuture(
          MediaSession.MediaItemsWithStartPosition(emptyList(), 0, 0))
      return queueAfterDownloads(controller, lib, Target(settingVoice(lib), from.surah, from.ayah), showAtOnce = false)
    }
  }

  /** Wraps the player so a controller's play can go on from the phone's
   *  place, and previous/next move by playlist part. */
  private inner class SessionPlayer(player: Player) : ForwardingPlayer(player) {
    override fun play() {
      if (!playNewest()) super.play()
    }

    override fun prepare() {
      // Preparing from IDLE marks the next play as cold, so playNewest can still take over even
      // when playWhenReady is already true.
      if (wrappedPlayer.playbackState == Player.STATE_IDLE) stoppedBeforePlay = true
      super.prepare()
    }

    override fun seekToDefaultPosition() {
      if (wrappedPlayer.playbackState == Player.STATE_ENDED) stoppedBeforePlay = true
      super.seekToDefaultPosition()
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
      // A request to start playing may be taken over by playNewest; a request to pause always
      // passes through.
      if (playWhenReady && playNewest()) return
      super.setPlayWhenReady(playWhenReady)
    }

    /**
     * Every setMediaItem(s) variant marks queueSet, so the following play keeps the controller's
     * queue.
     */
    override fun setMediaItems(mediaItems: MutableList<MediaItem>) {
      queueSet()
      super.setMediaItems(mediaItems)
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
      queueSet()
      super.setMediaItems(mediaItems, resetPosition)
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long) {
      queueSet()
      super.setMediaItems(mediaItems, startIndex, startPositionMs)
    }

    override fun setMediaItem(mediaItem: MediaItem) {
      queueSet()
      super.setMediaItem(mediaItem)
    }

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
      queueSet()
      super.setMediaItem(mediaItem, startPositionMs)
    }

    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
      queueSet()
      super.setMediaItem(mediaItem, resetPosition)
    }

    /**
     * Both previous and next, item or general, move by playlist part first and fall back to the
     * player's own seek.
     */
    override fun seekToNext() {
      if (!stepPart(1)) super.seekToNext()
    }

    override fun seekToNextMediaItem() {
      if (!stepPart(1)) super.seekToNextMediaItem()
    }

    override fun seekToPrevious() {
      if (!stepPart(-1)) super.seekToPrevious()
    }

    override fun seekToPreviousMediaItem() {
      if (!stepPart(-1)) super.seekToPreviousMediaItem()
    }
  }

  /** What to play: a voice, surah `n` and ayah `a`; `chosen` when playing it
   *  also chooses the voice. */
  private data class Target(val voice: String, val n: Int, val a: Int, val chosen: Boolean = false)

  /**
   * Media ids share one namespace with target's prefixes: "c" continue, "v" chosen voice, "p"
   * playlist, "b" bookmark, and "s", "r", "t" and "rt" for surahs.
   */
  companion object {
    const val ADHAN_ID = "adhan"
    /**
     * Lead time by which armAdhan schedules the check ahead of the adhan's time.
     */
    const val ADHAN_LEAD_MS = 3000L
    const val BOOKMARKS = "bookmarks"
    const val CHOSEN = "v"
    const val CMD_NEXT_AYAH = "app.garsanex.car.NEXT_AYAH"
    const val CMD_PREV_AYAH = "app.garsanex.car.PREV_AYAH"
    const val CONTINUE = "c"
    const val EXTRA_AYAH = "ayah"
    const val EXTRA_CLIP_START = "clipStart"
    const val EXTRA_FIRST = "first"
    const val EXTRA_LAST = "last"
    const val EXTRA_PART = "part"
    const val EXTRA_PART_INDEX = "partIndex"
    const val EXTRA_PLAYLIST = "playlist"
    const val EXTRA_PLAYLIST_TITLE = "playlistTitle"
    const val EXTRA_SURAH = "surah"
    const val EXTRA_VOICE = "voice"
    const val EXTRA_WAITING = "waiting"
    const val FAVOURITES = "favourites"
    const val HERE = "here"
    const val KEY_ADHANS = "adhans"
    const val KEY_DOWNLOADED = "downloaded"
    const val KEY_NO_LIBRARY = "noLibraryLine"
    const val KEY_RESUME = "resume"
    const val KEY_VOICE = "voice"
    const val LISTEN = "listen"
    const val NO_LIBRARY = "Open Garsanex on your phone once, then try again"
    const val PHONE_NOTIFICATION_ID = 1002
    const val PLAYLIST = "p"
    const val PREFS = "garsanex.car"
    const val RECITERS = "reciters"
    const val ROOT = "root"
    /**
     * The largest root tab count, and also the default when a browser asks for none or an
     * out-of-range number.
     */
    const val ROOT_TABS = 4
    const val SURAHS = "surahs"

    /** Controller packages allowed besides trusted ones. */
    private val CONTROLLERS = setOf(
      "com.google.android.projection.gearhead",
      "com.google.android.googlequicksearchbox",
      "com.google.android.carassistant",
      "com.android.systemui",
      "com.android.bluetooth",
    )
  }
}
