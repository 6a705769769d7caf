package app.localvideo

import Host
import android.hardware.camera2.CameraManager
import expo.modules.kotlin.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The local camera's jobs through WaVideoModule and WaCameraPreviewModule, with a front and a back camera. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
  private val host = Host {}

  @After
  fun tearDown() = host.destroy()

  private fun localVideo(state: String, reason: String? = null) =
    host.awaitEvent("WaVideo", "localVideo") { it["state"] == state && it["reason"] == reason }.also { host.events.clear() }

  private fun startCall() {
    host.answerPermission("CAMERA", true)
    host.call("WaVideo.videoStart")
    assertEquals("front", localVideo("on")?.body?.get("source"))
  }

  @Test
  fun cameraPermissionIsGrantedWhenHeldAndDeniedWhenRefused() {
    var answer: Any? = null
    host.definition("WaVideo").functions["cameraPermission"]!!.call(emptyList(), object : Promise {
      override fun resolve(value: Any?) {
        answer = value
      }

      override fun reject(code: String, message: String?, cause: Throwable?) = Unit
    })
    assertEquals(null, answer)
    host.answerPermission("CAMERA", false)
    assertEquals("denied", answer)
    host.answerPermission("CAMERA", true)
    assertEquals("granted", host.call("WaVideo.cameraPermission").value)
  }

  @Test
  fun cameraEnabledTurnsTheCameraOffAndOn() {
    startCall()
    host.call("WaVideo.cameraEnabled", false)
    assertNotNull(localVideo("off", "user_off"))
    host.call("WaVideo.cameraEnabled", true)
    assertNotNull(localVideo("on"))
  }

  @Test
  fun cameraFlipSwitchesToTheBackCameraWithThePreviewShown() {
    assertEquals(null, host.call("WaVideo.localVideoSource").value)
    host.showView("WaCameraPreview")
    startCall()
    host.call("WaVideo.cameraFlip")
    assertEquals("back", localVideo("on")?.body?.get("source"))
    assertEquals("back", host.call("WaVideo.localVideoSource").value)
    host.hideView("WaCameraPreview")
  }

  @Test
  fun backgroundClosesTheCameraAndForegroundReopensIt() {
    startCall()
    host.background(true)
    assertNotNull(localVideo("off", "background"))
    host.background(false)
    assertNotNull(localVideo("on"))
  }

  @Test
  fun withoutACameraTheLocalVideoIsOff() {
    listOf("0", "1").forEach { shadowOf(host.app.getSystemService(CameraManager::class.java)).removeCamera(it) }
    host.answerPermission("CAMERA", true)
    host.call("WaVideo.videoStart")
    assertNotNull(localVideo("off", "no_camera"))
  }
}
