// Stand-in for Expo modules core: the ModuleDefinition { } builder and what it builds, for the host to run.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

/**
 * A function JS can call. [call] gets the arguments and the caller's promise: a function whose last
 * argument is a Promise settles it itself; any other resolves it with its return value, and a throw
 * rejects it.
 */
class FunctionDefinition(private val invoke: (List<Any?>, Promise) -> Unit) {
  fun call(args: List<Any?>, promise: Promise) {
    // A Kotlin Unit reaches JS as undefined.
    val settle = object : Promise by promise {
      override fun resolve(value: Any?) = promise.resolve(if (value == Unit) null else value)
    }
    try {
      invoke(args, settle)
    } catch (t: Throwable) {
      promise.reject("ERR_FUNCTION", t.message ?: t.javaClass.simpleName, t)
    }
  }
}

class ViewDefinition<T : ExpoView>(val viewClass: KClass<T>) {
  var name: String = viewClass.java.simpleName

  /** Makes the view as the host does, from (Context, AppContext). */
  fun create(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
}

class ViewDefinitionBuilder<T : ExpoView>(internal val definition: ViewDefinition<T>) {
  @Suppress("FunctionName")
  fun Name(name: String) {
    definition.name = name
  }
}

class ModuleDefinitionData {
  var name: String = ""
  val events = ArrayList<String>()
  var onCreate: (() -> Unit)? = null
  var onDestroy: (() -> Unit)? = null
  var onBackground: (() -> Unit)? = null
  var onForeground: (() -> Unit)? = null
  val functions = LinkedHashMap<String, FunctionDefinition>()
  val views = ArrayList<ViewDefinition<*>>()
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) {
    data.name = name
  }

  fun Events(vararg names: String) {
    data.events.addAll(names)
  }

  fun OnCreate(body: () -> Unit) {
    data.onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    data.onDestroy = body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    data.onBackground = body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    data.onForeground = body
  }

  fun <T : ExpoView> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit = {}) {
    val view = ViewDefinition(viewClass)
    ViewDefinitionBuilder(view).body()
    data.views.add(view)
  }

  /**
   * In this stub a sync Function settles a promise just as an AsyncFunction does, unlike Expo,
   * where a Function hands its value back to JS synchronously and only an AsyncFunction gives JS a
   * promise.
   */
  fun Function(name: String, body: () -> Any?) =
    define(name) { _, p -> p.resolve(body()) }

  /**
   * Arguments are only cast, and a missing one is read as null, while Expo converts each JS value
   * to the parameter's type.
   */
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    define(name) { a, p -> p.resolve(body(a.getOrNull(0) as P0)) }

  fun AsyncFunction(name: String, body: () -> Any?) =
    define(name) { _, p -> p.resolve(body()) }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name) { a, p ->
      if (isPromise(typeOf<P0>().classifier)) body(p as P0) else p.resolve(body(a.getOrNull(0) as P0))
    }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    define(name) { a, p ->
      if (isPromise(typeOf<P1>().classifier)) body(a.getOrNull(0) as P0, p as P1)
      else p.resolve(body(a.getOrNull(0) as P0, a.getOrNull(1) as P1))
    }

  fun isPromise(classifier: Any?): Boolean = classifier == Promise::class

  fun define(name: String, invoke: (List<Any?>, Promise) -> Unit) {
    data.functions[name] = FunctionDefinition(invoke)
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data
