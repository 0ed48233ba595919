// Stand-in for React Native's PixelUtil (see com/facebook/react/ReactNative.kt), on the real
// display metrics.
package com.facebook.react.uimanager

import android.content.res.Resources
import android.util.TypedValue

object PixelUtil {
  private val metrics get() = Resources.getSystem().displayMetrics

  fun toDIPFromPixel(value: Float): Float = value / metrics.density

  fun toPixelFromDIP(value: Float): Float = value * metrics.density

  fun toPixelFromSP(value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics)

  fun toPixelFromSP(value: Double): Float = toPixelFromSP(value.toFloat())
}
