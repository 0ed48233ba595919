// Stand-in for Expo's native view and its events (see com/facebook/react/ReactNative.kt): a view
// event reaches the host's events with the view as its source.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
