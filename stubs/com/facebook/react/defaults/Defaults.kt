// Stand-in for React Native's defaults (see com/facebook/react/ReactNative.kt).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  val fabricEnabled: Boolean
    get() = true
}

/**
 * fabricEnabled is ignored here; React Native's delegate uses it to enable Fabric.
 */
open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String?,
  fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
