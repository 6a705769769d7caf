/*
 * Handles the device side of a call: it routes communication audio to the speaker, a headset or
 * the earpiece, checks and launches activities, and asks app-ops about an operation. The routing,
 * launch and app-ops methods catch every Throwable and answer false or null instead of throwing.
 * The object keeps no state between calls.
 */
package call.audio

import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Process
import android.util.Log

/** Audio routing, full-screen intents and the vendor permission pages. */
internal object CallDeviceHelper {
  private const val TAG = "WaCallDevice"

  val permissionActivities = listOf(
    "com.miui.permcenter.permissions.PermissionsEditorActivity",
    "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
  )

  /**
   * Any of these device types beats the earpiece when the speaker is off.
   */
  private val HEADSETS = setOf(
    AudioDeviceInfo.TYPE_WIRED_HEADSET,
    AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
    AudioDeviceInfo.TYPE_USB_HEADSET,
    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLE_HEADSET,
  )

  /** The speaker when [speakerOn], else a headset when one is there, else the earpiece. */
  fun routeCommunicationAudio(audioManager: AudioManager, speakerOn: Boolean): Boolean {
    return try {
      // From Android 12 on, routing picks a communication device. Older versions only toggle the
      // speakerphone flag.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val devices = audioManager.availableCommunicationDevices
        val target = if (speakerOn) {
          devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        } else {
          // The first headset in the system's list wins, whatever its kind.
          devices.firstOrNull { it.type in HEADSETS }
            ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
        }
        // With no target, speaker off clears the chosen device so the system default applies, and
        // reports true. Speaker on with no built-in speaker listed reports false.
        if (target == null) {
          if (!speakerOn) audioManager.clearCommunicationDevice()
          !speakerOn
        } else {
          // The result of setCommunicationDevice is returned as is.
          audioManager.setCommunicationDevice(target)
        }
      } else {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = speakerOn
        // The deprecated flag gives no result, so this path reports success.
        true
      }
    } catch (t: Throwable) {
      Log.w(TAG, "route speaker=$speakerOn", t)
      false
    }
  }

  fun canUseFullScreenIntent(context: Context?): Boolean {
    if (context == null) return false
    // Before Android 14, full-screen intents need no separate grant.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
    val nm = context.getSystemService(NotificationManager::class.java) ?: return false
    return nm.canUseFullScreenIntent()
  }

  fun startIntentSafely(context: Context, activity: Activity?, intent: Intent): Boolean {
    return try {
      // An intent with no matching activity is not started, and the method returns false.
      if (intent.resolveActivity(context.packageManager) == null) return false
      if (activity != null) {
        activity.startActivity(intent)
      } else {
        // Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. The flag goes on a
        // copy, so the caller's intent keeps its flags.
        context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      true
    } catch (t: Throwable) {
      Log.w(TAG, "start ${intent.action}", t)
      false
    }
  }

  /** Whether the app-ops check of [op] allows this app; null when it can't be asked. */
  fun checkOpAllowed(context: Context?, op: Int): Boolean? {
    if (context == null) return null
    return try {
      val ops = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return null
      // checkOpNoThrow is looked up by reflection with an int op code. Any failure gives null, so
      // callers can tell an unknown answer from a denial.
      val check = AppOpsManager::class.java.getMethod(
        "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
      )
      (check.invoke(ops, op, Process.myUid(), context.packageName) as Int) == AppOpsManager.MODE_ALLOWED
    } catch (t: Throwable) {
      null
    }
  }

  /**
   * Compares the manufacturer and the brand with the listed names, ignoring case. Null build
   * fields count as empty.
   */
  fun isXiaomiDevice(): Boolean =
    Build.MANUFACTURER.orEmpty().equals("xiaomi", ignoreCase = true) ||
      Build.BRAND.orEmpty().lowercase() in setOf("xiaomi", "redmi", "poco")
}
