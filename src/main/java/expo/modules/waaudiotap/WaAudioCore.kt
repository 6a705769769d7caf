/*
 * Loads the native waaudiocore library once, when this object is first touched, and exposes its
 * functions as static JNI entry points. Encoder, decoder and jitter-buffer state live natively
 * behind Long handles: each is obtained from its New call, passed to every other call of that
 * group, and given back through its Free call. Callers should check isAvailable first, since
 * calling an external function whose library failed to load raises UnsatisfiedLinkError.
 */
package expo.modules.waaudiotap

import android.util.Log

/**
 * libwaaudiocore 的 JNI 门面。
 * 加载失败时 [isAvailable]=false。
 */
internal object WaAudioCore {

    /**
     * Throwable is caught because a missing library raises UnsatisfiedLinkError, an Error; a
     * failing opusVersion call also lands here.
     */
    private val available: Boolean = try {
        System.loadLibrary("waaudiocore")
        Log.i("WaAudioCore", "loaded ${opusVersion()}")
        true
    } catch (e: Throwable) {
        Log.w("WaAudioCore", "libwaaudiocore 加载失败，通话声音只走 PCM", e)
        false
    }

    fun isAvailable(): Boolean = available

    /**
     * 诊断：Opus 版本 + 自测结果；库未加载时返回 "unavailable"。
     */
    fun describe(): String {
        // Checked first so opusVersion and selfTest are never invoked without the library.
        if (!available) return "unavailable"
        return "${opusVersion()} selftest=${selfTest()}"
    }

    // ---- 版本 + 自测 -----
    @JvmStatic external fun opusVersion(): String
    @JvmStatic external fun selfTest(): Int

    // ---- 编码器 ---------------------------------------------------
    @JvmStatic external fun encNew(bitrate: Int, complexity: Int, fec: Boolean): Long
    @JvmStatic external fun encFrame(h: Long, pcm: ByteArray, muted: Boolean, out: ByteArray): Int
    @JvmStatic external fun encReset(h: Long)
    @JvmStatic external fun encFree(h: Long)
    @JvmStatic external fun encSetPlp(h: Long, plp: Int)
    @JvmStatic external fun encPlp(h: Long): Int
    @JvmStatic external fun encBitrate(h: Long): Int

    // ---- 解码器 ---------------------------------------------------
    @JvmStatic external fun decNew(): Long
    @JvmStatic external fun decPush(h: Long, msg: ByteArray?, off: Int, len: Int, out: ByteArray): Int
    @JvmStatic external fun decReset(h: Long)
    @JvmStatic external fun decFree(h: Long)
    @JvmStatic external fun decStats(h: Long, out: LongArray): Int

    // ---- 抖动缓冲 ----------
    @JvmStatic external fun jbNew(minMs: Int, maxMs: Int): Long
    @JvmStatic external fun jbPush(h: Long, msg: ByteArray, len: Int, arrivalMs: Long): Int
    @JvmStatic external fun jbPop(h: Long, out: ByteArray, nowMs: Long): Int
    @JvmStatic external fun jbReset(h: Long)
    @JvmStatic external fun jbStats(h: Long, out: LongArray): Int
    @JvmStatic external fun jbFree(h: Long)

    // ---- PLP -
    @JvmStatic external fun plpUpdate(state: DoubleArray, lossPct: Double): Int
}
