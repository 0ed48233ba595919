/*
 * Checks which callers CarService's media session lets connect. install() registers a package in
 * the shadow package manager with a uid, flags and an installer source. connects() builds a
 * MediaBrowser from a context that reports that package while the binder reports that uid, then
 * returns whether the connection completed. The expected outcome: the app itself, an updated
 * system app and a store-installed app connect. Refused are an app installed from another source,
 * a known package name under a uid other than its installed one, a package not installed here, and
 * an unlisted system app.
 */
package app.garsanex.car

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class CarControllersTest {
  private val app = RuntimeEnvironment.getApplication()
  private val cn = ComponentName(app, CarService::class.java)
  private val car = Robolectric.buildService(CarService::class.java)

  @After fun end() { car.destroy() }

  private fun install(pkg: String, uid: Int, flags: Int = 0, installer: String? = null) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = pkg
      applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.uid = uid; it.flags = flags }
    })
    shadowOf(app.packageManager).setInstallSourceInfo(pkg, installer, installer)
  }

  private fun connects(pkg: String, uid: Int): Boolean {
    // Only the package name is faked; every other call goes to the real application context.
    val host = object : ContextWrapper(app) { override fun getPackageName() = pkg }
    ShadowBinder.setCallingUid(uid)
    val future = MediaBrowser.Builder(host, SessionToken(app, cn)).buildAsync()
    shadowOf(Looper.getMainLooper()).idle()
    // A zero timeout: after the main looper idles, the connection has either completed or is
    // counted as refused.
    return runCatching { future.get(0, TimeUnit.SECONDS).release() }.isSuccess
  }

  @Test fun thisAppAndListedSystemOrStoreHostsConnectOthersAreRefused() {
    val service = car.create().get()
    // Binding CarService's component hands back this instance's binder, so each browser reaches
    // the service under test.
    shadowOf(app).setComponentNameAndServiceForBindService(cn, service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
    install("com.google.android.projection.gearhead", 10100, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
    install("com.google.android.googlequicksearchbox", 10101, installer = "com.android.vending")
    install("com.google.android.carassistant", 10102, installer = "com.example.files")
    install("com.example.car", 10104, ApplicationInfo.FLAG_SYSTEM)
    assertEquals(
      listOf(true, true, true, false, false, false, false),
      listOf(
        connects(app.packageName, Process.myUid()),
        connects("com.google.android.projection.gearhead", 10100),
        connects("com.google.android.googlequicksearchbox", 10101),
        connects("com.google.android.carassistant", 10102),
        connects("com.google.android.projection.gearhead", 10200),
        connects("com.android.bluetooth", 10103),
        connects("com.example.car", 10104),
      ),
    )
  }
}
