/*
 * Bundles two Opus encoders and one decoder, built and opened together by create and closed
 * together by close. encodePrimary and encodeSecondary each use their own encoder and reused
 * output buffer, and tag packets type 0 and type 1 respectively. decode passes on only packets
 * whose header reads 1. The primary encoder is reset lazily after requestReset, while the
 * secondary resets itself after a gap in timestamps.
 */
package call.audio

import expo.modules.waaudiotap.WaAudioCore

class OpusTranscoder private constructor(
    private val primaryEncoder: OpusEncoder,
    private val secondaryEncoder: OpusEncoder,
    private val decoder: OpusDecoder,
) {
  /**
   * Volatile so a requestReset from another thread is seen by the next encodePrimary.
   */
  @Volatile private var needsReset = false
  private var lastTimestamp = 0L
  private val primaryBuffer = ByteArray(1500)
  private val secondaryBuffer = ByteArray(1500)

  fun close() {
    primaryEncoder.close()
    secondaryEncoder.close()
    decoder.close()
  }

  fun decode(data: ByteArray): List<ByteArray> {
    if (OpusCodecUtil.parseVersion(data) != 1) return emptyList()
    // Offset 1 skips the header byte.
    return decoder.decode(data, 1, data.size - 1)
  }

  fun encodePrimary(pcm: ByteArray): ByteArray? {
    if (needsReset) {
      needsReset = false
      primaryEncoder.reset()
    }
    val len = primaryEncoder.encodeFrame(pcm, false, primaryBuffer)
    // Null when the encoder is closed or produced no bytes.
    if (len <= 0) return null
    return OpusCodecUtil.wrapPacket(0, primaryBuffer, len)
  }

  @Synchronized
  fun encodeSecondary(pcm: ByteArray, timestampMs: Long): ByteArray? {
    // Last 1000 ms and now 1250 ms gives a 250 ms gap and a reset; the first call (lastTimestamp
    // 0) never resets.
    if (lastTimestamp > 0 && timestampMs - lastTimestamp > 200) {
      secondaryEncoder.reset()
    }
    lastTimestamp = timestampMs
    val len = secondaryEncoder.encodeFrame(pcm, false, secondaryBuffer)
    if (len <= 0) return null
    return OpusCodecUtil.wrapPacket(1, secondaryBuffer, len)
  }

  fun requestReset() {
    needsReset = true
  }

  fun setPlp(pct: Int) {
    primaryEncoder.setPlp(pct)
    secondaryEncoder.setPlp(pct)
  }

  companion object {
    fun create(): OpusTranscoder? {
      if (!WaAudioCore.isAvailable()) return null

      val primary = OpusEncoder()
      val secondary = OpusEncoder()
      val dec = OpusDecoder()
      // Both encoders start at 24000 with FEC. Because && short-circuits, a failure can leave
      // later objects unopened, and their close then finds no handle and does nothing.
      val ok = primary.open(24000, true) && secondary.open(24000, true) && dec.open()
      if (!ok) {
        primary.close()
        secondary.close()
        dec.close()
        return null
      }
      return OpusTranscoder(primary, secondary, dec)
    }
  }
}
