/*
 * Decides which 16-bit PCM frames to forward. Each frame's RMS level goes through updateLevel and
 * is compared with an adaptive noise floor plus 9 dB, clamped to -55..-35 dB. Voiced frames pass,
 * and a 32-frame hangover keeps passing quiet frames after them. In silence the last 12 frames are
 * held and released ahead of the next voiced frame. The first maxBacklog frames pass until speech
 * is first seen, and 50 more pass after 750 held silent frames. feed tracks speech-to-silence
 * changes for consumeEnded, and nothing here is synchronized.
 */
package call.audio

// Voice activity gate for PCM frames. Returns an ordered list because one voiced frame
// can release the buffered lookback.
internal class SpeechGate(
  private val maxBacklog: Int = 150,
) {
  private var noiseFloor = -70.0
  private var inSpeech = false
  private var levelInitialized = false
  private var hangoverFrames = 0
  private val buffer = ArrayDeque<ByteArray>()
  private var frameCount = 0
  private var backlogRemaining = maxBacklog
  private var silentFrames = 0
  private var wasSpeech = true
  private var justEnded = false

  companion object {
    /**
     * Samples are little-endian; a trailing odd byte is ignored. A constant 32767 signal gives
     * about 0 dB, and an all-zero frame gives negative infinity.
     */
    fun computeLevelDb(pcm: ByteArray, len: Int = pcm.size): Double {
      val samples = len / 2
      if (samples <= 0) return Double.NEGATIVE_INFINITY
      var sum = 0.0
      for (i in 0 until samples) {
        val lo = pcm[i * 2].toInt() and 0xff
        val hi = pcm[i * 2 + 1].toInt() shl 8
        val v = (lo or hi).toShort().toDouble()
        sum += v * v
      }
      if (sum == 0.0) return Double.NEGATIVE_INFINITY
      return 20 * kotlin.math.log10(kotlin.math.sqrt(sum / samples) / 32768.0)
    }
  }

  // Returns whether the level counts as speech and adapts the noise floor.
  fun updateLevel(level: Double): Boolean {
    // Infinite (all-zero frame) or NaN levels never count as speech and leave the floor unchanged.
    if (level.isInfinite() || level.isNaN()) return false

    if (!levelInitialized) {
      levelInitialized = true
      // The first real level seeds the floor, capped at -44 dB.
      noiseFloor = minOf(level, -44.0)
    }

    val threshold = noiseFloor + 9.0
    // A floor of -70 gives a raw threshold of -61, raised to -55; a floor of -20 gives -11,
    // lowered to -35.
    val clamped = minOf(maxOf(threshold, -55.0), -35.0)
    val speech = level >= clamped

    // The floor drops at once to a quieter level, but rises by at most 0.02 dB per speech frame or
    // 0.05 dB per other frame, and never above the current level.
    noiseFloor = when {
      level < noiseFloor -> level
      else -> minOf(level, noiseFloor + (if (speech) 0.02 else 0.05))
    }

    return speech
  }

  private fun processFrame(pcm: ByteArray): List<ByteArray> {
    if (updateLevel(computeLevelDb(pcm))) {
      hangoverFrames = 32
      // Speech ends any backlog pass-through.
      backlogRemaining = 0
      if (!inSpeech) {
        inSpeech = true
        val out = ArrayList<ByteArray>(buffer.size + 1)
        out.addAll(buffer)
        buffer.clear()
        out.add(pcm)
        return out
      }
      return listOf(pcm)
    }

    if (inSpeech) {
      // Any voiced frame resets the count to 32, so the 32nd quiet frame after the last speech
      // still passes and ends speech.
      if (--hangoverFrames <= 0) inSpeech = false
      return listOf(pcm)
    }

    // Backlog frames pass straight through and discard the held lookback.
    if (backlogRemaining > 0) {
      backlogRemaining--
      buffer.clear()
      return listOf(pcm)
    }

    // Keep a 12-frame lookback during silence.
    buffer.addLast(pcm)
    while (buffer.size > 12) buffer.removeFirst()
    frameCount++
    silentFrames++
    if (silentFrames >= 750) {
      // silentFrames keeps counting, so from 750 on, each held frame sets a new 50-frame
      // pass-through.
      backlogRemaining = 50
    }
    return emptyList()
  }

  fun getThreshold(): Double {
    val raw = noiseFloor + 9.0
    return minOf(maxOf(raw, -55.0), -35.0)
  }

  fun feed(pcm: ByteArray): List<ByteArray> {
    val released = processFrame(pcm)
    val isSpeech = released.isNotEmpty()
    // silentFrames restarts whenever anything is released. Because wasSpeech starts true, an empty
    // result right after a reset also sets justEnded.
    if (isSpeech) silentFrames = 0
    else if (wasSpeech) justEnded = true
    wasSpeech = isSpeech
    return released
  }

  fun resetGate() {
    noiseFloor = -70.0
    inSpeech = false
    levelInitialized = false
    hangoverFrames = 0
    buffer.clear()
    frameCount = 0
    backlogRemaining = maxBacklog
    silentFrames = 0
    wasSpeech = true
    justEnded = false
  }

  /**
   * Read-and-clear, so each speech end is reported once.
   */
  fun consumeEnded(): Boolean {
    val e = justEnded
    justEnded = false
    return e
  }
}
