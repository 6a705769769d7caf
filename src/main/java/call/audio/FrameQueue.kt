/*
 * Buffers byte frames in FIFO order with a priming threshold: poll returns null until minFrames
 * are queued, then drains frame by frame until empty, after which priming starts over. push trims
 * an overfull queue rather than refusing the new frame.
 */
package call.audio

import java.util.ArrayDeque

class FrameQueue(private val minFrames: Int, private val maxFrames: Int) {

  private val frames = ArrayDeque<ByteArray>()
  private var primed = false

  @Synchronized
  fun clear() {
    frames.clear()
    primed = false
  }

  @Synchronized
  fun poll(): ByteArray? {
    if (!primed) {
      if (frames.size < minFrames) return null
      primed = true
    }
    val out = frames.pollFirst()
    if (out == null) primed = false
    return out
  }

  // Overflow -> drop to minFrames (not all).
  @Synchronized
  fun push(f: ByteArray) {
    if (frames.size >= maxFrames) {
      // With minFrames 3, maxFrames 10 and 10 queued, the oldest frames go until 2 remain, and the
      // new frame makes 3.
      while (frames.size >= minFrames) frames.pollFirst()
    }
    frames.addLast(f)
  }
}
