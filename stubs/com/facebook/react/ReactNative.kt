// Stand-in for React Native, which loads this app's JS and cannot run on a JVM: only the members
// the app calls. The host keeps the app's Expo modules, creates them when the activity starts,
// lets a caller invoke their functions by name and collects the events they send.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CopyOnWriteArrayList

interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

/** Loads React Native's native side; here there is none, so it only notes the load. */
object ReactNativeApplicationEntryPoint {
  @Volatile var loaded = false
    private set

  fun loadReactNative(context: Context) {
    loaded = true
  }
}

class ReactHost(val context: Context, val packages: List<ReactPackage>) {
  /** An event a module (source: its name) or a view (source: the view) sent to JS. */
  data class Event(val source: Any, val name: String, val body: Map<String, Any?>?)

  val modules = LinkedHashMap<String, Module>()
  val events = CopyOnWriteArrayList<Event>()
  var activity: Activity? = null
    private set
  var component: String? = null
    private set

  /** Starts the JS app's component in the activity; the first start creates every module. */
  fun start(activity: Activity, component: String?) {
    this.activity = activity
    this.component = component
    if (modules.isNotEmpty()) return
    val app = AppContext(this)
    for (type in packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules }) {
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = app
      modules[module.definitionData.name] = module
    }
    modules.values.forEach { m -> m.definitionData.onCreate.forEach { it() } }
  }

  fun onNewIntent(intent: Intent) =
    modules.values.forEach { m -> m.definitionData.onNewIntent.forEach { it(intent) } }

  /** Tears the JS app down: every module's OnDestroy runs. */
  fun destroy() {
    modules.values.forEach { m -> m.definitionData.onDestroy.forEach { it() } }
    modules.clear()
  }

  /** Calls a module's Function as JS does; numbers are converted to the declared types. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val f = modules.getValue(module).definitionData.functions.getValue(function)
    return f.body(f.convert(args.toList()))
  }

  /** Calls an AsyncFunction; the returned promise settles with its result or error. */
  fun callAsync(module: String, function: String, vararg args: Any?): Promise {
    val f = modules.getValue(module).definitionData.functions.getValue(function)
    val promise = Promise()
    val takesPromise = f.types.lastOrNull() == Promise::class.java
    try {
      val result = f.body(f.convert(if (takesPromise) args.toList() + promise else args.toList()))
      if (!takesPromise) promise.resolve(result)
    } catch (e: Exception) {
      promise.reject(e)
    }
    return promise
  }

  /** Creates the view a module defines, as JS does when it renders it. */
  fun createView(module: String, context: Context): View {
    val v = modules.getValue(module).definitionData.view!!
    return v.type.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, AppContext(this))
  }

  /** Delivers a prop to a view made by [createView]. */
  fun setProp(module: String, view: View, name: String, value: Any?) {
    val p = modules.getValue(module).definitionData.view!!.props.getValue(name)
    p.body(p.convert(listOf(view, value)))
  }
}

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  protected val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = reactHost.start(activity, mainComponentName)

  open fun onNewIntent(intent: Intent) = reactHost.onNewIntent(intent)
}

open class ReactActivity : Activity() {
  private var reactDelegate: ReactActivityDelegate? = null

  open fun getMainComponentName(): String? = null

  val mainComponentName: String?
    @JvmName("mainComponentNameValue") get() = getMainComponentName()

  protected open fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegate(this, mainComponentName)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactDelegate = createReactActivityDelegate().also { it.onCreate(savedInstanceState) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    reactDelegate?.onNewIntent(intent)
  }

  /** No JS back handler runs here, so a back press goes the default way. */
  @Deprecated("Deprecated in Android")
  override fun onBackPressed() = invokeDefaultOnBackPressed()

  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
