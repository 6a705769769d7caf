/*
 * Every public change is posted to one handler thread, where update compares the wanted state with
 * the camera and then opens it, closes it or does nothing. An open goes through openCamera, then
 * onOpened, then startSession, which points a capture session at an ImageReader and at the preview
 * surface when there is one. Each image from the reader goes through encode into a MediaCodec
 * encoder that is opened on the first frame, and drain hands every finished access unit to
 * Solranix.writeVideo. closeCamera undoes all of this and resets timing, and the methods that call
 * it send the matching event through VideoBridge.
 */
package app.localvideo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.view.Surface
import solranix.Solranix
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The local camera that the call sends. While a call is on, the camera permission is held, the user
 * hasn't turned the camera off and the app is in the foreground, it runs the camera (front first),
 * encodes its frames to H.264 and hands each access unit to the media engine; otherwise it stops and
 * releases camera and encoder. Every change goes out as a "localVideo" event.
 * All state is touched on its own thread; the public methods post there.
 */
@SuppressLint("MissingPermission")
object LocalVideoSender {
  private const val TAG = "WaLocalVideo"
  const val FPS = 15
  private const val DEFAULT_WIDTH = 640
  private const val DEFAULT_HEIGHT = 480
  private const val DEFAULT_BITRATE = 800_000

  /**
   * The camera state callbacks, the capture callbacks and the image listener are all given this
   * handler, so the fields below need no locks.
   */
  private val thread = HandlerThread("wa-local-video").apply { start() }
  private val handler = Handler(thread.looper)

  /**
   * These are volatile because callers on other threads read them, through getLastSource and the
   * capture-size getters.
   */
  @Volatile private var context: Context? = null
  @Volatile private var lastSource: String? = null
  @Volatile var captureWidth = DEFAULT_WIDTH
    private set
  @Volatile var captureHeight = DEFAULT_HEIGHT
    private set

  // -- Accessed only on the sender's thread --
  private var callActive = false
  private var background = false
  private var userCameraOff = false
  private var useFront = true
  private var bitrate = DEFAULT_BITRATE
  private var preview: Surface? = null
  private var camera: CameraDevice? = null
  /**
   * True from the openCamera call until onOpened or a failure; while it is set, update and
   * reopenCamera treat the camera as present and don't open a second one.
   */
  private var opening = false
  private var session: CameraCaptureSession? = null
  private var reader: ImageReader? = null
  private var encoder: MediaCodec? = null
  /**
   * The encoder's last codec-config output; drain puts it in front of every keyframe.
   */
  private var codecConfig: ByteArray? = null
  /**
   * The presentation time given to the encoder; it grows by what frameTiming returns for each
   * frame and goes back to 0 in closeCamera.
   */
  private var ptsUs = 0L
  private val frameTiming = FrameIntervalTracker(FPS)

  fun setContext(ctx: Context?) {
    context = ctx
  }

  /** Re-arms the sender for a new call. */
  fun beginCall() = handler.post {
    callActive = true
    userCameraOff = false
    useFront = true
    // With callActive just set and userCameraOff cleared, only background can stop an open; any
    // off event here has no reason.
    update(null)
  }

  /** The call is over: stops and releases everything. */
  fun resetLocalVideo() = handler.post {
    callActive = false
    update("call_ended")
  }

  fun setBackground(inBackground: Boolean) = handler.post {
    background = inBackground
    update("background")
  }

  fun setUserCameraOff(off: Boolean) = handler.post {
    userCameraOff = off
    update("user_off")
  }

  fun flipCameraAsync() = handler.post {
    useFront = !useFront
    // With no camera open or opening, this only changes useFront, which then applies at the next
    // open.
    reopenCamera()
  }

  fun getLastSource(): String? = lastSource

  fun setPreview(surface: Surface) = handler.post {
    preview = surface
    // Rebuilding the session makes the new surface one of its targets.
    camera?.let { startSession(it) }
  }

  /** Blocks, at most 500 ms, until the camera no longer draws to [surface]. */
  fun awaitPreviewRelease(surface: Surface) {
    val done = CountDownLatch(1)
    handler.post {
      // Only the surface that is still the current preview is dropped; a newer one set in the
      // meantime stays.
      if (preview == surface) {
        preview = null
        camera?.let { startSession(it) }
      }
      done.countDown()
    }
    try {
      // The latch opens once the session rebuild has been started on the sender's thread; after a
      // timeout or an interrupt the caller goes on anyway.
      done.await(500, TimeUnit.MILLISECONDS)
    } catch (_: InterruptedException) {
    }
  }

