/*
 * These Robolectric tests drive WaVideo and WaCameraPreview calls through a Host. They answer the
 * camera permission prompt, then wait for localVideo events and check their state, reason and
 * source. Each wait clears the collected events, so the next wait only sees newer ones. The Host
 * is destroyed after every test.
 */
package app.localvideo

import Host
import android.hardware.camera2.CameraManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** The local camera's jobs through WaVideoModule and WaCameraPreviewModule, with a front and a back camera. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
  /**
   * The Host's printed lines go into a concurrent list, so lines added on other threads are seen
   * by the permission test's last-line check.
   */
  private val printed = CopyOnWriteArrayList<String>()
  private val host = Host { printed.add(it) }

  @After
  fun tearDown() = host.destroy()

  /**
   * The reason must match too, so a null reason only matches an event without one. The result is
   * nullable, which is why the tests assert on it.
   */
  private fun localVideo(state: String, reason: String? = null) =
    host.awaitEvent("WaVideo", "localVideo") { it["state"] == state && it["reason"] == reason }.also { host.events.clear() }

  /**
   * Grants the camera first and expects the front camera as the default source.
   */
  private fun startCall() {
    host.answerPermission("CAMERA", true)
    host.call("WaVideo.videoStart")
    assertEquals("front", localVideo("on")?.body?.get("source"))
  }

  @Test
  fun cameraPermissionIsGrantedWhenHeldAndDeniedWhenRefused() {
    // With no answer yet, the call is still pending after 100 ms.
    assertEquals(true, host.call("WaVideo.cameraPermission", timeoutMs = 100).pending)
    host.answerPermission("CAMERA", false)
    assertEquals("WaVideo.cameraPermission -> denied", printed.last())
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
    // No source is reported before any call starts.
    assertEquals(null, host.call("WaVideo.localVideoSource").value)
    // The preview is shown before the call and hidden at the end.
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
    // Removes both cameras, so even with permission granted, videoStart reports off with
    // no_camera.
    listOf("0", "1").forEach { shadowOf(host.app.getSystemService(CameraManager::class.java)).removeCamera(it) }
    host.answerPermission("CAMERA", true)
    host.call("WaVideo.videoStart")
    assertNotNull(localVideo("off", "no_camera"))
  }
}
