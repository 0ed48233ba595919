// Stand-in for Expo's module DSL (see com/facebook/react/ReactNative.kt): a definition records
// each function, event, lifecycle block and view by name for the host.
package expo.modules.kotlin.modules

import android.content.Intent
import android.view.View
import com.facebook.react.ReactHost
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext

  val definitionData by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  /**
   * Appends the event to the host's events list, tagged with this module's name, instead of
   * emitting it to JS as Expo's sendEvent does.
   */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.host.events += ReactHost.Event(definitionData.name, name, body)
  }
}

/** A function or prop body with its declared parameter types, which JS numbers are converted to. */
class FunctionSpec(val types: List<Class<*>>, val body: (List<Any?>) -> Any?) {
  /**
   * Only Number arguments are converted, by the declared type at the same index; other arguments
   * pass through unchecked, whereas Expo converts each argument to its declared type.
   */
  fun convert(args: List<Any?>) = args.mapIndexed { i, a ->
    if (a !is Number) a else when (types.getOrNull(i)?.kotlin?.javaObjectType) {
      Int::class.javaObjectType -> a.toInt()
      Long::class.javaObjectType -> a.toLong()
      Float::class.javaObjectType -> a.toFloat()
      Double::class.javaObjectType -> a.toDouble()
      else -> a
    }
  }
}

class ViewDefinition(val type: Class<out View>) {
  val events = ArrayList<String>()
  val props = HashMap<String, FunctionSpec>()
}

class ModuleDefinitionData {
  var name = ""
  val events = ArrayList<String>()
  val functions = HashMap<String, FunctionSpec>()
  val onCreate = ArrayList<() -> Unit>()
  val onDestroy = ArrayList<() -> Unit>()
  val onNewIntent = ArrayList<(Intent) -> Unit>()
  var view: ViewDefinition? = null
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).data

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  @PublishedApi internal val data = ModuleDefinitionData()

  fun Name(name: String) { data.name = name }
  fun Events(vararg names: String) { data.events += names }
  fun OnCreate(body: () -> Unit) { data.onCreate += body }
  fun OnDestroy(body: () -> Unit) { data.onDestroy += body }
  fun OnNewIntent(body: (Intent) -> Unit) { data.onNewIntent += body }

  fun Function(name: String, body: () -> Any?) { data.functions[name] = FunctionSpec(emptyList()) { body() } }
  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    data.functions[name] = FunctionSpec(listOf(P0::class.java)) { body(it[0] as P0) }
  }
  inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) {
    data.functions[name] = FunctionSpec(listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }
  }
  inline fun <reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> Any?) {
    data.functions[name] = FunctionSpec(listOf(P0::class.java, P1::class.java, P2::class.java)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }
  }
  inline fun <reified P0, reified P1, reified P2, reified P3> Function(name: String, crossinline body: (P0, P1, P2, P3) -> Any?) {
    data.functions[name] = FunctionSpec(listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }
  }

  // The host settles an AsyncFunction's promise with its result, or hands it the promise when
  // the body takes one last.
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)
  /**
   * Registered exactly like Function, so the body runs when called, not on the background queue
   * Expo gives AsyncFunction bodies.
   */
  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) = Function(name, body)
  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) = Function(name, body)

  inline fun <reified V : View> View(type: KClass<V>, block: ViewDefinitionBuilder<V>.() -> Unit) {
    data.view = ViewDefinitionBuilder<V>(ViewDefinition(type.java)).apply(block).definition
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<V : View>(@PublishedApi internal val definition: ViewDefinition) {
  fun Events(vararg names: String) { definition.events += names }
  inline fun <reified P> Prop(name: String, crossinline body: (V, P) -> Unit) {
    definition.props[name] = FunctionSpec(listOf(View::class.java, P::class.java)) { body(it[0] as V, it[1] as P) }
  }
}
