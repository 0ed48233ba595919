// Stand-in for Expo's coded error (see com/facebook/react/ReactNative.kt).
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
