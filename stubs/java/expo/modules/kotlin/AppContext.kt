// Stand-in for Expo modules core (expo.modules.kotlin.AppContext): what the host hands each module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.interfaces.permissions.Permissions

/** [events] is the host's end of Module.sendEvent: (module, event name, body). */
class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  val permissions: Permissions?,
  val events: (Any, String, Map<String, Any?>) -> Unit,
)
