/*
 * Drives WaAudioTap's calls through the test Host against a local gateway, with a tone file as
 * microphone and a speaker file as output. It covers the codec hello and its PCM fallbacks, close
 * codes and reconnects, relay routing, and the routing, ringer, window and settings helpers.
 * Progress is read from callAudio events and the gateway's counters.
 */
package call.audio

import Host
import android.app.AppOpsManager
import android.os.Process
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File

/** WaAudioTap's jobs, run through CallAudioModule as the host example joins it, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallAudioTest {
  private val host = Host {}

  @After
  fun tearDown() = host.destroy()

  /**
   * Matches the state and, when reason is given, the reason too; returns null after the timeout.
   */
  private fun callEvent(state: String, reason: String? = null, timeoutMs: Long = 5000) =
    host.awaitEvent("WaAudioTap", "callAudio", timeoutMs) { it["state"] == state && (reason == null || it["reason"] == reason) }

  /** A 440 Hz tone as the microphone, the speaker to a file; returns the speaker file. */
  private fun toneInSpeakerOut(): File {
    // 16000 * 2 * 10 bytes is ten seconds of 16-bit samples at 16 kHz, written low byte first;
    // amplitude 8000 stays well inside the 16-bit range.
    val pcm = ByteArray(16000 * 2 * 10)
    for (i in 0 until pcm.size / 2) {
      val v = (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)).toInt()
      pcm[2 * i] = v.toByte()
      pcm[2 * i + 1] = (v shr 8).toByte()
    }
    host.micFile = File.createTempFile("mic", ".pcm").apply { writeBytes(pcm); deleteOnExit() }
    // The speaker file starts empty, so heard() turns true only once nonzero audio has been
    // written to it.
    return File.createTempFile("speaker", ".pcm").apply { deleteOnExit() }.also { host.speakerFile = it }
  }

  private fun start(query: String): Host.Settled {
    // Granted first, because without it callAudioStart is rejected with mic_permission, as
    // harmlessMistakesAreReported shows.
    host.answerPermission("RECORD_AUDIO", true)
    return host.call("WaAudioTap.callAudioStart", "${host.gateway.url}/call?$query")
  }

  private fun heard(speaker: File) = speaker.exists() && speaker.readBytes().any { it.toInt() != 0 }

  @Test
  fun pcmCallCarriesAudioBothWaysAndStops() {
    val speaker = toneInSpeakerOut()
    assertEquals(null, start("codec=pcm").rejected)
    assertNotNull(callEvent("open"))
    // With no relay, the gateway sends each frame back, so the caller's own tone returns as peer
    // audio.
    assertTrue(host.waitUntil(5000) { host.gateway.framesIn > 20 && heard(speaker) })
    host.call("WaAudioTap.callAudioMute", true)
    host.call("WaAudioTap.callAudioStop")
    assertNotNull(callEvent("closed", "stopped"))
  }

  @Test
  fun opusChosenByHelloCarriesAudioBothWays() {
    // audioCoreInfo must report libopus with selftest=0 before an Opus call is tried.
    assertTrue(host.call("WaAudioTap.audioCoreInfo").value.toString().matches(Regex("libopus .* selftest=0")))
    val speaker = toneInSpeakerOut()
    start("codec=opus1")
    // lastCstats is set once the caller sends a cstats message; the stats event must then name
    // opus1 and carry jbMs.
    assertTrue(host.waitUntil(8000) { heard(speaker) && host.gateway.lastCstats != null })
    val stats = host.awaitEvent("WaAudioTap", "callAudioStats", 4000) { it["codec"] == "opus1" && it.containsKey("jbMs") }
    assertNotNull(stats)
  }

  @Test
  fun withoutHelloFallsBackToPcmAfterOneSecond() {
    // codec=none gets no hello from the gateway, so the call must settle on PCM.
    start("codec=none")
    assertNotNull(callEvent("open"))
    assertTrue(host.waitUntil(3000) { host.gateway.framesIn > 0 })
    assertEquals("pcm", host.awaitEvent("WaAudioTap", "callAudioStats", 4000)?.body?.get("codec"))
  }

  @Test
  fun helloWhoseEncoderCannotOpenFallsBackToPcm() {
    val speaker = toneInSpeakerOut()
    // The hello then carries bitrate 0; the call must still play audio and report pcm.
    start("codec=opus1&bitrate=0")
    assertTrue(host.waitUntil(5000) { heard(speaker) })
    assertEquals("pcm", host.awaitEvent("WaAudioTap", "callAudioStats", 4000)?.body?.get("codec"))
  }

  @Test
  fun harmlessMistakesAreReported() {
    assertEquals("mic_permission", host.call("WaAudioTap.callAudioStart", "${host.gateway.url}/call").rejected)
    host.answerPermission("RECORD_AUDIO", true)
    // With the permission granted, a malformed URL surfaces as an error event with bad_url.
    host.call("WaAudioTap.callAudioStart", "not a url")
    assertNotNull(callEvent("error", "bad_url"))
  }

  @Test
  fun closeCodesEndTheCallButADropReconnects() {
    start("codec=pcm")
    assertNotNull(callEvent("open"))
    // Close code 1001 is a drop: the caller reconnects, reaching a second connection and a second
    // open.
    host.gateway.drop()
    assertNotNull(callEvent("connecting", "reconnect"))
    assertTrue(host.waitUntil(5000) { host.gateway.connections == 2 && host.events.count { it.body["state"] == "open" } == 2 })
    // Code 1008 ends the call as replaced; code 1000, below, ends it as call_ended.
    host.gateway.close(1008, "")
    assertNotNull(callEvent("closed", "replaced"))

    // Cleared so the earlier open events cannot satisfy the next wait.
    host.events.clear()
    start("codec=pcm")
    assertNotNull(callEvent("open"))
    host.gateway.close(1000, "")
    assertNotNull(callEvent("closed", "call_ended"))
  }

  @Test
  fun reconnectGivesUpWithAudioLost() {
    start("codec=pcm")
    assertNotNull(callEvent("open"))
    // Every new connection now gets 503, so reconnect attempts fail until the caller gives up with
    // audio_lost within 20 s.
    host.gateway.refuse = true
    host.gateway.drop()
    assertNotNull(callEvent("error", "audio_lost", 20000))
  }

  @Test
  fun relayRoutesSendLocalAudioThroughTheEngineAndGateOnSilence() {
    host.answerPermission("CAMERA", false)
    host.call("WaVideo.videoStart")
    start("relay=1&media=1")
    // play=local out=local: the mic goes to the engine, whose peer audio goes out on channel 1.
    assertTrue(host.waitUntil(5000) { host.gateway.peerFrames > 10 })
    // The media bridge: the gateway's offer reaches the engine and its answer comes back.
    assertTrue(host.waitUntil(3000) { host.gateway.mediaAnswers > 0 })
    // micVad: silence closes the gate after its backlog, and the gateway is told the mic is idle.
    assertTrue(host.waitUntil(6000) { host.gateway.micIdles > 0 })
    // framesIn minus peerFrames counts the caller's other frames; if it is unchanged over 500 ms,
    // none were sent in that window.
    val frames = host.gateway.framesIn - host.gateway.peerFrames
    host.waitMs(500)
    assertEquals(frames, host.gateway.framesIn - host.gateway.peerFrames)
  }

  @Test
  fun relayOpusWhenTheRouteDeclaresIt() {
    start("relay=1&rcodec=opus1")
    // relayOpusFrames counts the frames the gateway takes as the caller's relay Opus.
    assertTrue(host.waitUntil(5000) { host.gateway.relayOpusFrames > 10 })
    // Through OpusTranscoder: prepare, promote, encodeSecondary, then decode.
    val holder = TranscoderHolder()
    // Both calls must return true here, and getTranscoder is then expected to be non-null.
    assertTrue(holder.prepare() && holder.promote(true))
    // 640 bytes are 320 16-bit samples; only the high bytes are set, so the input is not silent.
    val pcm = ByteArray(640) { if (it % 2 == 1) (it % 64).toByte() else 0 }
    val trans = holder.getTranscoder()!!
    // Five frames 20 ms apart, each encoded and decoded at once; the decoded lists flatten to five
    // frames, the last with sound.
    val decoded = (0 until 5).flatMap { trans.decode(trans.encodeSecondary(pcm, 1000L + 20 * it)!!) }
    assertEquals(5, decoded.size)
    assertTrue(decoded.last().any { it.toInt() != 0 })
    holder.release()
  }

  @Test
  fun audioRoutingFunctions() {
    assertEquals(true, host.call("WaAudioTap.setCallAudio", true).value)
    assertEquals(true, host.call("WaAudioTap.setSpeaker", true).value)
    // routeInfo is compared as text: speaker on and off change commDevice, and turning call audio
    // off resets the mode and clears the device.
    assertTrue(host.call("WaAudioTap.routeInfo").value.toString().contains("mode=3 commDevice=2"))
    assertEquals(true, host.call("WaAudioTap.setSpeaker", false).value)
    assertTrue(host.call("WaAudioTap.routeInfo").value.toString().contains("commDevice=1"))
    assertEquals(true, host.call("WaAudioTap.setCallAudio", false).value)
    assertTrue(host.call("WaAudioTap.routeInfo").value.toString().contains("mode=0 commDevice=none"))
  }

  @Test
  fun ringerAndRingback() {
    host.call("WaAudioTap.ringStart")
    val vibrator = shadowOf(host.app.getSystemService(Vibrator::class.java))
    assertTrue(vibrator.isVibrating)
    host.call("WaAudioTap.ringStop")
    assertTrue(vibrator.isCancelled)
    host.call("WaAudioTap.ringbackStart")
    assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    host.call("WaAudioTap.ringbackStop")
  }

  @Test
  fun lockScreenKeepScreenOnAndWebViews() {
    host.call("WaAudioTap.setShowWhenLocked", true)
    host.call("WaAudioTap.setKeepScreenOn", true)
    assertTrue(shadowOf(host.activity).showWhenLocked)
    assertTrue(host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    host.activity.setContentView(WebView(host.activity))
    // With one WebView as the content view, the call reports 1.
    assertEquals(1, host.call("WaAudioTap.keepWebViewsAwake").value)
  }

  @Test
  fun fullScreenIntentAndVendorSettings() {
    assertEquals(false, host.call("WaAudioTap.canUseFullScreenIntent").value)
    assertEquals(true, host.call("WaAudioTap.openFullScreenIntentSettings").value)
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(host.activity).nextStartedActivity.action)
    assertEquals(true, host.call("WaAudioTap.openVendorPermissionSettings").value)
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.activity).nextStartedActivity.action)
    // Switches the reported vendor to xiaomi; the permission settings then open the first of
    // CallDeviceHelper.permissionActivities.
    host.run("vendor Xiaomi")
    assertEquals("xiaomi", host.call("WaAudioTap.vendor").value)
    assertEquals(true, host.call("WaAudioTap.openVendorPermissionSettings").value)
    assertEquals(CallDeviceHelper.permissionActivities[0], shadowOf(host.activity).nextStartedActivity.component?.className)
    assertEquals(true, host.call("WaAudioTap.miuiLockScreenAllowed").value)
    // Setting this op to MODE_IGNORED for the app makes miuiLockScreenAllowed report false.
    shadowOf(host.app.getSystemService(AppOpsManager::class.java)).setMode(10021, Process.myUid(), host.app.packageName, AppOpsManager.MODE_IGNORED)
    assertEquals(false, host.call("WaAudioTap.miuiLockScreenAllowed").value)
  }
}
