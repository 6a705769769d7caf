/*
 * Holds at most one prepared (pending) and one active transcoder: prepare builds the pending one
 * through the factory, promote moves it to active, and release closes both. Mutating methods are
 * synchronized; the active field is volatile, so lock-free readers see a promotion.
 */
package call.audio

// Holds a prepared Opus transcoder until it is promoted to the active one.
internal class TranscoderHolder(
  private val factory: () -> OpusTranscoder? = { OpusTranscoder.create() },
) {
  @Volatile
  private var transcoder: OpusTranscoder? = null
  private var pending: OpusTranscoder? = null

  fun hasTranscoder(): Boolean = transcoder != null

  fun getTranscoder(): OpusTranscoder? = transcoder

  @Synchronized
  fun promote(liveAudio: Boolean): Boolean {
    // Promotion happens once: while an active transcoder exists, this returns false and leaves
    // pending as it is.
    if (!liveAudio || transcoder != null) return false
    val p = pending ?: return false
    transcoder = p
    pending = null
    return true
  }

  @Synchronized
  fun prepare(): Boolean {
    if (transcoder != null) return false
    if (pending == null) {
      pending = try {
        // A throwing factory counts as null, so prepare returns false and a later call tries
        // again.
        factory()
      } catch (_: Throwable) {
        null
      }
    }
    return pending != null
  }

  @Synchronized
  fun release() {
    val t = transcoder
    val p = pending
    transcoder = null
    pending = null
    // Fields are cleared before closing, so concurrent readers get null rather than a closed
    // transcoder.
    t?.close()
    p?.close()
  }
}
