/*
 * Runs one video call session. begin hooks the first-frame listener, starts the media engine with
 * the capture size and frame rate, and starts a one-second timer; finish undoes these steps.
 * Engine callbacks update the shared volatile counts and the time of the last peer media. tick
 * reads that state to post stats every fifth tick and a single stall report per silent stretch.
 * finish acts only after begin and only once.
 */
package app.localvideo

import android.os.SystemClock
import android.util.Log
import call.audio.VoiceSessionManager
import org.json.JSONObject
import solranix.Callback
import solranix.Solranix
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * One video session: it starts the media engine, routes the engine's callback (video to
 * VideoRenderer, audio and signals through VoiceSessionManager, keyframe and target requests to
 * LocalVideoSender), and reports its state as "videoState" through [emit], its counts every few
 * seconds as "callMediaStats" and a lack of peer media as "callMediaStall".
 */
class TelemetrySession(private val emit: (Map<String, Any?>) -> Unit) {
  /**
   * Cleared by finish, so late engine callbacks drop video frames and send no peer-video state
   * once the session has ended.
   */
  @Volatile private var running = false
  @Volatile private var firstFrame = false
  @Volatile private var peerVideo = false
  @Volatile private var framesIn = 0L
  @Volatile private var bytesIn = 0L
  @Volatile private var lastMediaMs = 0L
  /**
   * Set once by tick when silence begins and cleared by any peer media, so each silent stretch
   * gives one callMediaStall.
   */
  @Volatile private var stalled = false
  private var startMs = 0L
  private var timer: ScheduledExecutorService? = null

  private fun counts(): Map<String, Any?> =
    mapOf("firstFrame" to firstFrame, "peerVideo" to peerVideo, "framesIn" to framesIn, "bytesIn" to bytesIn)

  private fun sendState(state: String, reason: String? = null) {
    val body = LinkedHashMap<String, Any?>()
    body["state"] = state
    if (reason != null) body["reason"] = reason
    body.putAll(counts())
    emit(body)
  }

  private fun onPeerMedia() {
    // elapsedRealtime keeps counting through wall-clock changes. Clearing the stall lets a later
    // silence be reported again.
    lastMediaMs = SystemClock.elapsedRealtime()
    stalled = false
  }

  private val callback = object : Callback {
    override fun onKeyframeRequest() {
      LocalVideoSender.requestKeyframe()
    }

    override fun onLog(message: String) {
      Log.i(TAG, message)
    }

    override fun onPeerAudio(data: ByteArray) {
      onPeerMedia()
      VoiceSessionManager.onPeerAudio(data)
    }

    override fun onPeerPlaybackOnly(data: ByteArray) {
      onPeerMedia()
      VoiceSessionManager.onPeerPlaybackOnly(data)
    }

    override fun onPeerVideo(enabled: Boolean) {
      peerVideo = enabled
      if (running) sendState(if (enabled) "peer_video_on" else "peer_video_off")
    }

    override fun onSignal(signal: String) {
      VoiceSessionManager.onSignal(signal)
    }

    override fun onVideo(frame: ByteArray, width: Long, height: Long, keyFrame: Boolean) {
      if (!running) return
      onPeerMedia()
      framesIn++
      bytesIn += frame.size
      // 90 kHz ticks from the arrival clock.
      val pts = (SystemClock.elapsedRealtime() - startMs) * 90
      VideoRenderer.decodeAsync(frame, pts, 0, keyFrame, token)
    }

    override fun onVideoTarget(width: Long, height: Long, bitrate: Long) {
      LocalVideoSender.setVideoTarget(width.toInt(), height.toInt(), bitrate.toInt())
    }
  }

  @Volatile private var token = 0

  fun begin() {
    // The listener is set before running turns true, and onVideo drops every frame until then, so
    // no frame reaches the renderer before the listener exists.
    token = VideoRenderer.setFirstFrameListener {
      firstFrame = true
      sendState("first_frame")
    }
    startMs = SystemClock.elapsedRealtime()
    // Silence is counted from begin, so a peer that never sends media is reported as stalled about
    // five seconds in.
    lastMediaMs = startMs
    running = true
    // Captured PCM goes to the engine until finish clears the sink.
    VoiceSessionManager.setPcmSink { pcm -> Solranix.writeOutgoing(pcm) }
    val config = JSONObject()
      .put("width", LocalVideoSender.captureWidth)
      .put("height", LocalVideoSender.captureHeight)
      .put("fps", LocalVideoSender.FPS)
      .toString()
    Solranix.start(config, callback)
    sendState("started")
    timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "wa-video-stats").apply { isDaemon = true } }.also {
      // The first tick runs one second after begin, and each tick runs one second after the last
      // one ends.
      it.scheduleWithFixedDelay({ tick() }, 1, 1, TimeUnit.SECONDS)
    }
  }

  private var ticks = 0

  private fun tick() {
    if (!running) return
    val now = SystemClock.elapsedRealtime()
    // With STATS_EVERY_S at 5, ticks 5, 10, 15 … post stats, about every five seconds.
    if (++ticks % STATS_EVERY_S == 0) VideoBridge.emit("callMediaStats", counts())
    val silentMs = now - lastMediaMs
    // Example: last media at 10,000 ms and now at 15,200 ms gives silentMs 5,200 ≥ 5,000, so one
    // stall is posted. Later ticks post none until peer media clears stalled.
    if (!stalled && silentMs >= STALL_MS) {
      stalled = true
      VideoBridge.emit("callMediaStall", mapOf("silentMs" to silentMs) + counts())
    }
  }

  fun finish(reason: String, emitFinal: Boolean) {
    if (!running) return
    running = false
    timer?.shutdownNow()
    timer = null
    // A failing engine stop is only logged, so the sink, renderer and sender are still reset.
    runCatching { Solranix.stop(reason) }.onFailure { Log.w(TAG, "stop", it) }
    VoiceSessionManager.setPcmSink(null)
    VideoRenderer.flushAsync()
    LocalVideoSender.resetLocalVideo()
    // With emitFinal false, the session ends without an ended state.
    if (emitFinal) sendState("ended", reason)
  }

  private companion object {
    const val TAG = "WaVideo"
    const val STATS_EVERY_S = 5
    const val STALL_MS = 5000L
  }
}
