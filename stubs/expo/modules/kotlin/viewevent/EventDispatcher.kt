// Stand-in for Expo's view event delegate (see com/facebook/react/ReactNative.kt).
package expo.modules.kotlin.viewevent

import com.facebook.react.ReactHost
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>) = { body: Map<String, Any?> ->
    view.appContext.host.events += ReactHost.Event(view, property.name, body)
  }
}
