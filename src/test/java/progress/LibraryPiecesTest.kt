/*
 * Checks ProgressRequestBody's callbacks over a real upload to MockWebServer and a second write,
 * ShowAsActionMode's flag values, and expo-video's player and audio session functions, set and
 * then read back.
 */
package progress

import audio.AudioSessionManager
import expo.modules.video.AudioSessionStarter
import expo.modules.video.AudioSessionStateGetter
import expo.modules.video.AudioSessionStopper
import expo.modules.video.PlayerFloatSetter
import expo.modules.video.VideoPlayerD2Getter
import expo.modules.video.VideoPlayerK1Getter
import expo.modules.video.VideoPlayerP1Getter
import expo.modules.video.VideoPlayerS1Getter
import expo.modules.video.VideoPlayerX1Getter
import expo.modules.video.VideoPlayerY1Getter
import expo.modules.video.VideoPlayerZ1Getter
import expo.modules.video.player.VideoPlayer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import toolbar.ShowAsActionMode

/** The library pieces: upload progress, toolbar modes and expo-video's player functions. */
class LibraryPiecesTest {
  @Test
  fun uploadReportsGrowingCountsEndingAtTheLengthAndRestartsOnASecondWrite() {
    val counts = ArrayList<Pair<Long, Long>>()
    // Each callback gets the bytes written so far and the total length.
    val body = ProgressRequestBody(ByteArray(200_000) { it.toByte() }.toRequestBody()) { written, length -> counts.add(written to length) }
    MockWebServer().use { server ->
      server.enqueue(MockResponse())
      OkHttpClient().newCall(Request.Builder().url(server.url("/upload")).post(body).build()).execute().close()
      assertEquals(200_000L, server.takeRequest().bodySize)
    }
    // More than one callback, each strictly larger than the last, ending at the full length.
    assertTrue(counts.size > 1 && counts.zipWithNext().all { (a, b) -> b.first > a.first })
    assertEquals(200_000L to 200_000L, counts.last())
    counts.clear()
    // A second write starts counting again: its first count falls within 1..200000 rather than
    // past the earlier total.
    body.writeTo(Buffer())
    assertTrue(counts.first().first in 1..200_000)
    assertEquals(200_000L, counts.last().first)
  }

  @Test
  fun showAsActionFlags() {
    // Flags in the enum's declaration order.
    assertEquals(listOf(2, 6, 1, 5, 0), ShowAsActionMode.values().map { it.showAsActionFlags })
  }

  @Test
  fun playerFunctionsSetThenReadAndTheAudioSession() {
    val player = VideoPlayer("k1", "s1", "y1", "z1", "source")
    // Both the D2 and X1 getters read back the float the setter stored.
    PlayerFloatSetter().invoke(arrayOf(player, 0.25f))
    assertEquals(0.25f, VideoPlayerD2Getter().invoke(arrayOf(player)))
    assertEquals(0.25f, VideoPlayerX1Getter().invoke(arrayOf(player)))
    // Each getter returns the constructor argument it maps to; P1 gives the source.
    assertEquals(listOf("k1", "source", "s1", "y1", "z1"), listOf(VideoPlayerK1Getter(), VideoPlayerP1Getter(), VideoPlayerS1Getter(), VideoPlayerY1Getter(), VideoPlayerZ1Getter()).map { it.invoke(arrayOf(player)) })
    // Starting makes the state getter report active; stopping makes AudioSessionManager's
    // controller report inactive.
    AudioSessionStarter().invoke()
    assertEquals("active", AudioSessionStateGetter().invoke(emptyArray()))
    AudioSessionStopper().invoke()
    assertEquals("inactive", AudioSessionManager.controller().state())
  }
}