  /** The engine asks for a keyframe. */
  fun requestKeyframe() = handler.post {
    // With no encoder this does nothing; an error from the codec is ignored.
    runCatching { encoder?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) }
  }

  /** The engine's target: a new size reopens the camera, a new bitrate goes to the running encoder. */
  fun setVideoTarget(width: Int, height: Int, targetBitrate: Int) = handler.post {
    // A bitrate of zero or less is ignored; a new one is also used by the next openEncoder.
    if (targetBitrate > 0 && targetBitrate != bitrate) {
      bitrate = targetBitrate
      runCatching { encoder?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, targetBitrate) }) }
    }
    // The ImageReader is made at the capture size, so a new size only takes effect by reopening;
    // with no camera running it is just kept for the next open.
    if (width > 0 && height > 0 && (width != captureWidth || height != captureHeight)) {
      captureWidth = width
      captureHeight = height
      reopenCamera()
    }
  }

  /** A running (or opening) camera is closed and opened again with the current choice and size. */
  private fun reopenCamera() {
    // update then opens again if the camera is still wanted, and onOpened sends the on event; no
    // off event goes out between the two.
    if (camera != null || opening) {
      closeCamera()
      update(null)
    }
  }

  private fun emit(on: Boolean, reason: String?) {
    // source is the facing of the last camera opened and is kept after a close.
    VideoBridge.emit("localVideo", mapOf("state" to if (on) "on" else "off", "reason" to reason, "source" to lastSource))
  }

  private fun hasPermission(): Boolean =
    context?.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

  /** Opens or closes the camera as the call, permission, user and foreground say. */
  private fun update(offReason: String?) {
    // Permission isn't part of this test; it is checked only before opening, so a running camera
    // is left as it is.
    val wanted = callActive && !userCameraOff && !background
    if (!wanted) {
      if (camera != null || opening) {
        closeCamera()
        emit(false, offReason)
      }
      return
    }
    if (camera != null || opening) return
    if (!hasPermission()) {
      emit(false, "no_permission")
      return
    }
    openCamera()
  }

  private fun openCamera() {
    val manager = context?.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    val id = try {
      // Prefers a camera facing the wanted way, else the first one listed; any error while listing
      // means no camera.
      val ids = manager?.cameraIdList.orEmpty().toList()
      val facing = if (useFront) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
      ids.firstOrNull { manager!!.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing }
        ?: ids.firstOrNull()
    } catch (t: Throwable) {
      Log.w(TAG, "camera list", t)
      null
    }
    if (manager == null || id == null) {
      Log.w(TAG, "no camera")
      emit(false, "no_camera")
      return
    }
    // Read from the chosen camera itself, so lastSource is right even when the fallback picked the
    // other facing.
    val front = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
      CameraCharacteristics.LENS_FACING_FRONT
    opening = true
    try {
      manager.openCamera(id, object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
          opening = false
          // The call, the user or the foreground may have changed while the open was pending; then
          // the device is closed with no event.
          if (!callActive || userCameraOff || background) {
            device.close()
            return
          }
          camera = device
          lastSource = if (front) "front" else "back"
          startSession(device)
          emit(true, null)
        }

        override fun onDisconnected(device: CameraDevice) {
          onCameraLost(device, "camera_disconnected")
        }

        override fun onError(device: CameraDevice, error: Int) {
          onCameraLost(device, "camera_error_$error")
        }
      }, handler)
    } catch (t: Throwable) {
      opening = false
      Log.w(TAG, "open camera $id", t)
      emit(false, "camera_failed")
    }
  }

  private fun onCameraLost(device: CameraDevice, reason: String) {
    opening = false
    Log.w(TAG, "camera lost: $reason")
    // If the lost device is the current one, or none was kept because it failed while opening,
    // everything is closed and an off event goes out; a stale device from an earlier open is just
    // closed.
    if (camera === device || camera == null) {
      closeCamera()
      emit(false, reason)
    } else {
      device.close()
    }
  }

  /** A capture session to the frame reader and, when one is set, the preview surface. */
  private fun startSession(device: CameraDevice) {
    // A new session replaces the old one; an error while closing it is ignored.
    runCatching { session?.close() }
    session = null
    // The reader lives across session rebuilds, so changing the preview doesn't recreate it; it
    // holds up to 3 images, and the listener takes only the latest and closes it after encoding.
    val frames = reader ?: ImageReader.newInstance(captureWidth, captureHeight, ImageFormat.YUV_420_888, 3).also {
      it.setOnImageAvailableListener({ r -> r.acquireLatestImage()?.use { image -> encode(image) } }, handler)
      reader = it
    }
    val targets = listOfNotNull(frames.surface, preview)
    try {
      @Suppress("DEPRECATION")
      device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(s: CameraCaptureSession) {
          // A session that finishes configuring after its camera was closed or replaced is closed
          // at once.
          if (camera !== device) {
            s.close()
            return
          }
          session = s
          try {
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            targets.forEach { request.addTarget(it) }
            // A fixed 15 fps range for auto-exposure, the same rate the encoder is set to.
            request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(FPS, FPS))
            s.setRepeatingRequest(request.build(), null, handler)
          } catch (t: Throwable) {
            Log.w(TAG, "repeating request", t)
          }
        }

        // A failed session takes the whole camera down.
        override fun onConfigureFailed(s: CameraCaptureSession) {
          Log.w(TAG, "capture session failed")
          closeCamera()
          emit(false, "camera_failed")
        }
      }, handler)
    } catch (t: Throwable) {
      Log.w(TAG, "capture session", t)
      closeCamera()
      emit(false, "camera_failed")
    }
  }

  /** One camera frame into the encoder, then every access unit it has ready to the engine. */
  private fun encode(image: Image) {
    // The encoder is opened at the size of the first frame; if that fails, openEncoder has already
    // closed the camera, so the frame is dropped.
    val codec = encoder ?: openEncoder(image.width, image.height) ?: return
    try {
      ptsUs += frameTiming.computeDelay(image.timestamp / 1000)
      val index = codec.dequeueInputBuffer(0)
      if (index >= 0) {
        val input = codec.getInputImage(index)
        if (input != null) {
          // Plane 0 is luma at full size, and planes 1 and 2 are chroma at half each side: for
          // 640x480 that is 640x480 and twice 320x240.
          for (p in 0 until 3) copyPlane(image.planes[p], input.planes[p], if (p == 0) image.width else image.width / 2, if (p == 0) image.height else image.height / 2)
        }
        // The input size is the 4:2:0 total, 640*480*3/2 = 460800 bytes; with no free input buffer
        // the frame is dropped, but drain still runs.
        codec.queueInputBuffer(index, 0, image.width * image.height * 3 / 2, ptsUs, 0)
      }
      drain(codec, image.width, image.height)
    } catch (t: Throwable) {
      Log.w(TAG, "encode", t)
      closeCamera()
      emit(false, "encoder_failed")
    }
  }

  private fun copyPlane(src: Image.Plane, dst: Image.Plane, width: Int, height: Int) {
    val s = src.buffer
    val d = dst.buffer
    for (y in 0 until height) {
      for (x in 0 until width) {
        d.put(y * dst.rowStride + x * dst.pixelStride, s.get(y * src.rowStride + x * src.pixelStride))
      }
    }
  }

  private fun drain(codec: MediaCodec, width: Int, height: Int) {
    val info = MediaCodec.BufferInfo()
    while (true) {
      val index = codec.dequeueOutputBuffer(info, 0)
      // The zero timeout means this never blocks; any negative index, including format or buffer
      // changes, ends the loop.
      if (index < 0) return
      val buffer = codec.getOutputBuffer(index)
      if (buffer != null && info.size > 0) {
        val bytes = ByteArray(info.size)
        buffer.position(info.offset)
        buffer.get(bytes)
        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
          codecConfig = bytes
        } else {
          // Each keyframe carries the SPS and PPS, so the far end can start decoding there.
          val keyframe = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
          // A keyframe that comes before any codec config is sent as it is.
          val frame = if (keyframe) (codecConfig ?: ByteArray(0)) + bytes else bytes
          Solranix.writeVideo(frame, width.toLong(), height.toLong())
        }
      }
      // Every buffer taken out goes back to the codec, even an empty one.
      codec.releaseOutputBuffer(index, false)
    }
  }

  private fun openEncoder(width: Int, height: Int): MediaCodec? {
    var codec: MediaCodec? = null
    return try {
      codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
      val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
      format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
      format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
      // The encoder's own keyframe interval, in seconds, on top of keyframes asked for through
      // requestKeyframe.
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      codec.start()
      encoder = codec
      codec
    } catch (t: Throwable) {
      Log.w(TAG, "encoder init failed", t)
      // A codec that was created but failed to configure or start is released, and the camera is
      // closed since its frames can't be encoded.
      runCatching { codec?.release() }
      closeCamera()
      emit(false, "encoder_failed")
      null
    }
  }

  /**
   * Closes the session before the camera, then the reader and the encoder, ignoring every error;
   * no event goes out here, since the callers send their own with a reason.
   */
  private fun closeCamera() {
    runCatching { session?.close() }
    session = null
    runCatching { camera?.close() }
    camera = null
    opening = false
    runCatching { reader?.close() }
    reader = null
    encoder?.let { codec ->
      runCatching { codec.stop() }
      runCatching { codec.release() }
    }
    encoder = null
    codecConfig = null
    ptsUs = 0L
    frameTiming.reset()
  }
}
