/*
 * Hands React Native one ExpoModulesPackage built over the app's seven Expo module classes.
 */
package com.facebook.react

import android.app.Application
import app.garsanex.car.GarsanexCarModule
import app.garsanex.focus.GarsanexFocusModule
import app.garsanex.listener.GarsanexListenerModule
import app.garsanex.text.GarsanexTextModule
import app.garsanex.tv.GarsanexTvModule
import app.garsanex.update.GarsanexUpdateModule
import app.garsanex.widget.GarsanexWidgetModule
import expo.modules.ExpoModulesPackage

/**
 * The app's packages: what autolinking generates in a real build, here the app's own Expo modules.
 */
class PackageList(application: Application) {
  /**
   * This is a getter, not a stored list: each read builds a new ArrayList and a new
   * ExpoModulesPackage, so a caller that changes the result leaves later reads untouched.
   */
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(
      ExpoModulesPackage(
        listOf(
          GarsanexCarModule::class.java,
          GarsanexFocusModule::class.java,
          GarsanexListenerModule::class.java,
          GarsanexTextModule::class.java,
          GarsanexTvModule::class.java,
          GarsanexUpdateModule::class.java,
          GarsanexWidgetModule::class.java,
        ),
      ),
    )
}
