/*
 * Runs the audio of a voice call over a WebSocket: it captures 16 kHz mono 16-bit microphone audio
 * in 640-byte frames (320 samples, so 20 ms each), sends them, and plays the frames it receives.
 * start prepares routing, focus and the record and track objects, launches one capture thread and
 * one playback thread, then connects on a single-threaded control scheduler; socket callbacks,
 * reconnects and error stops are all handed to that scheduler. In relay mode, chosen from the URL,
 * frames pass through CallUrlHelper framing, an optional transcoder and VoiceSessionManager. In
 * direct mode a hello message can switch the socket from PCM to Opus with a jitter buffer. A
 * connection counts as current only while its listener is the one stored in socketListener, so
 * callbacks from replaced sockets are ignored.
 */
package call.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import expo.modules.waaudiotap.WaAudioCore
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import okio.utf8Size
import org.json.JSONObject
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** 通话音频会话。 */
internal class CallAudioSession(
    private val context: Context,
    private val url: String,
    private val httpClient: OkHttpClient,
    private val emit: (String, Map<String, Any?>) -> Unit,
    private val onEnd: (CallAudioSession) -> Unit,
) : CallAudioSink {

    /**
     * Used for the communication mode, audio focus, speaker routing and device-change callbacks,
     * and all of these are undone in restoreAudioRouting.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Relay mode is fixed for the session's whole life, and it picks the capture, receive and send
     * paths used below.
     */
    private val isRelay: Boolean = CallUrlHelper.isRelayMode(url)
    private val hasCodecBridge: Boolean = CallUrlHelper.hasMediaParam(url)
    /**
     * In relay mode the socket URL is the given one passed through addLocalParam and then
     * addMicVadParam; in direct mode it is used unchanged.
     */
    private val wsUrl: String = if (isRelay) CallUrlHelper.addMicVadParam(CallUrlHelper.addLocalParam(url)) else url

    private val transcoderHolder = TranscoderHolder()
    private val speechGate: SpeechGate = SpeechGate()
    /**
     * Compared with connectGeneration in the capture loop. Its first connect raises
     * connectGeneration from 0 to 1, so the start value of -1 makes the speech gate reset on the
     * first connection as well.
     */
    private var gateSocketEpoch: Int = -1

    private val frameBuffer = ByteArray(640)
    /**
     * Single control thread. The thread factory records the thread in controlThread, and stop uses
     * that to tell whether it is running on this thread. connect, the socket-state handling,
     * reconnect timers and stats all run here one after another.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "WaCallAudio-ctl").also { controlThread = it } }

    /**
     * stopped flips to true only once, in stop (or in start's failure path); stopLatch opens when
     * that teardown finishes, so other callers of stop can wait for it.
     */
    private val stopped = AtomicBoolean(false)
    private val stopLatch = CountDownLatch(1)
    private val captureMuted = AtomicBoolean(false)
    /**
     * Holds received 640-byte PCM frames for the playback loop. It is filled by the socket reader
     * thread, or by sendFramedAudio and playPcm when the relay plays locally.
     */
    private val pcmQueue = FrameQueue(3, 8)
    private val codecSelector = CodecState()
    private val opusCodec = OpusEncoder()
    private val jitterBuffer = JitterBuffer(40, 240)
    private val lossTracker = LossTracker()
    /**
     * Its limit is checked against 25 in sendFrame; it is reset whenever frames start going to a
     * different socket.
     */
    private val sendWindow = SendWindow(25)

    /**
     * recordLock and trackLock make stop and the threads' release calls take turns on the record
     * and track objects; emitLock makes the final event and the callbacksClosed flag atomic with
     * respect to emitEvent.
     */
    private val recordLock = Any()
    private val trackLock = Any()
    private val audioEffects = ArrayList<AudioEffect>()
    private val emitLock = Any()

    /**
     * Incremented on each connect. The capture thread reads it to notice a new connection.
     */
    @Volatile private var connectGeneration = 0
    /**
     * Set by relay "route" messages. Each one is switched off once the gateway is seen still doing
     * that job itself, through received frames of the matching kind.
     */
    @Volatile private var localPlay = false
    @Volatile private var localSend = false
    /**
     * Turned on by a route message that carries mic VAD and cleared on each connect or drop. While
     * it is on, relay capture goes through the speech gate.
     */
    @Volatile private var micVadActive = false

    private val focusListener = AudioManager.OnAudioFocusChangeListener { onFocusChange(it) }
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(infos: Array<out AudioDeviceInfo>?) {
            // Re-routing on device changes reuses the last speaker state set through setSpeaker.
            if (!stopped.get()) CallDeviceHelper.routeCommunicationAudio(audioManager, speakerOn)
        }

        override fun onAudioDevicesRemoved(infos: Array<out AudioDeviceInfo>?) {
            if (!stopped.get()) CallDeviceHelper.routeCommunicationAudio(audioManager, speakerOn)
        }
    }

    @Volatile private var controlThread: Thread? = null
    @Volatile private var captureThread: Thread? = null
    @Volatile private var playbackThread: Thread? = null
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var socketListener: SocketListener? = null
    /**
     * True only between the control thread handling onOpen and the next connect, drop or stop.
     * Send paths check it before they use webSocket.
     */
    @Volatile private var socketReady = false
    @Volatile private var audioRecord: AudioRecord? = null
    @Volatile private var audioTrack: AudioTrack? = null

    /**
     * Guarded by the sendWindow lock. It records the socket the window counts for, so a new socket
     * starts with an empty window.
     */
    private var lastSendSocket: WebSocket? = null
    @Volatile private var opusEnabled = false
    /**
     * The last jitter snapshot taken by sendCodecStats, at most one 5 s period old. sendStats
     * reuses it, and connect clears it.
     */
    private var jitterStats: JitterStats? = null

    /**
     * Zero means no drop is in progress. It is set at the first drop and cleared, together with
     * reconnectAttempt, when a socket opens.
     */
    private var dropStartMs = 0L
    private var reconnectAttempt = 0
    private var savedAudioMode: Int? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Written under emitLock. Once it is true, emitEvent sends nothing and stop will not send its
     * final event a second time.
     */
    private var callbacksClosed = false
    @Volatile private var speakerOn = false

    /**
     * Must be called once before the other methods. If the audio objects can't be set up,
     * everything already acquired is released, the latch is opened so a later stop won't block,
     * and the error is rethrown to the caller.
     */
    fun start() {
        setupAudioRouting()
        try {
            setUpAudio()
        } catch (t: Throwable) {
            stopped.set(true)
            releaseRecord()
            releaseTrack()
            restoreAudioRouting()
            scheduler.shutdown()
            synchronized(emitLock) { callbacksClosed = true }
            stopLatch.countDown()
            throw t
        }
        // Opus is tried only in direct mode, and only when the native core reports it is available
        // and the jitter buffer opens. Any throw here just leaves the session on PCM.
        opusEnabled = if (isRelay) {
            false
        } else {
            try {
                WaAudioCore.isAvailable() && jitterBuffer.open()
            } catch (t: Throwable) {
                Log.w(TAG, "opus init", t)
                false
            }
        }
        if (isRelay) VoiceSessionManager.setActiveSession(this, hasCodecBridge)
        // Both threads start before any socket exists. Until one is ready they send nothing, and
        // playback writes silence or whatever the queue and jitter buffer hold.
        captureThread = Thread({ captureLoop() }, "WaCallAudio-rec").also { it.start() }
        playbackThread = Thread({ playbackLoop() }, "WaCallAudio-play").also { it.start() }
        scheduleTask(0L) { connect(true) }
        // Codec stats are scheduled only with Opus enabled, every 5 s after a 5 s delay. A
        // scheduler that is already shut down rejects the task, and that rejection is ignored.
        if (opusEnabled) {
            try {
                scheduler.scheduleWithFixedDelay({ sendCodecStatsSafe() }, 5000L, 5000L, TimeUnit.MILLISECONDS)
            } catch (_: RejectedExecutionException) {
            }
        }
    }

    /**
     * Runs on the control thread for the first attempt and for each retry. It clears all
     * per-connection codec, gate and buffer state before it creates a new listener, so that frames
     * from the old socket can no longer be taken as current.
     */
    private fun connect(first: Boolean) {
        if (stopped.get()) return
        if (first) emitEvent("callAudio", mapOf("state" to "connecting"))
        socketReady = false
        micVadActive = false
        transcoderHolder.release()
        connectGeneration++
        if (!isRelay || !localPlay) pcmQueue.clear()
        codecSelector.resetState()
        opusCodec.close()
        jitterBuffer.reset()
        lossTracker.reset()
        jitterStats = null
        // Without Opus the codec is pinned to PCM at once. With Opus it stays undecided until a
        // hello arrives or the 1 s check after open picks PCM.
        if (!opusEnabled) codecSelector.selectPcm()
        var connectUrl = wsUrl
        // The transcoder's rcodec parameter is added only when prepare succeeds. It is added
        // before the Opus codec parameter, so in the case where both apply, that one comes last.
        if (isRelay && transcoderHolder.prepare()) connectUrl = OpusCodecUtil.appendRcodecParam(connectUrl)
        val request: Request
        try {
            request = Request.Builder().url(if (opusEnabled) CodecState.appendCodecParam(connectUrl) else connectUrl).build()
        } catch (t: Throwable) {
            // A URL the request builder rejects can't succeed on retry, so this ends the session
            // with bad_url and does not reconnect.
            stop("error", "bad_url", false)
            return
        }
        val listener = SocketListener()
        socketListener = listener
        val ws = httpClient.newWebSocket(request, listener)
        webSocket = ws
        // stop may have run on another thread while the socket was being created; then this socket
        // is cancelled and not left open.
        if (stopped.get()) {
            webSocket = null
            socketListener = null
            ws.cancel()
        }
    }

    /**
     * Reads exactly 640 bytes per frame, adding up partial reads. In relay mode it feeds the local
     * forwarder and the socket; in direct mode it sends raw PCM or Opus depending on the codec
     * chosen for the current socket.
     */
    private fun captureLoop() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        } catch (t: Throwable) {
        }
        try {
            val rec = audioRecord ?: return
            val frame = ByteArray(640)
            val opusBuf = ByteArray(1500)
            while (!stopped.get()) {
                var filled = 0
                while (filled < frame.size) {
                    if (stopped.get()) break
                    val n = rec.read(frame, filled, frame.size - filled)
                    // A negative read is treated as a lost microphone and reported through the
                    // catch below as mic_failed.
                    if (n < 0) throw IllegalStateException("AudioRecord.read=$n")
                    if (n == 0) Thread.sleep(5)
                    filled += n
                }
                if (stopped.get()) break
                val muted = captureMuted.get()
                // A muted frame is zeroed but still sent, so the stream keeps its 20 ms timing;
                // the Opus encoder also receives the muted flag.
                if (muted) frame.fill(0)
                if (isRelay) {
                    if (localSend) {
                        // The frame buffer is reused for the next read, so any consumer that may
                        // keep it gets a copy.
                        VoiceSessionManager.forwardPcm(frame.copyOf())
                    }
                    val ws = webSocket
                    // Mic VAD path: the gate may return zero or more frames per input frame. Each
                    // is transcoded, or framed with channel 0, and sent only while the socket's
                    // queue is below 32000 bytes, which is 50 frames of raw PCM, so overflow
                    // frames are dropped rather than queued.
                    if (ws != null && socketReady && micVadActive) {
                        // 新连接时重置语音门限状态
                        if (connectGeneration != gateSocketEpoch) {
                            speechGate.resetGate()
                            gateSocketEpoch = connectGeneration
                        }
                        val trans = transcoderHolder.getTranscoder()
                        for (f in speechGate.feed(frame.copyOf())) {
                            val out = if (trans != null) trans.encodePrimary(f) else CallUrlHelper.buildPcmFrame(0, f)
                            if (out != null && ws.queueSize() < 32000L) ws.send(out.toByteString())
                        }
                        // When the gate reports the end of speech, the transcoder is asked to
                        // reset and the server is told with a micIdle text message.
                        if (speechGate.consumeEnded()) {
                            trans?.requestReset()
                            ws.send("{\"type\":\"micIdle\"}")
                        }
                        continue
                    }
                    if (ws != null && socketReady) {
                        val trans = transcoderHolder.getTranscoder()
                        if (trans != null) {
                            val out = trans.encodePrimary(frame)
                            if (out != null && ws.queueSize() < 32000L) ws.send(out.toByteString())
                        } else if (ws.queueSize() < 32000L) {
                            val out = CallUrlHelper.buildPcmFrame(0, frame)
                            if (out != null) ws.send(out.toByteString())
                        }
                    }
                    continue
                }
                // Direct mode sends nothing until a socket is open.
                val ws = webSocket ?: continue
                if (!socketReady) continue
                when (codecSelector.getState()) {
                    CodecState.CodecType.PCM -> {
                        // Raw PCM is dropped once 16000 bytes are queued, which is 25 frames or
                        // 500 ms of audio.
                        if (ws.queueSize() < 16000L) ws.send(frame.toByteString(0, 640))
                    }
                    CodecState.CodecType.OPUS -> {
                        val len = opusCodec.encodeFrame(frame, muted, opusBuf)
                        if (len > 0) sendFrame(ws, opusBuf.toByteString(0, len))
                    }
                    // No codec chosen yet: captured audio is discarded.
                    CodecState.CodecType.UNKNOWN -> {
                    }
                }
            }
        } catch (t: Throwable) {
            // A failure after stop began is expected, because the record was stopped under it, and
            // is ignored. Otherwise the stop is handed to the control thread. In both cases the
            // record is released from this thread.
            if (!stopped.get()) {
                Log.w(TAG, "capture", t)
                scheduleTask(0L) { stop("error", "mic_failed", false) }
            }
        } finally {
            releaseRecord()
        }
    }

    /**
     * Writes one 640-byte frame per pass, so each blocking write in stream mode paces the loop at
     * the device's playback rate. With no data ready it writes silence, which keeps the track fed.
     */
    private fun playbackLoop() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        } catch (t: Throwable) {
        }
        try {
            val track = audioTrack ?: return
            val silence = ByteArray(640)
            val frame = ByteArray(640)
            while (!stopped.get()) {
                val out = when (codecSelector.getState()) {
                    CodecState.CodecType.PCM -> pcmQueue.poll() ?: silence
                    CodecState.CodecType.OPUS -> {
                        // pop fills frame for the current time; the jitter buffer decides whether
                        // that is decoded, concealed or silent audio.
                        jitterBuffer.pop(frame, SystemClock.elapsedRealtime())
                        frame
                    }
                    CodecState.CodecType.UNKNOWN -> silence
                }
                val written = track.write(out, 0, 640)
                // A dead track can't recover, so it ends the session as play_failed; other
                // negative results are logged and retried after 20 ms.
                if (written == AudioTrack.ERROR_DEAD_OBJECT) throw IllegalStateException("AudioTrack dead")
                if (written < 0) {
                    Log.w(TAG, "AudioTrack.write=$written")
                    Thread.sleep(20)
                }
            }
        } catch (t: Throwable) {
            if (!stopped.get()) {
                Log.w(TAG, "play", t)
                scheduleTask(0L) { stop("error", "play_failed", false) }
            }
        } finally {
            releaseTrack()
        }
    }

    /**
     * Relay only. A 641-byte frame is taken as one leading byte plus 640 bytes of PCM, and with
     * local playback on that PCM is also queued here. Returns false when no socket is ready, when
     * the transcoder yields nothing, or when 32000 bytes are already queued.
     */
    override fun sendFramedAudio(framed: ByteArray): Boolean {
        if (!isRelay || stopped.get()) return false
        if (localPlay && framed.size == 641) {
            pcmQueue.push(framed.copyOfRange(1, framed.size))
        }
        val ws = webSocket ?: return false
        if (!socketReady) return false
        var sendFrame = framed
        val trans = transcoderHolder.getTranscoder()
        if (trans != null && framed.size == 641) {
            sendFrame = trans.encodeSecondary(framed.copyOfRange(1, framed.size), SystemClock.elapsedRealtime()) ?: return false
        }
        if (ws.queueSize() >= 32000L) return false
        return ws.send(sendFrame.toByteString())
    }

    /**
     * Text is sent only when the URL carried the media parameter and a socket is ready; the return
     * value is the socket's send result.
     */
    override fun sendMediaText(text: String): Boolean {
        if (!hasCodecBridge || stopped.get()) return false
        val ws = webSocket ?: return false
        if (!socketReady) return false
        return ws.send(text)
    }

    /**
     * Accepts only 640-byte frames, and only while the relay plays locally.
     */
    override fun playPcm(pcm: ByteArray) {
        if (!isRelay || !localPlay || stopped.get() || pcm.size != 640) return
        pcmQueue.push(pcm)
    }

    /**
     * This zero-fills captured frames.
     */
    fun setCaptureMuted(muted: Boolean) {
        captureMuted.set(muted)
    }

    /**
     * Stores the choice before routing, so later device additions and removals route with it too.
     */
    fun setSpeaker(on: Boolean): Boolean {
        if (stopped.get()) return false
        speakerOn = on
        return CallDeviceHelper.routeCommunicationAudio(audioManager, on)
    }

    /**
     * Codes 1000 and 1008 end the session; the server's reason is used when it gave one, otherwise
     * call_ended or replaced. Every other code goes through the reconnect path.
     */
    private fun onSocketClosed(code: Int, reason: String) {
        when (code) {
            1000 -> stop("closed", if (reason.isEmpty()) "call_ended" else reason, false)
            1008 -> stop("closed", if (reason.isEmpty()) "replaced" else reason, false)
            else -> onDropped("close $code $reason")
        }
    }

    /**
     * Runs on the control thread. It tears down the current connection's state in the same way
     * connect does, then schedules a retry unless the reconnect window has run out.
     */
    private fun onDropped(why: String) {
        if (stopped.get()) return
        Log.w(TAG, "dropped: $why")
        val old = webSocket
        old?.cancel()
        webSocket = null
        socketListener = null
        socketReady = false
        micVadActive = false
        transcoderHolder.release()
        if (hasCodecBridge) VoiceSessionManager.startSession(this)
        if (!isRelay || !localPlay) pcmQueue.clear()
        codecSelector.resetState()
        jitterBuffer.reset()
        // 断线后在固定时间窗内按退避间隔重连
        val now = SystemClock.elapsedRealtime()
        // Worked example: retries wait 500, 1000, 2000, 4000, 4000 ms and so on, all within 12000
        // ms of the first drop. If 11000 ms have passed, remain is 1000, so the next delay is
        // min(4000, 1000) = 1000 ms; at or past 12000 ms the session stops as audio_lost.
        if (dropStartMs == 0L) dropStartMs = now
        val remain = RECONNECT_WINDOW_MS - (now - dropStartMs)
        if (remain <= 0L) { stop("error", "audio_lost", false); return }
        val idx = minOf(reconnectAttempt, RECONNECT_DELAYS_MS.size - 1)
        val delayMs = minOf(RECONNECT_DELAYS_MS[idx], remain)
        reconnectAttempt++
        emitEvent("callAudio", mapOf("state" to "connecting", "reason" to "reconnect"))
        scheduleTask(delayMs) { connect(false) }
    }

    fun stop(silent: Boolean = false) {
        stop("closed", "stopped", silent)
    }

    /**
     * Only the first caller tears down. A later caller waits up to 2 s for that teardown to
     * finish, except on the control thread, which returns at once and never blocks on the latch.
     */
    private fun stop(state: String, reason: String, silent: Boolean) {
        if (!stopped.compareAndSet(false, true)) {
            if (Thread.currentThread() === controlThread) return
            try {
                if (!stopLatch.await(2, TimeUnit.SECONDS)) {
                    Log.w(TAG, "stop: shutdown still running after 2s ($state/$reason)")
                    return
                }
            } catch (_: InterruptedException) {
                return
            }
            return
        }
        val ws = webSocket
        webSocket = null
        socketListener = null
        socketReady = false
        if (isRelay) {
            // For a codec-bridged relay, the end reasons call_ended, replaced and no_call are
            // reported to the manager as a failure before the session is ended there.
            if (hasCodecBridge && state == "closed" && reason in END_REASONS) {
                VoiceSessionManager.failSession(this, reason)
            }
            VoiceSessionManager.endSession(this)
        }
        try {
            // Only a stop requested through the public method sends a normal close; all other ends
            // cancel the socket.
            if (state == "closed" && reason == "stopped") ws?.close(1000, "stopped") else ws?.cancel()
        } catch (t: Throwable) {
            Log.w(TAG, "ws close", t)
        }

        // Stopping the record and pausing and flushing the track unblock the loops' read and write
        // calls, so the joins below can finish within their 500 ms each. A thread never joins
        // itself.
        synchronized(recordLock) {
            try {
                audioRecord?.stop()
            } catch (t: Throwable) {
            }
        }
        synchronized(trackLock) {
            try {
                audioTrack?.pause()
                audioTrack?.flush()
            } catch (t: Throwable) {
            }
        }

        val self = Thread.currentThread()
        for (t in listOf(captureThread, playbackThread)) {
            if (t != null && t !== self) {
                try {
                    t.join(500)
                } catch (e: InterruptedException) {
                }
            }
        }
        // A thread that was never created can't release its own object, so it is released here.
        if (captureThread == null) releaseRecord()
        if (playbackThread == null) releaseTrack()

        restoreAudioRouting()
        pcmQueue.clear()
        opusCodec.close()
        jitterBuffer.close()
        transcoderHolder.release()
        // The final state event is sent once, and only if silent is false; callbacksClosed then
        // blocks every later emitEvent.
        synchronized(emitLock) {
            if (!callbacksClosed) {
                callbacksClosed = true
                if (!silent) emit("callAudio", mapOf("state" to state, "reason" to reason))
            }
        }
        // The latch opens before onEnd and the scheduler shutdown, so callers waiting in stop are
        // not held up by them.
        stopLatch.countDown()
        try {
            onEnd(this)
        } catch (t: Throwable) {
            Log.w(TAG, "onEnd", t)
        }
        // shutdownNow interrupts the control thread when stop runs on it; that interrupt flag is
        // then cleared.
        scheduler.shutdownNow()
        if (Thread.currentThread() === controlThread) Thread.interrupted()
    }

    /**
     * Zero delay runs the task next in line on the control thread. After shutdown the task is
     * rejected and silently dropped, so nothing runs once stop has finished.
     */
    private fun scheduleTask(delayMs: Long, task: () -> Unit) {
        try {
            if (delayMs > 0) scheduler.schedule(Runnable { runScheduled(task) }, delayMs, TimeUnit.MILLISECONDS)
            else scheduler.execute { runNow(task) }
        } catch (_: RejectedExecutionException) {
        }
    }

    private fun runScheduled(task: () -> Unit) {
        task()
    }

    private fun runNow(task: () -> Unit) {
        task()
    }

    /**
     * Holds emitLock while calling emit, so no event can slip out after stop's final event.
     */
    private fun emitEvent(name: String, payload: Map<String, Any?>) {
        synchronized(emitLock) {
            if (callbacksClosed || stopped.get()) return
            emit(name, payload)
        }
    }

    /**
     * The record buffer is at least 2560 bytes (4 frames, 80 ms) and the track buffer at least
     * 1280 bytes (2 frames, 40 ms). Echo cancellation and noise suppression are attached when the
     * device has them, and failures there are only logged. Recording is started and checked before
     * playback begins.
     */
    private fun setUpAudio() {
        val sampleRate = 16000
        val channelIn = AudioFormat.CHANNEL_IN_MONO
        val channelOut = AudioFormat.CHANNEL_OUT_MONO
        val fmt = AudioFormat.ENCODING_PCM_16BIT
        var insize = AudioRecord.getMinBufferSize(sampleRate, channelIn, fmt)
        if (insize < 2560) insize = 2560
        val record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate,
            channelIn,
            fmt,
            insize,
        )
        // The record and track fields are assigned before the state checks so the failure path in
        // start can release them.
        audioRecord = record
        if (record.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("AudioRecord init failed")
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                val aec = AcousticEchoCanceler.create(record.audioSessionId)
                if (aec != null) {
                    aec.setEnabled(true)
                    audioEffects.add(aec)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "AEC", t)
        }
        try {
            if (NoiseSuppressor.isAvailable()) {
                val ns = NoiseSuppressor.create(record.audioSessionId)
                if (ns != null) {
                    ns.setEnabled(true)
                    audioEffects.add(ns)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "NS", t)
        }
        val format = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setChannelMask(channelOut)
            .setEncoding(fmt)
            .build()
        var outsize = AudioTrack.getMinBufferSize(sampleRate, channelOut, fmt)
        if (outsize < 1280) outsize = 1280
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(format)
            .setBufferSizeInBytes(outsize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        audioTrack = track
        if (track.state != AudioTrack.STATE_INITIALIZED) throw IllegalStateException("AudioTrack init failed")
        record.startRecording()
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IllegalStateException("AudioRecord start failed")
        track.play()
    }

    /**
     * Each step has its own try, so a failing mode, focus or callback call does not block the
     * rest. The mode is saved first, so it can be put back; audio starts routed with the speaker
     * off.
     */
    private fun setupAudioRouting() {
        try {
            savedAudioMode = audioManager.mode
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        } catch (t: Throwable) {
            Log.w(TAG, "mode", t)
        }
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build()
                audioFocusRequest = req
                audioManager.requestAudioFocus(req)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "focus", t)
        }
        CallDeviceHelper.routeCommunicationAudio(audioManager, false)
        try {
            audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        } catch (t: Throwable) {
            Log.w(TAG, "devcb", t)
        }
    }

    /**
     * Undoes setupAudioRouting: the device callback first, then the speaker route, the saved mode
     * and the focus. The saved mode and focus request are cleared, so a second call does not put
     * them back again.
     */
    private fun restoreAudioRouting() {
        try {
            audioManager.unregisterAudioDeviceCallback(deviceCallback)
        } catch (t: Throwable) {
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.clearCommunicationDevice() else audioManager.isSpeakerphoneOn = false
        } catch (t: Throwable) {
            Log.w(TAG, "speaker", t)
        }
        try {
            savedAudioMode?.let { audioManager.mode = it }
            savedAudioMode = null
        } catch (t: Throwable) {
            Log.w(TAG, "mode", t)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = audioFocusRequest
                if (req != null) audioManager.abandonAudioFocusRequest(req)
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(focusListener)
            }
            audioFocusRequest = null
        } catch (t: Throwable) {
            Log.w(TAG, "focus", t)
        }
    }

    /**
     * Effects go first, then the record. Clearing the list and the field makes the later of the
     * two callers, stop or the capture thread, a no-op.
     */
    private fun releaseRecord() {
        synchronized(recordLock) {
            for (effect in audioEffects) {
                try {
                    effect.release()
                } catch (t: Throwable) {
                }
            }
            audioEffects.clear()
            try {
                audioRecord?.release()
            } catch (t: Throwable) {
            }
            audioRecord = null
        }
    }

    private fun releaseTrack() {
        synchronized(trackLock) {
            try {
                audioTrack?.release()
            } catch (t: Throwable) {
            }
            audioTrack = null
        }
    }

    /**
     * Only permanent focus loss is reported; transient losses are ignored.
     */
    private fun onFocusChange(change: Int) {
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            emitEvent("callAudio", mapOf("state" to "interrupted", "reason" to "focus_loss"))
        }
    }

    private inner class SocketListener : WebSocketListener() {
        /**
         * A listener counts only while it is the stored one and the session is running. drop,
         * connect and stop all replace or clear the stored listener, so callbacks from older
         * sockets fall through.
         */
        private fun isCurrent(ws: WebSocket): Boolean = socketListener === this && !stopped.get()

        /**
         * Runs on the socket's reader thread, not the control thread. In relay mode, codec-marked
         * frames are decoded and forwarded. Plain frames on channel 0 go to local playback and
         * other channels are forwarded; either kind switches off the matching local role. In
         * direct mode the frame size drives codec detection.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (socketListener !== this) return
            if (isRelay) {
                val framed = bytes.toByteArray()
                if (OpusCodecUtil.hasCodecBit(framed)) {
                    val trans = transcoderHolder.getTranscoder() ?: return
                    val pcm = trans.decode(framed)
                    if (pcm.isEmpty()) return
                    if (localSend) {
                        localSend = false
                        Log.i(TAG, "route: gateway still sends, local out off")
                    }
                    for (f in pcm) VoiceSessionManager.forwardPcm(f)
                    return
                }
                val parsed = CallUrlHelper.parseAudioFrame(framed) ?: return
                if (parsed.first == 0) {
                    if (localPlay) {
                        localPlay = false
                        Log.i(TAG, "route: gateway still plays, local play off")
                    }
                    pcmQueue.push(parsed.second)
                } else {
                    if (localSend) {
                        localSend = false
                        Log.i(TAG, "route: gateway still sends, local out off")
                    }
                    VoiceSessionManager.forwardPcm(parsed.second)
                }
                return
            }
            when (codecSelector.onFrameSize(bytes.size)) {
                CodecState.CodecType.PCM -> {
                    // Only complete 640-byte frames are queued; PCM frames of other sizes are
                    // discarded.
                    if (bytes.size == 640) pcmQueue.push(bytes.toByteArray())
                }
                CodecState.CodecType.OPUS -> {
                    jitterBuffer.push(bytes.toByteArray(), bytes.size, SystemClock.elapsedRealtime())
                }
                CodecState.CodecType.UNKNOWN -> {
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = try {
                JSONObject(text)
            } catch (t: Throwable) {
                Log.w(TAG, "bad text frame", t)
                return
            }
            // Media messages are handed to the manager only for the current listener; other text
            // is parsed and handled per mode below.
            if (hasCodecBridge && message.has("media")) {
                if (socketListener !== this) return
                val payload = CallUrlHelper.extractMediaPayload(message) ?: return
                VoiceSessionManager.queueGatewayMessage(this@CallAudioSession, payload)
                return
            }
            if (isRelay) {
                val type = message.optString("type")
                if ("route" == type) {
                    if (socketListener !== this) return
                    // The returned pair is the play role and then the send role, where true means
                    // local.
                    val local = CallUrlHelper.parseRoute(message)
                    if (localPlay != local.first || localSend != local.second) {
                        Log.i(
                            TAG,
                            "route play=${if (local.first) "local" else "gateway"} out=${if (local.second) "local" else "gateway"}",
                        )
                    }
                    localPlay = local.first
                    localSend = local.second
                    if (CallUrlHelper.isMicVad(message) && !micVadActive) {
                        micVadActive = true
                        Log.i(TAG, "route micVad on")
                    }
                    // The prepared transcoder is promoted only when the route declares opus1 and
                    // none is active yet; without one prepared the relay stays on PCM.
                    if (OpusCodecUtil.isOpus1Tag(message.opt("rcodec")) && !transcoderHolder.hasTranscoder()) {
                        if (transcoderHolder.promote(true)) Log.i(TAG, "route relay opus on")
                        else Log.w(TAG, "relay opus declared but no prepared codec, staying pcm")
                    }
                } else if ("stats" == type) scheduleTask(0L) { if (isCurrent(webSocket)) sendStats(message) }
                return
            }
            val type = message.optString("type")
            if ("hello" == type) { onHello(this, message); return }
            if ("stats" == type) scheduleTask(0L) { if (isCurrent(webSocket)) sendStats(message) }
        }

        /**
         * Marks the socket ready, resets the reconnect backoff and announces open. The 1 s check
         * then pins PCM if no hello has decided the codec by then.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            scheduleTask(0L) {
                if (!isCurrent(webSocket)) return@scheduleTask
                socketReady = true
                dropStartMs = 0L
                reconnectAttempt = 0
                emitEvent("callAudio", mapOf("state" to "open"))
                if (hasCodecBridge) VoiceSessionManager.activateSession(this@CallAudioSession)
                scheduleTask(1000L) {
                    if (isCurrent(webSocket) && codecSelector.selectPcmPinned()) Log.i(TAG, "no hello in 1s → pcm")
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            scheduleTask(0L) { if (isCurrent(webSocket)) onSocketClosed(code, reason) }
        }

        /**
         * Answers the peer's close at once. onClosed may schedule the same handling again; by then
         * the first run has cleared socketListener or set stopped, so the second finds the
         * listener not current and does nothing.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            scheduleTask(0L) { if (isCurrent(webSocket)) onSocketClosed(code, reason) }
        }

        /**
         * The fatal message is worked out here, on the callback thread, while the response is at
         * hand. Codes 401, 403, 404 and 409 end the session; any other failure reconnects.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val code = response?.code ?: 0
            val fatalMessage = if (code in FATAL_HTTP_CODES) parseHttpError(response!!, code) else null
            scheduleTask(0L) {
                if (!isCurrent(webSocket)) return@scheduleTask
                if (fatalMessage != null) stop("error", fatalMessage, false)
                else onDropped("failure: ${t.message} http=$code")
            }
        }
    }

    private fun onHello(listener: SocketListener, message: JSONObject) {
        if (socketListener !== listener || stopped.get()) return
        // A hello is accepted only with Opus enabled, codec opus1, and the codec still undecided.
        // A rate or frame length other than 16000 and 20 is only logged; if the encoder can't open,
        // the codec stays undecided (PCM after the 1 s wait).
        if (!opusEnabled || "opus1" != message.optString("codec") || !codecSelector.isOpenForSelection()) {
            Log.w(TAG, "unexpected hello: codec=${message.optString("codec")} state=${codecSelector.getState()}")
            return
        }
        val rate = message.optInt("rate", 16000)
        val frameMs = message.optInt("frameMs", 20)
        if (rate != 16000 || frameMs != 20) {
            Log.w(TAG, "hello rate=$rate frameMs=$frameMs（本机只支持 16000 / 20）")
        }
        val bitrate = message.optInt("bitrate", 24000)
        val fec = message.optBoolean("fec", true)
        if (!opusCodec.open(bitrate, fec)) {
            Log.w(TAG, "opus encoder init failed")
            return
        }
        // The encoder is opened first, and the codec is switched to Opus only if it opened.
        if (codecSelector.selectOpus()) {
            Log.i(TAG, "codec opus1 bitrate=$bitrate fec=$fec")
        }
    }

    /**
     * Relays server stats to the host. A missing rttMs becomes null, and peerRttMs is kept only
     * when finite and not negative. Uplink loss sets the encoder's packet-loss value through the
     * loss tracker. In Opus mode the last jitter snapshot is added as well, which can be up to 5 s
     * old.
     */
    private fun sendStats(message: JSONObject) {
        val codec = codecSelector.getState()
        val rtt = if (message.isNull("rttMs")) null else message.optDouble("rttMs")
        val loss = message.optDouble("lossPct", 0.0)
        val codecStr = when (codec) {
            CodecState.CodecType.PCM -> "pcm"
            CodecState.CodecType.OPUS -> "opus1"
            CodecState.CodecType.UNKNOWN -> null
        }
        val out = mutableMapOf<String, Any?>("rttMs" to rtt, "lossPct" to loss, "codec" to codecStr)
        val peerRtt = message.optDouble("peerRttMs")
        if (!peerRtt.isNaN() && !peerRtt.isInfinite() && peerRtt >= 0) out["peerRttMs"] = peerRtt
        if (isRelay) {
            val trans = transcoderHolder.getTranscoder()
            val upLoss = message.optDouble("upLossPct")
            if (trans != null && !upLoss.isNaN()) trans.setPlp(lossTracker.plpForLoss(upLoss))
        }
        if (codec == CodecState.CodecType.OPUS) {
            val upLoss = message.optDouble("upLossPct")
            if (!upLoss.isNaN()) {
                opusCodec.setPlp(lossTracker.plpForLoss(upLoss))
                out["upLossPct"] = upLoss
            }
            for (k in arrayOf("upDropPct", "upFecPct", "upPlcPct")) {
                val v = message.optDouble(k)
                if (!v.isNaN()) out[k] = v
            }
            if (message.has("dnPlp")) out["dnPlp"] = message.optInt("dnPlp", 0)
            out["plp"] = opusCodec.getPlp()
            out["br"] = opusCodec.getBitrate()
            jitterStats?.let { s ->
                out["jbMs"] = s.jbMs
                out["jbTargetMs"] = s.jbTargetMs
                out["rx"] = s.rx.toDouble()
                out["lost"] = s.lost.toDouble()
                out["late"] = s.late.toDouble()
                out["fec"] = s.fec.toDouble()
                out["plc"] = s.plc.toDouble()
                out["accel"] = s.accel.toDouble()
                out["decel"] = s.decel.toDouble()
                out["underrun"] = s.underrun.toDouble()
                out["drop"] = s.drop.toDouble()
            }
        }
        emitEvent("callAudioStats", out)
    }

    private fun sendCodecStatsSafe() {
        try {
            sendCodecStats()
        } catch (t: Throwable) {
            Log.w(TAG, "cstats", t)
        }
    }

    /**
     * Runs every 5 s on the control thread, only while the codec is Opus and a socket is ready. It
     * refreshes the snapshot that sendStats reports and sends it as cstats.
     */
    private fun sendCodecStats() {
        if (stopped.get() || codecSelector.getState() != CodecState.CodecType.OPUS) return
        val ws = webSocket ?: return
        if (!socketReady) return
        val s = jitterBuffer.getStats() ?: return
        jitterStats = s
        val msg = JSONObject()
            .put("type", "cstats")
            .put("rx", s.rx)
            .put("lost", s.lost)
            .put("late", s.late)
            .put("fec", s.fec)
            .put("plc", s.plc)
            .put("accel", s.accel)
            .put("decel", s.decel)
            .put("jbMs", s.jbMs)
            .put("jbTargetMs", s.jbTargetMs)
            .put("underrun", s.underrun)
            .put("plp", opusCodec.getPlp())
            .put("codec", "opus1")
        sendText(ws, msg.toString())
    }

    /**
     * Reads at most 512 bytes of the error body. For a 403 with the body {"error":"forbidden"} it
     * returns forbidden; a non-JSON body or a missing error field gives http_403.
     */
    private fun parseHttpError(response: Response, code: Int): String {
        return try {
            JSONObject(response.peekBody(512).string()).optString("error").ifEmpty { "http_$code" }
        } catch (t: Throwable) {
            "http_$code"
        }
    }

    /**
     * Refuses to send when the window reports 25 or more in flight for this socket; a successful
     * send is counted with its byte size.
     */
    private fun sendFrame(ws: WebSocket, data: ByteString): Boolean {
        synchronized(sendWindow) {
            if (lastSendSocket !== ws) {
                sendWindow.reset()
                lastSendSocket = ws
            }
            if (sendWindow.inFlight(ws.queueSize()) >= 25) return false
            if (!ws.send(data)) return false
            sendWindow.onSent(data.size.toLong(), true)
            return true
        }
    }

    /**
     * Text goes into the same window as audio frames, but no limit is checked before it is sent.
     */
    private fun sendText(ws: WebSocket, text: String): Boolean {
        synchronized(sendWindow) {
            if (lastSendSocket !== ws) {
                sendWindow.reset()
                lastSendSocket = ws
            }
            if (!ws.send(text)) return false
            sendWindow.onSent(text.utf8Size(), false)
            return true
        }
    }

    companion object {
        private const val TAG = "WaCallAudio"
        /**
         * Backoff steps in milliseconds; after the last step the delay stays at 4000 ms until the
         * 12000 ms window ends.
         */
        private val RECONNECT_DELAYS_MS = longArrayOf(500, 1000, 2000, 4000)
        private const val RECONNECT_WINDOW_MS = 12000L
        private val END_REASONS = setOf("call_ended", "replaced", "no_call")
        private val FATAL_HTTP_CODES = setOf(401, 403, 404, 409)
    }
}
