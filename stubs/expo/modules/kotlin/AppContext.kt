// Stand-in for Expo's module runtime (see com/facebook/react/ReactNative.kt).
package expo.modules.kotlin

import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.kotlin.exception.CodedException

/** What a module reaches of the app: the application context and the current activity. */
class AppContext(val host: ReactHost) {
  val reactContext: Context? get() = host.context
  val currentActivity get() = host.activity
}

/** The JS promise an AsyncFunction settles. */
class Promise {
  @Volatile var settled = false
    private set
  @Volatile var value: Any? = null
    private set
  @Volatile var error: CodedException? = null
    private set

  fun resolve(value: Any?) {
    if (settled) return
    this.value = value
    settled = true
  }

  fun reject(code: String, message: String?, cause: Throwable?) = reject(CodedException(code, message, cause))

  fun reject(e: Throwable) {
    if (settled) return
    error = e as? CodedException ?: CodedException("ERR_UNEXPECTED", e.toString(), e)
    settled = true
  }
}
