/*
 * Wraps a native Opus decoder handle: open creates it once, decode pushes one packet and splits
 * the output into 640-byte frames, and close frees it.
 */
package call.audio

import expo.modules.waaudiotap.WaAudioCore

class OpusDecoder {
  private var handle = 0L
  /**
   * 7040 bytes hold 11 frames of 640 bytes.
   */
  private val buffer = ByteArray(7040)
  private val pending = LongArray(6)

  @Synchronized
  fun open(): Boolean {
    if (handle == 0L) handle = WaAudioCore.decNew()
    return handle != 0L
  }

  @Synchronized
  fun close() {
    val h = handle
    if (h != 0L) WaAudioCore.decFree(h)
    handle = 0L
  }

  @Synchronized
  fun decode(src: ByteArray, off: Int, len: Int): List<ByteArray> {
    val h = handle
    if (h == 0L) return emptyList()
    val n = WaAudioCore.decPush(h, src, off, len, buffer)
    // Zero or a negative result, and a missing handle, all give an empty list.
    if (n <= 0) return emptyList()

    val out = ArrayList<ByteArray>(n)
    for (k in 0 until n) {
      // Each frame is copied because buffer is overwritten by the next decode.
      out.add(buffer.copyOfRange(k * 640, (k + 1) * 640))
    }
    return out
  }
}
