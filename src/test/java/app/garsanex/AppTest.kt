/*
 * Drives MainActivity under Robolectric and checks what a launch wires up: the entry point, the
 * splash manager and the React host all bound to the activity, plus the host's module names. It
 * then checks how launch intents are kept or dropped, using deep-link intents built by link(). A
 * notice tap delivered by newIntent is read back through the widget module's takeNoticeTap, which
 * hands the tap over once. A back press is expected to finish the activity.
 */
package app.garsanex

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import app.garsanex.widget.NoticeTap
import com.facebook.react.ReactNativeApplicationEntryPoint
import expo.modules.splashscreen.SplashScreenManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * A getter, so each use reads the host of the application Robolectric made for the current test.
   */
  private val host get() = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
  private fun link() = Intent(Intent.ACTION_VIEW, Uri.parse("garsanex://prayer/fajr"))

  /** The start example: the README's start command runs this test alone. */
  @Test fun starts() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertSame(activity, SplashScreenManager.activity)
    assertSame(activity, host.activity)
    assertEquals("main", host.component)
    assertEquals(
      listOf("GarsanexCar", "GarsanexFocus", "GarsanexListener", "GarsanexText", "GarsanexTv", "GarsanexUpdate", "GarsanexWidget"),
      host.modules.keys.toList(),
    )
    // GarsanexCar's OnCreate installs the listener that turns the car's saved place into an event.
    assertTrue(app.garsanex.car.CarPlace.onSaved != null)
    println("Started ${activity.application.javaClass.simpleName}, ${activity.javaClass.simpleName} (splash, component \"${host.component}\") with modules ${host.modules.keys}")
  }

  @Test fun replayedLinkIsForgottenAndAFreshOneKept() {
    // Creating with a saved-state Bundle acts as a restore: the activity's intent comes out as a
    // MAIN/LAUNCHER intent instead of the link it was built with.
    val restored = Robolectric.buildActivity(MainActivity::class.java, link()).create(Bundle()).get()
    assertEquals(Intent.ACTION_MAIN, restored.intent.action)
    assertTrue(restored.intent.hasCategory(Intent.CATEGORY_LAUNCHER))
    // An intent relaunched from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, and its data
    // is expected to be cleared, while a fresh link keeps its data string.
    val history = link().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
    assertNull(Robolectric.buildActivity(MainActivity::class.java, history).create().get().intent.data)
    assertEquals("garsanex://prayer/fajr", Robolectric.buildActivity(MainActivity::class.java, link()).create().get().intent.dataString)
  }

  @Test fun newestIntentIsKeptAndItsNoticeTapReachesTheWidgetModule() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val tap = NoticeTap.withTap(link(), "asr", 1_700_000_000_000)
    controller.newIntent(tap)
    assertSame(tap, controller.get().intent)
    val taken = JSONObject(host.call("GarsanexWidget", "takeNoticeTap") as String)
    assertEquals("asr", taken.getString("prayer"))
    // A second take returns an empty string, so the tap is handed over only once.
    assertEquals("", host.call("GarsanexWidget", "takeNoticeTap"))
  }

  @Test fun backPressGoesTheDefaultWay() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    @Suppress("DEPRECATION") activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
