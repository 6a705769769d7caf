/*
 * Wraps a native jitter buffer referenced by a WaAudioCore handle. open creates it once, push and
 * pop feed and drain it with millisecond times, getStats copies its counters, and close frees it.
 * Every method is synchronized and checks the handle first, so calls before open or after close
 * return fixed values instead of reaching native code.
 */
package call.audio

import expo.modules.waaudiotap.WaAudioCore

class JitterBuffer(private val minDelay: Int, private val maxDelay: Int) {
  private var handle = 0L
  /**
   * Reused for the 13 values jbStats fills, and copied into a fresh JitterStats on each call.
   */
  private val statsBuffer = LongArray(13)

  @Synchronized
  fun open(): Boolean {
    if (handle == 0L) {
      handle = WaAudioCore.jbNew(minDelay, maxDelay)
    }
    return handle != 0L
  }

  @Synchronized
  fun close() {
    val h = handle
    if (h != 0L) WaAudioCore.jbFree(h)
    // Zeroing the handle lets a later open create a new native buffer.
    handle = 0L
  }

  @Synchronized
  fun reset() {
    val h = handle
    if (h != 0L) WaAudioCore.jbReset(h)
  }

  @Synchronized
  fun push(payload: ByteArray, payloadLen: Int, arrivalMs: Long): Int {
    val h = handle
    if (h == 0L) return -1
    // Payloads over 1500 bytes are refused with the same -1 as a missing handle.
    if (payloadLen > 1500) return -1
    return WaAudioCore.jbPush(h, payload, payloadLen, arrivalMs)
  }

  @Synchronized
  fun pop(out: ByteArray, nowMs: Long): Int {
    val h = handle
    if (h == 0L) {
      // Without a handle the caller still gets a zero-filled buffer along with return code 3.
      out.fill(0)
      return 3
    }
    return WaAudioCore.jbPop(h, out, nowMs)
  }

  @Synchronized
  fun getStats(): JitterStats? {
    val h = handle
    if (h == 0L) return null
    // Any nonzero result from jbStats is treated as failure and yields null.
    if (WaAudioCore.jbStats(h, statsBuffer) != 0) return null
    return JitterStats(
        statsBuffer[0],
        statsBuffer[1],
        statsBuffer[2],
        statsBuffer[3],
        statsBuffer[4],
        statsBuffer[5],
        statsBuffer[6],
        statsBuffer[7],
        statsBuffer[8],
        statsBuffer[9],
        statsBuffer[10],
        statsBuffer[11].toInt(),
        statsBuffer[12].toInt(),
    )
  }
}
