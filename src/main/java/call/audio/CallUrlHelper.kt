package call.audio

import org.json.JSONObject

/** The call URL's query parameters and the relay mode's frames and messages. */
internal object CallUrlHelper {
  private const val FRAME_BYTES = 640

  private fun hasParam(url: String, name: String): Boolean {
    val q = url.indexOf('?')
    return q >= 0 && Regex("[?&]$name=(1|true)(&|$)").containsMatchIn(url.substring(q))
  }

  private fun addParam(url: String, name: String): String {
    val q = url.indexOf('?')
    if (q >= 0 && Regex("[?&]$name=").containsMatchIn(url.substring(q))) return url
    return "$url${if (q >= 0) "&" else "?"}$name=1"
  }

  fun isRelayMode(url: String): Boolean = hasParam(url, "relay")

  fun hasMediaParam(url: String): Boolean = hasParam(url, "media")

  fun addLocalParam(url: String): String = addParam(url, "local")

  fun addMicVadParam(url: String): String = addParam(url, "micVad")

  /** One channel byte (below 0x80, so it can't be taken for a codec packet), then the PCM frame. */
  fun buildPcmFrame(channel: Int, pcm: ByteArray): ByteArray? {
    if (channel !in 0..0x7f || pcm.size != FRAME_BYTES) return null
    val out = ByteArray(FRAME_BYTES + 1)
    out[0] = channel.toByte()
    pcm.copyInto(out, 1)
    return out
  }

  fun parseAudioFrame(framed: ByteArray): Pair<Int, ByteArray>? {
    if (framed.size != FRAME_BYTES + 1 || (framed[0].toInt() and 0x80) != 0) return null
    return framed[0].toInt() to framed.copyOfRange(1, framed.size)
  }

  fun extractMediaPayload(message: JSONObject): String? {
    if (message.isNull("media")) return null
    return message.opt("media")?.toString()
  }

  /** (local play, local send): "local" means the phone does it, anything else leaves it to the gateway. */
  fun parseRoute(message: JSONObject): Pair<Boolean, Boolean> =
    ("local" == message.optString("play")) to ("local" == message.optString("out"))

  fun isMicVad(message: JSONObject): Boolean = message.optBoolean("micVad", false)
}
