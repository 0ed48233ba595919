package app.garsanex

import com.facebook.react.ReactHost
import org.robolectric.Robolectric

/** Starts the app as the launcher does and returns the host that holds its modules. */
fun startApp(): ReactHost =
  (Robolectric.buildActivity(MainActivity::class.java).setup().get().application as MainApplication).reactHost
