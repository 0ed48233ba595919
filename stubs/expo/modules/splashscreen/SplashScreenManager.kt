// Stand-in for Expo's splash screen (see com/facebook/react/ReactNative.kt): it notes the
// activity that shows the splash screen until the JS app hides it.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = activity
  }
}
