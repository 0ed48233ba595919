// Stand-in for Expo's app-side entry points, which load the JS app and cannot run on a JVM: only
// the members the app calls (see com/facebook/react/ReactNative.kt for the host).
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

/** The Expo modules an app lists; the host creates each when the JS app starts. */
class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) = ReactHost(context, packageList)
}

/** Hands application events to the listed packages' listeners; this app lists none. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onNewIntent(intent: Intent) = delegate.onNewIntent(intent)
}
