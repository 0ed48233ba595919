package app.garsanex

import android.os.Looper
import com.facebook.react.ReactHost
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the app as the launcher does and returns the host that holds its modules. */
fun startApp(): ReactHost =
  (Robolectric.buildActivity(MainActivity::class.java).setup().get().application as MainApplication).reactHost

/** Runs the main looper until [done], for at most [ms] of real time. */
fun until(ms: Long = 20_000, done: () -> Boolean) {
  val end = System.currentTimeMillis() + ms
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(5)
  }
}
