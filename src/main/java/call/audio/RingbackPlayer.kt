package call.audio

import android.media.AudioManager
import android.media.ToneGenerator

/** The ringback tone an outgoing call hears while the far end rings. */
internal class RingbackPlayer {
  private var tone: ToneGenerator? = null

  @Synchronized
  fun start() {
    if (tone != null) return
    val generator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
    generator.startTone(ToneGenerator.TONE_SUP_RINGTONE)
    tone = generator
  }

  @Synchronized
  fun stop() {
    val generator = tone ?: return
    tone = null
    generator.stopTone()
    generator.release()
  }
}
