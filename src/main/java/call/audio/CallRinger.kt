/*
 * Rings for an incoming call by looping the default ringtone and a repeating vibration, and stops
 * both on request or after a fixed timeout. startRinging reads the ringer mode and does nothing
 * when it is silent. It starts sound only in normal mode and vibration in any other mode, then
 * schedules stopRinging on the main-thread handler. player and vibrating are the shared state, and
 * both public methods are synchronized on the instance, so a start and a stop cannot interleave.
 * Platform calls are wrapped so that failures are logged and ringing degrades instead of throwing.
 */
package call.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

class CallRinger(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())

    private var player: MediaPlayer? = null
    private var vibrating: Boolean = false

    private val stopRunnable = Runnable {
        stopRinging()
    }

    @Synchronized
    fun startRinging() {
        // Repeated calls do nothing while sound or vibration is active; because both fields are
        // set only after playback or vibration really starts, a start where both failed can be
        // retried.
        if (player != null || vibrating) return

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A missing audio service or a throwing ringerMode falls back to normal, so the ringer
        // errs toward sounding.
        val ringerMode = runCatching { audioManager?.ringerMode }.getOrNull()
            ?: AudioManager.RINGER_MODE_NORMAL

        if (ringerMode == AudioManager.RINGER_MODE_SILENT) return

        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            startRingtone()
        }
        startVibration()

        // Removing before posting keeps only one pending timeout; after MAX_RINGING_MS (65 s)
        // stopRunnable runs stopRinging on the main looper.
        handler.removeCallbacks(stopRunnable)
        handler.postDelayed(stopRunnable, MAX_RINGING_MS)
    }

    @Synchronized
    fun stopRinging() {
        // The timeout is cancelled first so a manual stop does not leave a later stop queued; with
        // nothing ringing the rest of the method changes nothing.
        handler.removeCallbacks(stopRunnable)

        player?.let { p ->
            runCatching { if (p.isPlaying) p.stop() }
                .onFailure { Log.w("WaCallRinger", "stop player", it) }
            // release runs even when stop failed, and player is cleared regardless, so the next
            // startRinging sees no player.
            runCatching { p.release() }
                .onFailure { Log.w("WaCallRinger", "release player", it) }
        }
        player = null

        if (vibrating) {
            // The flag is cleared before cancel, so a throwing cancel still leaves the ringer
            // startable again.
            vibrating = false
            runCatching { getVibrator()?.cancel() }
                .onFailure { Log.w("WaCallRinger", "cancel vibration", it) }
        }
    }

    private fun findDefaultRingtone(): Uri? {
        // Tries the default ringtone, then the default notification sound; null when neither
        // resolves, and the caller then rings by vibration only.
        for (type in intArrayOf(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION)) {
            val uri = runCatching { RingtoneManager.getActualDefaultRingtoneUri(context, type) }
                .onFailure { Log.w("WaCallRinger", "default ringtone type=$type", it) }
                .getOrNull()
            if (uri != null) return uri
        }
        return null
    }

    private fun startRingtone() {
        val uri = findDefaultRingtone()
        if (uri == null) {
            Log.w("WaCallRinger", "no default ringtone, vibrate only")
            return
        }

        // The player is stored only after start succeeds; any exception in setup releases it in
        // onFailure, so no half-prepared instance is kept.
        val p = MediaPlayer()
        runCatching {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            p.setDataSource(context, uri)
            p.isLooping = true
            p.setOnErrorListener { mp, what, extra ->
                Log.w("WaCallRinger", "player error what=$what extra=$extra")
                // Returning true marks the error as handled by this listener.
                true
            }
            // prepare is synchronous and blocks the calling thread while the source loads.
            p.prepare()
            p.start()
            player = p
        }.onFailure {
            Log.w("WaCallRinger", "ringtone play failed: $uri", it)
            runCatching { p.release() }
        }
    }

    private fun startVibration() {
        val vibrator = getVibrator() ?: return
        runCatching {
            if (!vibrator.hasVibrator()) return@runCatching
            // Pattern 0 ms wait, 1000 ms on, 1000 ms off; repeat index 1 loops the on/off pair,
            // skipping the initial wait, until cancel.
            val effect = VibrationEffect.createWaveform(VIBRATION_PATTERN, 1)
            // Android 13 and later take VibrationAttributes; older releases use the deprecated
            // overload with the same ringtone usage as AudioAttributes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(
                    effect,
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE),
                )
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(
                    effect,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            }
            // Stays false on a device without a vibrator or when vibrate throws, so stopRinging
            // cancels only a vibration that was started.
            vibrating = true
        }.onFailure { Log.w("WaCallRinger", "vibrate failed", it) }
    }

    private fun getVibrator(): Vibrator? {
        return runCatching {
            // Android 12 and later go through VibratorManager, older releases use
            // VIBRATOR_SERVICE; any exception yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                    as? VibratorManager
                manager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        }.getOrNull()
    }

    companion object {
        private const val MAX_RINGING_MS: Long = 65_000

        // 0ms 대기, vibe on 1s, vibe off 1s, loop
        private val VIBRATION_PATTERN = longArrayOf(0, 1000, 1000)
    }
}
