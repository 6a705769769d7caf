/*
 * Feeds twelve Opus packets, encoded here from one continuous 440 Hz tone, into a JitterBuffer in
 * chosen orders. Each test checks what pop returns and what getStats counts; LossTracker's
 * loss-to-percentage steps are checked last.
 */
package call.audio

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jitter buffer's rules, through JitterBuffer.kt and libwaaudiocore. */
@RunWith(RobolectricTestRunner::class)
class JitterBufferTest {
  private val encoder = OpusEncoder().apply {
    open(24000, true)
    setPlp(30)
  }
  /**
   * Each packet is 320 samples, 20 ms at 16 kHz; f * 320 carries the phase across packets, and
   * copyOf trims the output to the returned length.
   */
  private val packets = (0 until 12).map { f ->
    val pcm = ByteArray(640)
    for (i in 0 until 320) {
      val v = (8000 * Math.sin(2 * Math.PI * 440 * (f * 320 + i) / 16000.0)).toInt()
      pcm[2 * i] = v.toByte()
      pcm[2 * i + 1] = (v shr 8).toByte()
    }
    val out = ByteArray(1500)
    out.copyOf(encoder.encodeFrame(pcm, false, out))
  }
  private val jb = JitterBuffer(40, 240).apply { open() }
  private val frame = ByteArray(640)

  @After
  fun tearDown() {
    jb.close()
    encoder.close()
  }

  /**
   * Sequence n goes in stamped 20 * n ms.
   */
  private fun push(vararg seqs: Int) = seqs.forEach { jb.push(packets[it], packets[it].size, 20L * it) }

  /**
   * Pops up to 20 frames and stops at the first 3 once a packet has arrived; in these tests 0 is a
   * decoded frame and 1 is one rebuilt from the next packet's FEC.
   */
  private fun popAll(): List<Int> = (0 until 20).map { jb.pop(frame, 0) }.takeWhile { it != 3 || jb.getStats()!!.rx == 0L }

  @Test
  fun reorderedPacketsPlayInOrder() {
    push(0, 2, 1, 4, 3)
    assertEquals(listOf(0, 0, 0, 0, 0), popAll())
    val stats = jb.getStats()!!
    assertEquals(5L, stats.decoded)
    assertEquals(0L, stats.lost + stats.late)
  }

  @Test
  fun aLostPacketIsConcealedByFecFromTheNext() {
    push(0, 1, 3, 4)
    assertEquals(listOf(0, 0, 1, 0, 0), popAll())
    val stats = jb.getStats()!!
    assertEquals(1L, stats.lost)
    assertEquals(1L, stats.fec)
  }

  @Test
  fun lateAndDuplicatePacketsAreDropped() {
    push(0, 1, 2)
    jb.pop(frame, 0)
    jb.pop(frame, 0)
    // Packet 0 has already played, so it counts as late; packet 2 is still queued, so it counts as
    // a duplicate.
    push(0, 2)
    val stats = jb.getStats()!!
    assertEquals(1L, stats.late)
    assertEquals(1L, stats.dup)
    assertEquals(2L, stats.decoded)
  }

  @Test
  fun anEmptyBufferUnderrunsToSilence() {
    assertEquals(3, jb.pop(frame, 0))
    push(0, 1)
    assertEquals(0, jb.pop(frame, 0))
    assertEquals(0, jb.pop(frame, 0))
    assertEquals(3, jb.pop(frame, 0))
    assertTrue(frame.all { it.toInt() == 0 })
    assertEquals(1L, jb.getStats()!!.underrun)
  }

  @Test
  fun lossRaisesTheEncodersLossPercentageQuicklyAndLowersItSlowly() {
    val tracker = LossTracker()
    // 20% loss lifts the value to 10, then to 15; 0% leaves it at 15, and reset brings it back to
    // 0.
    assertEquals(10, tracker.plpForLoss(20.0))
    assertEquals(15, tracker.plpForLoss(20.0))
    assertEquals(15, tracker.plpForLoss(0.0))
    tracker.reset()
    assertEquals(0, tracker.plpForLoss(0.0))
  }
}
