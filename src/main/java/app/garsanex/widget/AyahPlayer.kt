/*
 * Runs ayah playback as a foreground service: each start command loads the stored ayah, posts an
 * ongoing low-importance notification with a stop action, takes transient audio focus and prepares
 * a MediaPlayer asynchronously. Once prepared, the player seeks to the first cue's start, and only
 * after that seek lands does it start playing and begin a 200 ms tick. The tick maps the position
 * to an ayah and word through wordAt and pushes changes to the widget. Stop, toggle while playing,
 * completion, error, focus loss and passing the last cue's end all go through finish, which
 * releases the player, resets the widget and stops the service.
 */
package app.garsanex.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Plays the stored ayah in a foreground service, lighting the widget's words
 * as they sound.
 */
class AyahPlayer : Service() {

    private var player: MediaPlayer? = null
    private var ayah: Ayah? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The last ayah and word pair sent to the widget; -1 matches no real pair, so the first tick
     * after a start always pushes an update.
     */
    private var lastAyah = -1
    private var lastWord = -1
    /**
     * Only one of these two is set, depending on SDK level, so abandonFocus can hand back the same
     * request or listener that was registered.
     */
    private var focus: AudioFocusRequest? = null
    private var legacyFocus: AudioManager.OnAudioFocusChangeListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop tap, or a toggle while playing, ends playback.
        when (intent?.action) {
            // Every path calls startForegroundQuiet before finish, so the service enters the
            // foreground state on each start command, even one that ends at once.
            ACTION_STOP -> { startForegroundQuiet(); finish(); return START_NOT_STICKY }
            // A toggle while nothing is playing falls through and starts playback.
            ACTION_TOGGLE -> if (isPlaying) { startForegroundQuiet(); finish(); return START_NOT_STICKY }
        }
        val a = AyahStore.ayah(this)
        // canPlay requires an audio file and at least one cue; without a cue, cues.first() and
        // cues.last() below would throw.
        if (a == null || !a.canPlay) {
            startForegroundQuiet(); finish(); return START_NOT_STICKY
        }
        ayah = a
        startForegroundQuiet()
        try {
            // A start while an earlier player prepares or plays replaces that player.
            releasePlayer()
            requestFocus()
            val mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // The non-null assertion holds because canPlay has just checked audioFile.
            mp.setDataSource(a.audioFile!!)
            // With cues [[3200, 9800], ...] playback begins at 3200 ms, skipping any audio before
            // the first cue.
            mp.setOnPreparedListener { p ->
                // Start at the first cue.
                p.seekTo(a.cues.first()[0].toInt())
                // Playback begins once the seek has landed.
                p.setOnSeekCompleteListener {
                    it.start()
                    isPlaying = true
                    lastAyah = -1; lastWord = -1
                    // Shows the widget as playing from ayah 0, word 0 until the first tick
                    // supplies the real pair.
                    AyahWidget.updateAll(this, 0, 0, true)
                    handler.post(tick)
                }
            }
            mp.setOnCompletionListener { finish() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and finish does not run twice.
            mp.setOnErrorListener { _, _, _ -> finish(); true }
            player = mp
            mp.prepareAsync()
        } catch (e: Exception) {
            finish()
        }
        return START_NOT_STICKY
    }

    private val tick = object : Runnable {
        override fun run() {
            val mp = player ?: return
            val a = ayah ?: return
            // currentPosition throws if the player is in an invalid state, and that is treated as
            // the end of playback.
            val pos = try { mp.currentPosition } catch (e: Exception) { finish(); return }
            val end = a.cues.last()[1]
            // If the last cue is [7000, 9800], playback stops once the position reaches 9800 ms,
            // even when the file runs longer.
            if (pos >= end) { finish(); return }
            val (ai, wi) = a.wordAt(pos.toLong())
            // The widget is redrawn only when the pair changes, so most 200 ms ticks within one
            // word send nothing.
            if (ai != lastAyah || wi != lastWord) {
                lastAyah = ai; lastWord = wi
                AyahWidget.updateAll(this@AyahPlayer, ai, wi, true)
            }
            handler.postDelayed(this, 200L)
        }
    }

    private fun requestFocus() {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26+ both permanent and transient focus loss end playback, while the legacy
            // listener below reacts only to permanent loss.
            val r = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener {
                    if (it == AudioManager.AUDIOFOCUS_LOSS ||
                        it == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) finish()
                }
                .build()
            focus = r
            am.requestAudioFocus(r)
        } else {
            val l = AudioManager.OnAudioFocusChangeListener { if (it == AudioManager.AUDIOFOCUS_LOSS) finish() }
            legacyFocus = l
            @Suppress("DEPRECATION")
            am.requestAudioFocus(l, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    private fun abandonFocus() {
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= 26) focus?.let { am.abandonAudioFocusRequest(it) }
        else legacyFocus?.let { @Suppress("DEPRECATION") am.abandonAudioFocus(it) }
        focus = null
        legacyFocus = null
    }

    private fun startForegroundQuiet() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.widget_ayah_channel),
                    NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this).setPriority(Notification.PRIORITY_LOW)
        }
        // The ayah is read again from the store for the title and text; with none stored, the
        // channel name and an empty line are used.
        val a = AyahStore.ayah(this)
        val stopIntent = PendingIntent.getService(
            this, 13, Intent(this, AyahPlayer::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val open = packageManager.getLaunchIntentForPackage(packageName)
        builder
            .setSmallIcon(R.drawable.ic_garsanex_notice)
            .setColor(0xFFF5C27C.toInt())
            .setContentTitle(a?.eyebrow ?: getString(R.string.widget_ayah_channel))
            .setContentText(a?.reference ?: "")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .apply {
                open?.let {
                    setContentIntent(PendingIntent.getActivity(this@AyahPlayer, 14, it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                }
            }
            .addAction(
                Notification.Action.Builder(null, a?.stopLabel ?: "Stop", stopIntent).build())
        val note = builder.build()
        // From API 29 the service declares the media playback foreground type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, note,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, note)
        }
    }

    /** Stops the tick, stops and releases the player, and gives up audio focus. */
    private fun releasePlayer() {
        handler.removeCallbacks(tick)
        // The field is cleared before stopping, so a second release finds nothing and does not
        // release the same player twice.
        val mp = player; player = null
        if (mp != null) {
            // stop throws if the player never reached a prepared or started state; the error is
            // ignored so release and abandonFocus still run.
            try { mp.stop() } catch (e: Exception) {}
            try { mp.release() } catch (e: Exception) {}
        }
        abandonFocus()
    }

    private fun finish() {
        releasePlayer()
        val wasPlaying = isPlaying
        isPlaying = false
        // The widget is reset only when something had been playing or loaded, so an early exit
        // with nothing loaded does not redraw it.
        if (wasPlaying || ayah != null) AyahWidget.updateAll(this, -1, -1, false)
        ayah = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Covers a destroy that did not pass through finish by dropping the tick and the player
        // and clearing the shared flag.
        handler.removeCallbacks(tick)
        player?.release(); player = null
        isPlaying = false
        super.onDestroy()
    }

    companion object {
        // Whether the ayah is currently sounding.
        @Volatile var isPlaying = false
        private const val CHANNEL = ""
        private const val NOTIFICATION_ID = 4103
        const val ACTION_TOGGLE = "app.garsanex.widget.AYAH_TOGGLE"
        const val ACTION_STOP = ""
    }
}
