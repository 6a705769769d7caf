// Stand-in for Expo modules core (expo.modules.kotlin.modules.Module): the base class the host creates.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host before it reads [definition]. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Hands the event to the host. */
  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.events(this, name, body)
  }
}
