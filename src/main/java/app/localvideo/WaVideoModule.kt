/*
 * Exposes local video controls to JavaScript as an Expo module named WaVideo, passing the work on
 * to LocalVideoSender and VideoBridge. On creation it gives the sender the application context and
 * routes bridge events through sendEvent. On destroy it clears that emitter, then stops the
 * bridge. Activity background and foreground changes are passed on to the sender. Camera
 * permission always settles as the string "granted" or "denied".
 */
package app.localvideo

import android.Manifest
import android.content.pm.PackageManager
import app.videoview.configureWaVideoView
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.waaudiotap.video.WaVideoView

class WaVideoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("WaVideo")

    // These are the event names this module declares for sendEvent, which the emitter set in
    // OnCreate calls.
    Events("videoState", "localVideo", "callMediaStats", "callMediaStall")

    OnCreate {
      val ctx = appContext.reactContext
      LocalVideoSender.setContext(ctx?.applicationContext)
      VideoBridge.setEmitter { name, body -> sendEvent(name, body) }
    }

    OnActivityEntersBackground { LocalVideoSender.setBackground(true) }
    OnActivityEntersForeground { LocalVideoSender.setBackground(false) }

    OnDestroy {
      VideoBridge.setEmitter(null)
      VideoBridge.stop("module_destroy", emitFinal = true)
    }

    // The optional string argument is accepted but not used.
    AsyncFunction("videoStart") { _: String? -> VideoBridge.start() }

    // Always returns true.
    Function("videoViaAudio") { true }

    AsyncFunction("videoStop") { VideoBridge.stop() }

    // The flag is inverted because the sender is told whether the user turned the camera off.
    Function("cameraEnabled") { enabled: Boolean ->
      LocalVideoSender.setUserCameraOff(!enabled)
    }

    Function("cameraFlip") { LocalVideoSender.flipCameraAsync() }

    Function("localVideoSource") { LocalVideoSender.getLastSource() }

    AsyncFunction("cameraPermission") { promise: Promise ->
      val ctx = appContext.reactContext
      // An existing grant resolves at once without prompting; a null context falls through to the
      // request path.
      if (ctx != null &&
        ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
      ) {
        promise.resolve("granted")
        return@AsyncFunction
      }
      val perms = appContext.permissions
      if (perms == null) {
        promise.resolve("denied")
        return@AsyncFunction
      }
      try {
        // An exception from the request resolves "denied" rather than rejecting, so callers only
        // ever see the two strings.
        perms.askForPermissions(PermissionCallback(promise), Manifest.permission.CAMERA)
      } catch (e: Throwable) {
        promise.resolve("denied")
      }
    }

    View(WaVideoView::class) { configureWaVideoView() }
  }

  private class PermissionCallback(
    private val promise: Promise,
  ) : PermissionsResponseListener {
    override fun onResult(result: Map<String, PermissionsResponse>) {
      // A result with no CAMERA entry counts as denied.
      val ok = result[Manifest.permission.CAMERA]?.status ==
        PermissionsStatus.GRANTED
      promise.resolve(if (ok) "granted" else "denied")
    }
  }
}
