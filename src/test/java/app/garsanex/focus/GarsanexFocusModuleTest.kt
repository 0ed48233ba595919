/*
 * Tests the GarsanexFocus module against Robolectric's AudioManager shadow. request asks for audio
 * focus and answers granted or denied, and focus changes reported to the system listener reach JS
 * as focusChange events. release gives focus up only after a delay, which a new request in the
 * meantime cancels. The main looper's clock is advanced by hand to step through that delay.
 */
package app.garsanex.focus

import android.media.AudioManager
import android.os.Looper
import app.garsanex.startApp
import com.facebook.react.ReactHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GarsanexFocusModuleTest {
  private val host = startApp()
  /**
   * The shadow records the last focus request with its listener, and the last request abandoned.
   */
  private val audio = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java))
  private fun call(fn: String, vararg args: Any?) = host.call("GarsanexFocus", fn, *args)
  /**
   * Moves the main looper's clock forward by ms, running anything posted within that time, such as
   * a delayed release.
   */
  private fun after(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test fun requestAnswersAndFocusChangesReachJs() {
    assertEquals("granted", call("request"))
    val listener = audio.lastAudioFocusRequest.listener
    listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
    // An unknown focus code produces no event, so only the can-duck change is expected below.
    listener.onAudioFocusChange(12345)
    assertEquals(listOf(ReactHost.Event("GarsanexFocus", "focusChange", mapOf("change" to "loss-transient-can-duck"))), host.events.filter { it.source == "GarsanexFocus" })
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    assertEquals("denied", call("request"))
  }

  @Test fun releaseAbandonsAfterTheDelayUnlessARequestComesBetween() {
    call("request")
    call("release", 500.0)
    // At 499 ms of the 500 ms delay nothing has been abandoned yet.
    after(499)
    assertNull(audio.lastAbandonedAudioFocusRequest)
    // A request while the release is pending cancels it, so even 1000 ms later nothing is
    // abandoned.
    call("request")
    after(1000)
    assertNull(audio.lastAbandonedAudioFocusRequest)
    call("release", 500.0)
    after(500)
    // What is abandoned is the very request object that was last granted.
    assertSame(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
  }
}
