package call.audio

import android.util.Log
import org.json.JSONObject
import solranix.Solranix
import java.util.concurrent.Executors

/**
 * The hub between the call socket and the media engine: the gateway's media messages go to the
 * engine in order, captured PCM goes to the engine's PCM sink, and the engine's audio and signals
 * go back to the active call. A call from a sink that isn't the active one does nothing.
 */
object VoiceSessionManager {
  private const val TAG = "WaVoiceSession"

  private val signalExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "WaVoice-signal").apply { isDaemon = true } }

  @Volatile private var activeSink: CallAudioSink? = null
  @Volatile private var bridged = false
  @Volatile private var bridgeOpen = false
  @Volatile private var pcmSink: ((ByteArray) -> Unit)? = null

  @Synchronized
  fun setActiveSession(sink: CallAudioSink, hasCodecBridge: Boolean) {
    activeSink = sink
    bridged = hasCodecBridge
    bridgeOpen = false
  }

  /** The sink's socket opened: the media bridge carries messages. */
  @Synchronized
  fun activateSession(sink: CallAudioSink) {
    if (activeSink === sink && bridged) bridgeOpen = true
  }

  /** The sink's socket dropped and is reconnecting: the bridge waits for the next open. */
  @Synchronized
  fun startSession(sink: CallAudioSink) {
    if (activeSink === sink) bridgeOpen = false
  }

  @Synchronized
  fun failSession(sink: CallAudioSink, reason: String) {
    if (activeSink !== sink) return
    Log.w(TAG, "media bridge failed: $reason")
    bridgeOpen = false
  }

  @Synchronized
  fun endSession(sink: CallAudioSink) {
    if (activeSink !== sink) return
    activeSink = null
    bridged = false
    bridgeOpen = false
  }

  /** The gateway's media payloads, handed to the engine in order off the socket's thread. */
  fun queueGatewayMessage(sink: CallAudioSink, payload: String) {
    if (activeSink !== sink || !bridged) return
    signalExecutor.execute {
      if (activeSink === sink) {
        try {
          Solranix.handleSignal(payload)
        } catch (t: Throwable) {
          Log.w(TAG, "handleSignal", t)
        }
      }
    }
  }

  fun setPcmSink(sink: ((ByteArray) -> Unit)?) {
    pcmSink = sink
  }

  fun forwardPcm(pcm: ByteArray) {
    val sink = pcmSink ?: return
    try {
      sink(pcm)
    } catch (t: Throwable) {
      Log.w(TAG, "pcm sink", t)
    }
  }

  /** The peer's audio, framed as a relay channel-1 frame when it comes as bare PCM. */
  fun onPeerAudio(data: ByteArray) {
    val sink = activeSink ?: return
    sink.sendFramedAudio(CallUrlHelper.buildPcmFrame(1, data) ?: data)
  }

  fun onPeerPlaybackOnly(data: ByteArray) {
    activeSink?.playPcm(data)
  }

  fun onSignal(signal: String) {
    val sink = activeSink ?: return
    if (!bridgeOpen) return
    sink.sendMediaText(JSONObject().put("type", "media").put("media", signal).toString())
  }
}
