/*
 * Decodes an H.264 Annex B stream with an asynchronous MediaCodec onto a Surface supplied by a
 * view. Public calls post their work to one render HandlerThread, which also receives the codec
 * callbacks, so the renderer state is touched from a single thread; only the atomic generation
 * counter is shared, and it drops packets from before a flush or listener change. Each access unit
 * is parsed, added to a backlog that starts at a keyframe, and timed by the rate estimator. Once a
 * decoder exists and a keyframe has been seen, the unit is queued and paired with free input
 * buffers. Output frames are released immediately or at a scheduled monotonic time.
 */
package app.localvideo

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import expo.modules.waaudiotap.video.WaVideoView
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.HashSet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object VideoRenderer {
    private const val TAG = "WaVideo"
    /**
     * Clock rate of incoming pts values: pts 180000 is 2.0 s, and it becomes 2_000_000 µs when
     * queued.
     */
    private const val FRAME_TIMESCALE = 90_000.0
    private const val STATS_INTERVAL_S = 5.0
    /**
     * The 600-entry backlog cap stays below the 700-sample codec queue cap, so a full replay fits
     * into an empty queue.
     */
    private const val MAX_PENDING_PRESENTATION_TIMES = 1024
    private const val MAX_PENDING_FRAMES = 600
    private const val MAX_CODEC_QUEUE = 700

    /**
     * The single thread that owns the codec and all the state below; its looper also receives the
     * MediaCodec callbacks.
     */
    private val renderThread = HandlerThread("wa-video-render").apply { start() }
    private val renderHandler = Handler(renderThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    // Bumped on every flush; packets posted under an older generation are dropped
    // when they reach the render thread.
    private val generation = AtomicInteger(0)

    // -- Accessed only on render thread --
    private var outputSurface: Surface? = null
    private var videoViewRef: WeakReference<WaVideoView>? = null
    private var codec: MediaCodec? = null
    /**
     * Cleared whenever a codec starts or its queue is dropped, and set by a keyframe or a backlog
     * replay; while it is false, decodeAccessUnit queues nothing.
     */
    private var decodingReady = false
    private var spsBytes: ByteArray? = null
    private var ppsBytes: ByteArray? = null
    // Coded size parsed from the SPS; null while the SPS could not be parsed.
    private var spsDimensions: Pair<Int, Int>? = null
    // Estimates the display time base for decoded frames.
    private val rateEstimator = RateEstimator()
    private var firstFrameReported = false
    private var firstFrameCallback: (() -> Unit)? = null
    // Access units since the last keyframe, replayed when a decoder is created.
    // If one group grows too large, wait for a fresh keyframe instead.
    private val pendingAccessUnits = ArrayList<AccessUnitEntry>()
    /**
     * Set when the backlog overflowed; interframes are ignored until the next keyframe starts a
     * fresh group.
     */
    private var awaitingKeyframe = false
    private var rotation = 0
    private var videoWidth = 0
    private var videoHeight = 0

    // MediaCodec callbacks run on renderHandler. Indices of input buffers the
    // codec has handed back and that are not yet filled.
    private val availableInputBuffers = ArrayDeque<Int>()
    // Presentation times of samples queued with showNow set; their decoded
    // frames are released for rendering immediately.
    private val pendingPresentationTimes = HashSet<Long>()
    private class DecodeSample(
        val data: ByteArray,
        val timestampUs: Long,
        val showNow: Boolean,
    )
    private val pendingSamples = ArrayDeque<DecodeSample>()

    // Backlog replay after a decoder error runs at most once per second.
    private var lastErrorReportTime = 0.0
    // Counters for the periodic stats log.
    private var lastStatsTime = 0.0
    private var arrivals = 0
    private var renderCount = 0
    private var lateFrames = 0
    private var errorCount = 0

    /**
     * Each callback first compares the decoder with the current codec, so events from a released
     * decoder are ignored.
     */
    private val codecCallback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(decoder: MediaCodec, index: Int) {
            if (decoder != codec) return
            availableInputBuffers.add(index)
            feedInputBuffers()
        }

        override fun onOutputBufferAvailable(decoder: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            if (decoder != codec) return
            try {
                val presentationTimeUs = info.presentationTimeUs
                val displayBaseSeconds = rateEstimator.estimate
                // A frame is shown at once if its sample was queued with showNow set, or if the
                // rate estimator has no base yet.
                val firstFrame = pendingPresentationTimes.remove(presentationTimeUs) || displayBaseSeconds == null
                val nowSeconds = nowSeconds()
                // The estimate maps stream time onto the nanoTime clock: base 100.0 s and pts
                // 2_500_000 µs give a target of 102.5 s.
                val targetDisplaySeconds = displayBaseSeconds?.let { presentationTimeUs / 1_000_000.0 + it } ?: nowSeconds
                // Late frames and frames due within 5 ms render now; a target of 102.503 s at now
                // = 102.5 s renders immediately.
                val renderImmediately = firstFrame || targetDisplaySeconds <= nowSeconds + 0.005
                if (renderImmediately) {
                    decoder.releaseOutputBuffer(index, true)
                } else {
                    // MediaCodec takes the render time in nanoseconds on the System.nanoTime base,
                    // which is the same clock nowSeconds uses.
                    decoder.releaseOutputBuffer(index, (targetDisplaySeconds * 1e9).toLong())
                }
                renderCount += 1
                notifyFirstFrame()
            } catch (throwable: Throwable) {
                reportDecoderError("release", throwable)
            }
        }

        override fun onError(decoder: MediaCodec, e: MediaCodec.CodecException) {
            if (decoder != codec) return
            reportDecoderError("codec", e)
        }

        override fun onOutputFormatChanged(decoder: MediaCodec, format: MediaFormat) {
            if (decoder != codec) return
            var newWidth = format.getInteger(MediaFormat.KEY_WIDTH)
            var newHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
            // Prefer the crop rectangle over the padded buffer size.
            if (format.containsKey("crop-right") && format.containsKey("crop-left")) {
                // Crop bounds are inclusive, hence the +1: crop-left 0 and crop-right 1279 give a
                // width of 1280.
                newWidth = format.getInteger("crop-right") - format.getInteger("crop-left") + 1
            }
            if (format.containsKey("crop-bottom") && format.containsKey("crop-top")) {
                newHeight = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1
            }
            if (newWidth != videoWidth || newHeight != videoHeight) {
                videoWidth = newWidth
                videoHeight = newHeight
                Log.i(TAG, "video size ${newWidth}x${newHeight}")
                notifyVideoChanged()
            }
        }
    }

    /**
     * Counts the error and tears the codec down. The backlog is rebuilt into a new decoder at most
     * once per second, so repeated failures do not replay it on every error.
     */
    private fun reportDecoderError(operation: String, throwable: Throwable) {
        errorCount += 1
        Log.w(TAG, "decoder failed ($operation): ${throwable.javaClass.simpleName}")
        releaseCodec()
        val currentTime = nowSeconds()
        if (currentTime - lastErrorReportTime >= 1.0) {
            lastErrorReportTime = currentTime
            submitBacklog()
        }
    }

    /**
     * Returns false without side effects when the surface, SPS, PPS or SPS dimensions are missing.
     * Otherwise it builds an AVC decoder from the stored parameter sets.
     */
    private fun initDecoder(): Boolean {
        val surface = outputSurface ?: return false
        val sps = spsBytes ?: return false
        val pps = ppsBytes ?: return false
        val (videoWidth, videoHeight) = spsDimensions ?: return false

        var mediaCodec: MediaCodec? = null
        return try {
            mediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)

            val format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                videoWidth,
                videoHeight,
            )
            // The SPS and PPS are passed as codec-specific data, in the form returned by
            // AvcParser.codecConfig.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(AvcParser.codecConfig(sps)))
            format.setByteBuffer("csd-1", ByteBuffer.wrap(AvcParser.codecConfig(pps)))
            // Low-latency decoding is available on Android 11+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }

            // Buffer indices and queued samples belong to a previous codec and must not carry
            // over.
            availableInputBuffers.clear()
            pendingSamples.clear()
            pendingPresentationTimes.clear()
            // The callback is registered before configure, as asynchronous mode requires, and it
            // is delivered on the render thread.
            mediaCodec.setCallback(codecCallback, renderHandler)
            mediaCodec.configure(
                format,
                surface,
                null,
                0
            )

            codec = mediaCodec
            mediaCodec.start()
            // Decoding stays gated until the caller queues a keyframe.
            decodingReady = false
            true
        } catch (throwable: Throwable) {
            Log.w(TAG, "decoder init failed", throwable)
            codec = null
            runCatching { mediaCodec?.release() }
            false
        }
    }

    /**
     * Tears down only if this surface is still the attached one, so a late release after a newer
     * attach leaves the new surface alone. The latch is counted down in every case.
     */
    private fun releaseSurface(surface: Surface, acknowledgment: CountDownLatch) {
        if (outputSurface == surface) {
            releaseCodec()
            outputSurface = null
            videoViewRef = null
        }
        acknowledgment.countDown()
    }

    // If the decoder falls too far behind, drop the queue and wait for the next
    // keyframe rather than letting backed-up frames accumulate.
    private fun queueSample(sample: DecodeSample) {
        // On overflow the incoming sample is dropped along with the queue, and decoding resumes at
        // the next keyframe.
        if (pendingSamples.size >= MAX_CODEC_QUEUE) {
            pendingSamples.clear()
            pendingPresentationTimes.clear()
            decodingReady = false
            return
        }
        if (sample.showNow) {
            // Past 1024 entries the set is emptied; frames whose times were lost are then
            // scheduled by the estimator.
            if (pendingPresentationTimes.size > MAX_PENDING_PRESENTATION_TIMES) {
                pendingPresentationTimes.clear()
            }
            pendingPresentationTimes.add(sample.timestampUs)
        }
        pendingSamples.add(sample)
    }

    /**
     * Pairs queued samples with free input buffers in FIFO order until either runs out. A sample
     * is polled before an index, so no index is consumed when samples run out.
     */
    private fun feedInputBuffers() {
        val mediaCodec = codec ?: return
        try {
            while (availableInputBuffers.isNotEmpty()) {
                val sample = pendingSamples.poll() ?: return
                val inputIndex = availableInputBuffers.poll() ?: return
                val inputBuffer = mediaCodec.getInputBuffer(inputIndex)
                // An oversized frame discards itself and the whole queue, and its index goes back
                // to the front for reuse.
                if (inputBuffer == null || sample.data.size > inputBuffer.capacity()) {
                    Log.w(TAG, "frame too large for decoder: ${sample.data.size}")
                    availableInputBuffers.addFirst(inputIndex)
                    pendingSamples.clear()
                    decodingReady = false
                    return
                }
                inputBuffer.clear()
                inputBuffer.put(sample.data)
                mediaCodec.queueInputBuffer(inputIndex, 0, sample.data.size, sample.timestampUs, 0)
            }
        } catch (throwable: Throwable) {
            reportDecoderError("feed", throwable)
        }
    }

    /**
     * Logs and resets the counters once at least 5 s have passed since the last log; 0.0 means no
     * packet has arrived yet. If the first arrival is at 100.0 s, the first log comes at the first
     * arrival at or after 105.0 s.
     */
    private fun logStats(arrivalTime: Double) {
        if (lastStatsTime == 0.0 || arrivalTime - lastStatsTime < STATS_INTERVAL_S) return
        Log.i(
            TAG,
            "render frames=$renderCount arrivals=$arrivals late=$lateFrames " +
                "delay_ms=${(rateEstimator.smoothing * 1000).toInt()} " +
                "anchors=${rateEstimator.resetCount} errors=$errorCount " +
                "size=${videoWidth}x${videoHeight} rot=$rotation"
        )
        lastStatsTime = arrivalTime
        arrivals = 0
        renderCount = 0
        lateFrames = 0
        errorCount = 0
    }

    private fun notifyFirstFrame() {
        if (firstFrameReported) return
        firstFrameReported = true
        firstFrameCallback?.invoke()
    }

    /**
     * Copies rotation and size into locals, so the main-thread call sees the values at post time.
     * A cleared or collected view is skipped.
     */
    private fun notifyVideoChanged() {
        val videoView = videoViewRef?.get() ?: return
        val rotationDegrees = rotation
        val width = videoWidth
        val height = videoHeight
        mainHandler.post { videoView.videoChanged(rotationDegrees, width, height) }
    }

    private fun nowSeconds(): Double = System.nanoTime() / 1_000_000_000.0

    /**
     * Once past the generation check, each unit enters the backlog, and with a valid SPS it
     * updates the rate estimator even while no surface or codec exists. It reaches the codec only
     * with a surface, a running or keyframe-initialised decoder, and decodingReady set.
     */
    private fun decodeAccessUnit(
        annexB: ByteArray,
        pts: Long,
        rotationDegrees: Int,
        isKeyframeHint: Boolean,
        gen: Int,
        arrivalTime: Double,
    ) {
        if (gen != generation.get()) return
        val au = AvcParser.parse(annexB, isKeyframeHint)

        val ptsSeconds = pts / FRAME_TIMESCALE
        arrivals += 1
        if (lastStatsTime == 0.0) lastStatsTime = arrivalTime

        // Only a changed SPS/PPS recreates the decoder; repeated identical
        // parameter sets leave an initialized codec alone.
        val newSps = au.sps
        val newPps = au.pps
        // contentEquals against a null stored array is false, so the first SPS/PPS pair always
        // counts as a change.
        if (newSps != null && newPps != null &&
            (!newSps.contentEquals(spsBytes) || !newPps.contentEquals(ppsBytes))
        ) {
            spsBytes = newSps
            ppsBytes = newPps
            spsDimensions = AvcParser.parseDimensions(newSps)
            if (spsDimensions == null) Log.w(TAG, "bad SPS, waiting for next keyframe")
            releaseCodec()
        }

        setRotation(rotationDegrees)

        // Done before the readiness checks, so units that arrive before a surface is attached can
        // be replayed by attachSurface.
        enqueueAccessUnit(au, pts)

        if (spsBytes == null || spsDimensions == null) {
            logStats(arrivalTime)
            return
        }

        val decision = rateEstimator.update(
            base = ptsSeconds,
            strict = au.isKeyframe,
            time = arrivalTime,
        )

        if (outputSurface == null) {
            logStats(arrivalTime)
            return
        }
        // A missing decoder is created only on a keyframe; interframes wait.
        if (codec == null && (!au.isKeyframe || !initDecoder())) {
            logStats(arrivalTime)
            return
        }
        if (au.isKeyframe) decodingReady = true
        if (!decodingReady) {
            logStats(arrivalTime)
            return
        }
        if (decision.showNow) lateFrames += 1
        // Converts pts from 90 kHz ticks to microseconds: pts 45000 becomes 500_000 µs.
        queueSample(
            DecodeSample(
                data = au.data,
                timestampUs = pts * 1_000_000L / 90_000L,
                showNow = decision.showNow,
            )
        )
        feedInputBuffers()

        logStats(arrivalTime)
    }

    // Replays the buffered access units from the last keyframe into the decoder,
    // creating it if needed.
    private fun submitBacklog() {
        // Replay needs a surface, a backlog that starts with a keyframe and is not awaiting one,
        // and an existing or creatable decoder.
        if (outputSurface == null || pendingAccessUnits.isEmpty() || awaitingKeyframe
            || !pendingAccessUnits[0].au.isKeyframe
            || (codec == null && !initDecoder())
        ) {
            return
        }

        // Every replayed unit is marked showNow, so its frame is released as soon as it is decoded
        // rather than at an estimated time.
        decodingReady = true
        pendingAccessUnits.forEach {
            queueSample(
                DecodeSample(
                    data = it.au.data,
                    timestampUs = it.pts * 1_000_000L / 90_000L,
                    showNow = true,
                )
            )
        }
        feedInputBuffers()
    }

    /**
     * Returns at once when there is no codec. The field is cleared first, so callbacks still
     * pending from this decoder fail the identity check.
     */
    private fun releaseCodec() {
        val mediaCodec = codec ?: return
        codec = null
        decodingReady = false
        availableInputBuffers.clear()
        pendingSamples.clear()
        pendingPresentationTimes.clear()
        runCatching { mediaCodec.stop() }
        runCatching { mediaCodec.release() }
    }

    /**
     * Clears parameter sets, backlog, listener, estimator, stats and geometry while the surface
     * and view stay attached. The view is then told the size is 0x0.
     */
    private fun reset() {
        releaseCodec()
        spsBytes = null
        ppsBytes = null
        spsDimensions = null

        pendingAccessUnits.clear()
        awaitingKeyframe = false
        firstFrameReported = false
        firstFrameCallback = null
        rateEstimator.reset()

        lastStatsTime = 0.0
        arrivals = 0
        renderCount = 0
        lateFrames = 0
        errorCount = 0

        rotation = 0
        videoWidth = 0
        videoHeight = 0
        notifyVideoChanged()
    }

    private fun setRotation(newRotation: Int) {
        // Values outside 0..3 and repeated values are ignored, so the view is notified only on a
        // real change.
        if (newRotation !in 0..3 || newRotation == rotation) return
        rotation = newRotation
        notifyVideoChanged()
    }

    private class AccessUnitEntry(val au: AccessUnit, val pts: Long)

    /**
     * Posts the detach and waits for the render thread to acknowledge it. An interruption is
     * swallowed and the call just returns.
     */
    fun releaseSurfaceSync(surface: Surface) {
        val acknowledgment = CountDownLatch(1)
        renderHandler.post { releaseSurface(surface, acknowledgment) }
        // Bounded wait so the caller is never blocked indefinitely.
        try {
            acknowledgment.await(500, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
        }
    }

    fun decodeAsync(annexB: ByteArray, pts: Long, rotation: Int, isKeyframe: Boolean, gen: Int) {
        // Taken on the caller's thread before posting, so queueing delay on the render thread does
        // not skew the estimator's timing.
        val arrivalTime = nowSeconds()
        renderHandler.post { decodeAccessUnit(annexB, pts, rotation, isKeyframe, gen, arrivalTime) }
    }

    fun flushAsync() {
        // Incremented at once on the calling thread, so packets already posted with the old token
        // are dropped even before reset runs.
        generation.incrementAndGet()
        renderHandler.post { reset() }
    }

    fun attachView(view: WaVideoView, surface: Surface) {
        renderHandler.post { attachSurface(surface, view) }
    }

    private fun attachSurface(surface: Surface, view: WaVideoView) {
        // The running codec is bound to the previous surface, so it is released before the switch.
        releaseCodec()
        outputSurface = surface
        videoViewRef = WeakReference(view)
        // Replay buffered frames so the new surface need not wait for another packet.
        submitBacklog()
        notifyVideoChanged()
    }

    // Resets the renderer and returns the new generation token.
    fun setFirstFrameListener(listener: () -> Unit): Int {
        // The caller passes this token to decodeAsync; packets with older tokens are dropped.
        val token = generation.incrementAndGet()
        renderHandler.post {
            reset()
            // Set after reset in the same task, because reset clears the listener.
            firstFrameCallback = listener
        }
        return token
    }

    /**
     * Keeps the backlog as one group starting at the latest keyframe. With 600 entries stored, the
     * next interframe clears the backlog and waits for a keyframe.
     */
    private fun enqueueAccessUnit(au: AccessUnit, pts: Long) {
        if (au.isKeyframe) {
            pendingAccessUnits.clear()
            pendingAccessUnits += AccessUnitEntry(au, pts)
            awaitingKeyframe = false
            return
        }

        // Interframes are only kept once a keyframe has started the group.
        if (pendingAccessUnits.isEmpty() || awaitingKeyframe) return
        if (pendingAccessUnits.size >= MAX_PENDING_FRAMES) {
            pendingAccessUnits.clear()
            awaitingKeyframe = true
            return
        }
        pendingAccessUnits += AccessUnitEntry(au, pts)
    }
}
