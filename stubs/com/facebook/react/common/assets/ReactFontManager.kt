// Stand-in for React Native's font manager (see com/facebook/react/ReactNative.kt): a family is
// loaded from the app's assets/fonts when it is there, else from the system by name.
package com.facebook.react.common.assets

import android.content.res.AssetManager
import android.graphics.Typeface

class ReactFontManager {
  private val cache = HashMap<String, Typeface>()

  fun getTypeface(family: String, style: Int, assets: AssetManager): Typeface =
    cache.getOrPut("$family/$style") {
      listOf(".ttf", ".otf").firstNotNullOfOrNull { ext ->
        try { Typeface.create(Typeface.createFromAsset(assets, "fonts/$family$ext"), style) } catch (e: RuntimeException) { null }
      } ?: Typeface.create(family, style)
    }

  companion object {
    private val instance = ReactFontManager()
    @JvmStatic fun getInstance() = instance
  }
}
