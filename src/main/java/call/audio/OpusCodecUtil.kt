/*
 * Helpers for the Opus wire format: one header byte whose top bit flags a codec packet and whose
 * low seven bits carry a type, followed by the encoded bytes. wrapPacket builds that header and
 * parseVersion reads it back.
 */
package call.audio

internal object OpusCodecUtil {
  private const val CODEC_OPUS = "opus1"
  private val re = Regex("[?&]rcodec=")

  /**
   * Same as CodecState.appendCodecParam, but for the rcodec parameter.
   */
  fun appendRcodecParam(url: String): String {
    val q = url.indexOf('?')
    val has = q >= 0 && re.containsMatchIn(url.substring(q))
    if (has) return url
    return "$url${if (q >= 0) "&" else "?"}rcodec=$CODEC_OPUS"
  }

  fun hasCodecBit(data: ByteArray): Boolean {
    return data.isNotEmpty() && (data[0].toInt() and 0x80) != 0
  }

  fun parseVersion(data: ByteArray): Int {
    // Accepts 10 to 1501 bytes with the flag bit set and returns type 0 or 1, otherwise -1; header
    // 0x81 gives 1, and 0x82 gives -1.
    if (!hasCodecBit(data) || data.size <= 9 || data.size > 1501) return -1
    val v = data[0].toInt() and 0x7f
    return if (v > 1) -1 else v
  }

  fun wrapPacket(type: Int, pkt: ByteArray, n: Int): ByteArray? {
    // Accepts type 0 or 1 and 9 to 1500 payload bytes, matching what parseVersion accepts; type 1
    // with 20 bytes gives 21 bytes starting with 0x81.
    if (type < 0 || type >= 2 || n <= 8 || n > 1500 || n > pkt.size) return null
    val data = ByteArray(n + 1)
    data[0] = (type or 0x80).toByte()
    pkt.copyInto(data, 1, 0, n)
    return data
  }

  fun isOpus1Tag(tag: Any?): Boolean = tag == CODEC_OPUS
}
