/*
 * Wraps a native Opus encoder handle. open always frees any existing encoder first, so calling it
 * again replaces the encoder with new settings. Every other method does nothing, or returns -1 or
 * 0, while no handle exists.
 */
package call.audio

import expo.modules.waaudiotap.WaAudioCore

class OpusEncoder {
  private var handle = 0L

  @Synchronized
  fun open(bitrate: Int, fec: Boolean): Boolean {
    close()
    handle = WaAudioCore.encNew(bitrate, 9, fec)
    return handle != 0L
  }

  @Synchronized
  fun close() {
    val h = handle
    if (h != 0L) WaAudioCore.encFree(h)
    handle = 0L
  }

  @Synchronized
  fun encodeFrame(pcm: ByteArray, muted: Boolean, out: ByteArray): Int {
    val h = handle
    if (h == 0L) return -1
    // Returns the byte count written into out, or -1 without a handle.
    return WaAudioCore.encFrame(h, pcm, muted, out)
  }

  @Synchronized
  fun setPlp(pct: Int) {
    val h = handle
    if (h != 0L) WaAudioCore.encSetPlp(h, pct)
  }

  @Synchronized
  fun getPlp(): Int {
    val h = handle
    return if (h == 0L) 0 else WaAudioCore.encPlp(h)
  }

  @Synchronized
  fun getBitrate(): Int {
    val h = handle
    return if (h == 0L) 0 else WaAudioCore.encBitrate(h)
  }

  @Synchronized
  fun reset() {
    val h = handle
    if (h != 0L) WaAudioCore.encReset(h)
  }
}
