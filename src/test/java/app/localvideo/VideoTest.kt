/*
 * Drives WaVideo through the test Host, feeding H.264 units with Solranix.writeVideo and awaiting
 * its events. It then checks AvcParser, RateEstimator and WaVideoView's picture matrix directly,
 * on streams that Avc builds with real SPS bit layouts.
 */
package app.localvideo

import Host
import android.graphics.Matrix
import android.view.TextureView
import expo.modules.waaudiotap.video.WaVideoView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solranix.Solranix

/** WaVideo's jobs through WaVideoModule as the host joins it, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
  /**
   * JUnit builds a new instance for each test method, so each test owns this Host and its recorded
   * events until tearDown destroys it.
   */
  private val host = Host {}

  @After
  fun tearDown() = host.destroy()

  /**
   * Returns the first matching videoState event, or null once timeoutMs passes, so a test can also
   * assert that a state never came.
   */
  private fun state(name: String, timeoutMs: Long = 3000) = host.awaitEvent("WaVideo", "videoState", timeoutMs) { it["state"] == name }

  @Test
  fun peerVideoReachesTheViewAndStopEndsTheSession() {
    host.showView("WaVideo")
    host.call("WaVideo.videoStart")
    assertNotNull(state("started"))
    Solranix.writeVideo(Avc.keyframe(120, 68, 4), 1920, 1080)
    assertNotNull(state("peer_video_on"))
    assertNotNull(state("first_frame"))
    host.call("WaVideo.videoStop")
    assertEquals("app_stop", state("ended")?.body?.get("reason"))
    // A keyframe after stop must not decode again: exactly one first_frame stays in the recorded
    // events.
    Solranix.writeVideo(Avc.keyframe(120, 68, 4), 1920, 1080)
    host.waitMs(200)
    assertEquals(1, host.events.count { it.body["state"] == "first_frame" })
  }

  @Test
  fun aStreamWithoutParameterSetsWaitsForAKeyframe() {
    host.showView("WaVideo")
    host.call("WaVideo.videoStart")
    // Units with no SPS ahead of them bring no first frame within 500 ms; the keyframe that
    // carries one does.
    repeat(5) { Solranix.writeVideo(Avc.nal(0x41, 1, 2, 3), 1920, 1080) }
    assertNull(state("first_frame", 500))
    Solranix.writeVideo(Avc.keyframe(120, 68, 4), 1920, 1080)
    assertNotNull(state("first_frame"))
  }

  @Test
  fun statsEveryFewSecondsAndAStallWithoutPeerMedia() {
    // No view and no peer video: a stall still comes within 8 s, and stats within 2 s more.
    host.call("WaVideo.videoStart")
    assertNotNull(host.awaitEvent("WaVideo", "callMediaStall", 8000))
    assertNotNull(host.awaitEvent("WaVideo", "callMediaStats", 2000))
  }

  @Test
  fun avcParserReadsTheCroppedSizeAndTheParameterSets() {
    // 120 macroblocks of 16 give 1920; 68 give 1088, less 4 crop units of two rows, 1080. Two
    // bytes are too short and give null.
    assertEquals(1920 to 1080, AvcParser.parseDimensions(Avc.sps(120, 68, 4)))
    assertEquals(640 to 480, AvcParser.parseDimensions(Avc.sps(40, 30, 0)))
    assertNull(AvcParser.parseDimensions(byteArrayOf(0x67, 66)))
    val au = AvcParser.parse(Avc.keyframe(40, 30, 0), false)
    assertTrue(au.isKeyframe)
    assertArrayEquals(Avc.sps(40, 30, 0), au.sps)
    assertFalse(AvcParser.parse(Avc.nal(0x41, 9), false).isKeyframe)
  }

  @Test
  fun rateEstimatorReanchorsOnAJumpOrAStrictUpdateAfterAGap() {
    val estimator = RateEstimator()
    // The updates that anchor are the first one, 10.0 after 0.1 while the third argument moved
    // only 0.1, and the strict 11.6 after a 1.5 gap in both: three in all.
    assertTrue(estimator.update(0.0, false, 100.0).anchored)
    assertFalse(estimator.update(0.1, false, 100.1).anchored)
    // A jump beyond the tolerance.
    assertTrue(estimator.update(10.0, false, 100.2).anchored)
    // A gap alone doesn't, a strict update after it does.
    assertFalse(estimator.update(11.5, false, 101.7).anchored)
    assertTrue(estimator.update(11.6, true, 101.8).anchored)
    assertEquals(3, estimator.resetCount)
  }

  @Test
  fun waVideoViewFitsThePictureAt0And90Degrees() {
    val view = host.showView("WaVideo") as WaVideoView
    view.layout(0, 0, 1080, 1920)
    // Reads the child TextureView's current transform afresh on each call, so it reflects the
    // latest videoChanged.
    fun values(): FloatArray = FloatArray(9).also { (view.getChildAt(0) as TextureView).getTransform(Matrix()).getValues(it) }
    // In the 1080 by 1920 view, 640 by 480 at full width is 1080 by 810: x keeps scale 1 and y
    // becomes 810/1920.
    view.videoChanged(0, 640, 480)
    assertEquals(1f, values()[Matrix.MSCALE_X], 1e-4f)
    assertEquals(810f / 1920f, values()[Matrix.MSCALE_Y], 1e-4f)
    view.videoChanged(1, 640, 480)
    // Rotated a quarter turn: the 480x640 picture fills the width, 1080x1440.
    assertEquals(1440f / 1080f, values()[Matrix.MSKEW_Y], 1e-4f)
    // A quarter turn moves the scales into the skew terms: 1080 columns stretch to 1440 rows, and
    // 1920 rows squeeze, negated, into 1080 columns.
    assertEquals(-1080f / 1920f, values()[Matrix.MSKEW_X], 1e-4f)
  }
}

