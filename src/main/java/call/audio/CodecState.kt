/*
 * Tracks the call's audio codec as unknown, PCM or Opus, where PCM can be "pinned": chosen
 * provisionally and still replaceable by Opus or confirmed by a 640-byte frame. Selection methods
 * are synchronized, while getState reads the volatile field without taking the lock.
 */
package call.audio

internal class CodecState {

  @Volatile
  private var state = CodecType.UNKNOWN
  private var pinned = false

  companion object {
    /**
     * Adds codec=opus1 unless the query already has a codec parameter; "a?x=1" becomes
     * "a?x=1&codec=opus1" and "a" becomes "a?codec=opus1". A preceding "rcodec=" does not count,
     * since the match needs '?' or '&' right before "codec=".
     */
    fun appendCodecParam(url: String): String {
      val q = url.indexOf('?')
      val has = q >= 0 && Regex("[?&]codec=").containsMatchIn(url.substring(q))
      if (has) return url
      return "$url${if (q >= 0) "&" else "?"}codec=opus1"
    }
  }

  enum class CodecType {
    UNKNOWN,
    PCM,
    OPUS,
  }

  @Synchronized
  fun selectPcm() {
    state = CodecType.PCM
    pinned = false
  }

  fun getState(): CodecType = state

  @Synchronized
  fun isOpenForSelection(): Boolean {
    return state == CodecType.UNKNOWN || (state == CodecType.PCM && pinned)
  }

  @Synchronized
  fun onFrameSize(size: Int): CodecType {
    // A 640-byte frame settles unpinned PCM only while nothing is chosen or PCM is pinned; once
    // Opus or unpinned PCM is set it changes nothing.
    if (size == 640 && (state == CodecType.UNKNOWN || pinned)) {
      state = CodecType.PCM
      pinned = false
    }
    return state
  }

  @Synchronized
  fun selectOpus(): Boolean {
    // Same condition as isOpenForSelection: Opus may replace unknown or pinned PCM only.
    if (state == CodecType.UNKNOWN || (state == CodecType.PCM && pinned)) {
      state = CodecType.OPUS
      pinned = false
      return true
    }
    return false
  }

  @Synchronized
  fun selectPcmPinned(): Boolean {
    // Pinning is possible only from unknown; a pinned PCM cannot be pinned again.
    if (state == CodecType.UNKNOWN) {
      state = CodecType.PCM
      pinned = true
      return true
    }
    return false
  }

  @Synchronized
  fun resetState() {
    state = CodecType.UNKNOWN
    pinned = false
  }
}
