/*
 * Lets JavaScript take full audio focus with `request` and give it up with `release(delayMs)`,
 * which schedules abandonment on the main looper. A new `request` cancels any pending release, so
 * a quick release followed by request keeps focus without a gap. All system focus changes go
 * through one listener that maps the four known codes to strings and emits them as `focusChange`.
 * On API 26 and later a single `AudioFocusRequest` is built lazily and reused for both requesting
 * and abandoning, while older versions use the listener-based calls.
 */
package app.garsanex.focus

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Audio focus for JS: `request` takes focus, `release` abandons it after a
 * delay, and focus changes are sent as `focusChange` events.
 */
class GarsanexFocusModule : Module() {
  /**
   * Kept so abandoning passes the very object that was requested; it stays null until the first
   * request on API 26+, so abandoning before that does nothing there.
   */
  private var request: AudioFocusRequest? = null
  private val main = Handler(Looper.getMainLooper())
  /**
   * One shared Runnable instance, so `removeCallbacks` can cancel a pending release.
   */
  private val releaseLater = Runnable { abandonNow() }
  private val listener = AudioManager.OnAudioFocusChangeListener { change ->
    val name = when (change) {
      AudioManager.AUDIOFOCUS_GAIN -> "gain"
      AudioManager.AUDIOFOCUS_LOSS -> "loss"
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "loss-transient"
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> "loss-transient-can-duck"
      else -> null
    }
    // Unknown codes are only logged, by number, and send no event.
    Log.i(TAG, "focus change: ${name ?: change}")
    name?.let {
      try {
        sendEvent("focusChange", mapOf("change" to it))
      } catch (error: Exception) {
        Log.w(TAG, "focus change not delivered: $error")
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("GarsanexFocus")
    Events("focusChange")

    Function("request") {
      main.removeCallbacks(releaseLater)
      // Without a React context it reports "granted" without asking the system.
      val manager = audioManager() ?: return@Function "granted"
      val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.requestAudioFocus(focusRequest())
      } else {
        @Suppress("DEPRECATION")
        manager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
      }
      val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      Log.i(TAG, "focus request: ${if (granted) "granted" else "denied"}")
      if (granted) "granted" else "denied"
    }

    Function("release") { delayMs: Double ->
      main.removeCallbacks(releaseLater)
      // Fractions are dropped and negatives become 0, e.g. 1500.7 → 1500 ms; any earlier pending
      // release is replaced.
      main.postDelayed(releaseLater, delayMs.toLong().coerceAtLeast(0))
    }

    OnDestroy {
      main.removeCallbacks(releaseLater)
      // The pending delayed release is cancelled first, and focus is abandoned at once.
      abandonNow()
    }
  }

  private fun abandonNow() {
    val manager = audioManager() ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      request?.let { manager.abandonAudioFocusRequest(it) }
    } else {
      @Suppress("DEPRECATION")
      manager.abandonAudioFocus(listener)
    }
    Log.i(TAG, "focus abandoned")
  }

  private fun audioManager(): AudioManager? =
    appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  private fun focusRequest(): AudioFocusRequest {
    // Reuses the cached request so later abandon calls match it.
    request?.let { return it }
    return AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
      .setAudioAttributes(ATTRIBUTES)
      // pause instead of being ducked
      .setWillPauseWhenDucked(true)
      .setAcceptsDelayedFocusGain(false)
      .setOnAudioFocusChangeListener(listener, main)
      .build()
      .also { request = it }
  }

  companion object {
    private const val TAG = "GarsanexFocus"
    private val ATTRIBUTES = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()
  }
}