/** Builds H.264 NAL units for the tests. */
object Avc {
  /**
   * Prefixes the four-byte start code and keeps the low 8 bits of each Int.
   */
  fun nal(vararg bytes: Int) = byteArrayOf(0, 0, 0, 1) + ByteArray(bytes.size) { bytes[it].toByte() }

  /** A baseline SPS of [widthMbs] x [heightMbs] macroblocks, [cropBottom] crop units off the bottom. */
  fun sps(widthMbs: Int, heightMbs: Int, cropBottom: Int): ByteArray {
    val bits = StringBuilder()
    // Writes v as exactly n bits, zero-padded on the left and cut to its low n bits.
    fun u(v: Int, n: Int) = bits.append(Integer.toBinaryString(v).padStart(n, '0').takeLast(n))
    // Exp-Golomb: v+1 in binary, behind one zero fewer than its bit count, so 0 is 1 and 2 is 011.
    fun ue(v: Int) = Integer.toBinaryString(v + 1).let { bits.append("0".repeat(it.length - 1)).append(it) }
    u(0x67, 8); u(66, 8); u(0, 8); u(30, 8)
    ue(0); ue(0); ue(2); ue(1); u(0, 1)
    ue(widthMbs - 1); ue(heightMbs - 1); u(1, 1); u(1, 1)
    // Cropping flag; when set, the left, right and top offsets are 0 and the bottom is cropBottom.
    if (cropBottom > 0) { u(1, 1); ue(0); ue(0); ue(0); ue(cropBottom) } else u(0, 1)
    u(0, 1); u(1, 1)
    while (bits.length % 8 != 0) bits.append('0')
    return ByteArray(bits.length / 8) { Integer.parseInt(bits.substring(it * 8, it * 8 + 8), 2).toByte() }
  }

  /**
   * Start code, SPS, then two more NAL units; AvcParser reads the whole as a keyframe whose sps
   * equals sps().
   */
  fun keyframe(widthMbs: Int, heightMbs: Int, cropBottom: Int) =
    byteArrayOf(0, 0, 0, 1) + sps(widthMbs, heightMbs, cropBottom) + nal(0x68, 0xce, 0x38, 0x80) + nal(0x65, 0x88, 0x84)
}
