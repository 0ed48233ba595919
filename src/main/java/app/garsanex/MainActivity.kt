package app.garsanex

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate so the replayed intent is already replaced when the activity
    // starts.
    forgetReplayedLink(savedInstanceState)
    // Set the splash screen before onCreate runs
    SplashScreenManager.registerOnActivity(this)
    // The saved state is not passed on, so nothing is restored from it and every creation starts
    // fresh.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag [DefaultNewArchitectureEntryPoint.fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  /**
    * Up to Android R, root activities are moved to the background instead of being finished.
    */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack(false) returns false when this activity is not the task root; only then is
      // it finished.
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    // Android S and later use the default back button implementation.
    super.invokeDefaultOnBackPressed()
  }

  /** When the activity is restored from a saved state or relaunched from recents, replace the replayed intent with a plain launcher start so an old link is not handled again. */
  private fun forgetReplayedLink(saved: Bundle?) {
    val launch = intent ?: return
    // Either condition counts as a replay: a saved bundle means a restore, and the history flag
    // means the activity was started from recents with its original intent.
    if ((saved != null || (launch.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0))
      setIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(this, MainActivity::class.java))
  }

  /** Keeps the newest intent as the activity's intent before passing it on. */
  override fun onNewIntent(intent: Intent) {
    // Set first so later getIntent() calls return this intent rather than the launch one.
    setIntent(intent)
    super.onNewIntent(intent)
  }
}
