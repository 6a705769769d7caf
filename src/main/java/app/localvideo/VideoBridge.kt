package app.localvideo

import android.util.Log
import call.audio.VoiceSessionManager
import solranix.Solranix

/** Puente vídeo<->UI: singleton con el emisor de eventos y la sesión de vídeo activa. */
object VideoBridge {
    private val emitterLock = Any()
    private val stateLock = Any()
    private var emitter: ((String, Map<String, Any?>) -> Unit)? = null
    private var session: TelemetrySession? = null

    fun setEmitter(e: ((String, Map<String, Any?>) -> Unit)?) = synchronized(emitterLock) { emitter = e }

    /** Emisor "best effort": nunca propaga las excepciones del emisor, sólo las registra. */
    fun emit(name: String, body: Map<String, Any?>) {
        // The emitter is read under the lock and called outside it, so a slow emitter does not
        // block setEmitter.
        val e = synchronized(emitterLock) { emitter } ?: return
        runCatching { e(name, body) }.onFailure { Log.w("WaVideo", "emit $name", it) }
    }

    private fun sendVideoState(body: Map<String, Any?>) = emit("videoState", body)

    fun start() = synchronized(stateLock) {
        // The old session is detached under emitterLock, but finish runs after that lock is
        // released.
        val old = synchronized(emitterLock) { session.also { session = null } }
        if (old != null) {
            old.finish("replaced", emitFinal = true)
        }
        // Rearme por llamada del emisor local: este singleton sobrevive entre llamadas.
        LocalVideoSender.beginCall()
        // Nueva sesión propia: su telemetría sale como "videoState".
        val created = TelemetrySession(::sendVideoState)
        synchronized(emitterLock) { session = created }
        created.begin()
    }

    /** Cierra la sesión actual; sin sesión viva desmonta igualmente el audio y el estado local. */
    fun stop(reason: String = "app_stop", emitFinal: Boolean = true) = synchronized(stateLock) {
        val old = synchronized(emitterLock) { session.also { session = null } }
        if (old != null) old.finish(reason, emitFinal)
        else {
            // Stop failures are swallowed so that the audio sink, renderer and local sender are
            // still torn down.
            runCatching { Solranix.stop(reason) }
            VoiceSessionManager.setPcmSink(null)
            VideoRenderer.flushAsync()
            LocalVideoSender.resetLocalVideo()
        }
    }
}
