/*
 * Exposes call-audio controls to JavaScript through Expo: a streaming call session, system audio
 * routing, ringtone and ringback, lock-screen and screen-on window flags, WebView renderer
 * priority, and shortcuts to system or vendor settings. A session is created by callAudioStart,
 * stored in call, and detached by callAudioStop, by OnDestroy or by its own onEnd callback. All
 * changes to call and ringer happen under the module's monitor. The slow stop and start work runs
 * outside that lock, except when callAudioStart replaces a session. setCallAudio and setSpeaker
 * share previousMode and speakerOn across calls, so the saved audio mode is only restored
 * correctly when an "on" call comes before the "off".
 */
package call.audio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.waaudiotap.WaAudioCore

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * 通话音频模块（JS 名 `WaAudioTap`）。
 *
 * 提供通话音频会话（callAudioStart / Stop / Mute / Speaker）、系统音频路由
 * （setCallAudio / setSpeaker / routeInfo）、来电铃声与回铃音、锁屏显示 / 常亮、
 * WebView 保活以及全屏意图和厂商权限设置页的入口。
 */
class CallAudioModule : Module() {
  // ============================================================
  // 模块状态与 HTTP 客户端
  // ============================================================

  private val ringback = RingbackPlayer()
  /**
   * Built once, on the first callAudioStart, and then shared by every later session.
   */
  private val client: OkHttpClient by lazy { buildHttpClient() }
  /**
   * Written only under synchronized(this). callAudioMute and callAudioSpeaker read it without the
   * lock, so the volatile keeps their reads current.
   */
  @Volatile
  private var call: CallAudioSession? = null
  /**
   * Created lazily by ringStart and reused after that. Every read and write goes through the
   * module lock.
   */
  private var ringer: CallRinger? = null

  // 切到通信模式前的音频模式，关闭通话音频时还原
  private var previousMode: Int? = null
  // 最近一次成功设置的扬声器状态
  private var speakerOn: Boolean? = null

  // ============================================================
  // 私有工具
  // ============================================================

  private fun findAudioManager(): AudioManager? =
    (appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE)) as? AudioManager

  /**
   * Takes the ringer reference under the lock but calls stopRinging outside it. If ringStart never
   * ran, it does nothing. Errors are logged rather than thrown, because callAudioStart and
   * OnDestroy call it on their way to other work.
   */
  private fun stopRinger() {
    try {
      val current = synchronized(this) { ringer }
      current?.stopRinging()
    } catch (e: Throwable) {
      Log.w("WaCallRinger", "stop", e)
    }
  }

  // ============================================================
  // HTTP 客户端构建，供通话会话使用
  // ============================================================

  private fun buildHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
      .connectTimeout(5, TimeUnit.SECONDS)
      .readTimeout(10, TimeUnit.SECONDS)
      .writeTimeout(5, TimeUnit.SECONDS)
      .build()

  // ============================================================
  // definition —— Function / AsyncFunction 注册
  // ============================================================

  override fun definition() = ModuleDefinition {
    Name("WaAudioTap")

    // Each CallAudioSession sends its events through the emit callback built in callAudioStart,
    // which forwards to sendEvent.
    Events("onFrame", "onInterrupted", "callAudio", "callAudioStats")

    OnDestroy {
      // Detaches the session under the lock and stops it after the lock is released, so a slow
      // stop does not hold the monitor.
      val current: CallAudioSession?
      synchronized(this@CallAudioModule) {
        current = call
        call = null
      }
      current?.stop(true)
      stopRinger()
      ringback.stop()
    }

    // ---- 占位接口 ----------------------------------------------------------

    // 什么都不做
    AsyncFunction("start") { }
    AsyncFunction("stop") { }

    // 恒返回 false
    Function("isRunning") { false }
    Function("setIdleAudio") { false }

    // ---- 系统音频路由 ------------------------------------------------------

    // on：记住原模式并切到通信模式；off：清除通信设备 / 关扬声器并还原原模式
    Function("setCallAudio") { on: Boolean ->
      val audioManager = findAudioManager() ?: return@Function false
      try {
        if (on) {
          // Only the first "on" records the mode. For example, with NORMAL active, calling on
          // twice keeps previousMode at NORMAL instead of overwriting it with
          // MODE_IN_COMMUNICATION.
          if (previousMode == null) previousMode = audioManager.mode
          audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        } else {
          // Routing is being cleared, so the remembered speaker state no longer applies.
          speakerOn = null
          // API 31+ drops the chosen communication device. Older versions turn off the deprecated
          // speakerphone flag instead.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
          } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = false
          }
          // An "off" with no earlier "on" falls back to MODE_NORMAL. Clearing previousMode
          // afterwards lets the next "on" record a fresh mode.
          audioManager.mode = previousMode ?: AudioManager.MODE_NORMAL
          previousMode = null
        }
        true
      } catch (_: Throwable) {
        false
      }
    }

    // 扬声器开关，返回是否切换成功
    Function("setSpeaker") { on: Boolean ->
      val audioManager = findAudioManager() ?: return@Function false
      try {
        // Forces communication mode but does not record previousMode. If setCallAudio(false) is
        // called afterwards with no earlier setCallAudio(true), the mode returns to MODE_NORMAL
        // rather than to the one before this call.
        if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) {
          audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }
      } catch (_: Throwable) {
        return@Function false
      }
      val ok = CallDeviceHelper.routeCommunicationAudio(audioManager, on)
      // speakerOn only changes when routing succeeds, so it keeps the last state that really
      // applied.
      if (ok) {
        speakerOn = on
      }
      ok
    }

    // ---- 来电铃声 / 呼出回铃音 ---------------------------------------------

    // 来电铃声：CallRinger 按需创建后复用
    Function("ringStart") {
      try {
        val ctx = appContext.reactContext
        // Without a React context the call quietly does nothing.
        if (ctx != null) {
          // The ringer is created inside the lock so that concurrent calls cannot create two of
          // them. startRinging runs after the lock is released.
          val active = synchronized(this@CallAudioModule) {
            var current = ringer
            if (current == null) {
              // The ringer holds the application context, which outlives the React context it was
              // taken from.
              val applicationContext = ctx.applicationContext
              current = CallRinger(applicationContext)
              ringer = current
            }
            current
          }
          active.startRinging()
        }
      } catch (e: Throwable) {
        Log.w("WaCallRinger", "start", e)
      }
      // Always returns Unit, whether or not starting succeeded. Failures only show up in the log.
      Unit
    }

    Function("ringStop") { this@CallAudioModule.stopRinger() }

    // 呼出回铃音
    Function("ringbackStart") {
      try {
        // The player is created once, together with the module. Start and stop failures are
        // logged, not passed to JS.
        this@CallAudioModule.ringback.start()
      } catch (e: Throwable) {
        Log.w("WaCallRingback", "start", e)
      }
      Unit
    }

    Function("ringbackStop") {
      try {
        this@CallAudioModule.ringback.stop()
      } catch (e: Throwable) {
        Log.w("WaCallRingback", "stop", e)
      }
      Unit
    }

    // ---- 通话音频会话（callAudioStart / Stop / Mute）----------------------

    // 重复调用时先停掉旧会话再新建，避免两个会话并存
    AsyncFunction("callAudioStart") { url: String, promise: Promise ->
      val ctx = appContext.reactContext
      if (ctx == null) {
        promise.reject("audio_init", "no context", null)
        return@AsyncFunction
      }

      // 没有麦克风权限时 reject，由 JS 侧处理
      val hasPerm = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
      if (!hasPerm) {
        promise.reject("mic_permission", "没有麦克风权限", null)
        return@AsyncFunction
      }

      // 开始通话前先停掉来电铃声
      stopRinger()

      // Replacing the session happens entirely under the lock. The old session is stopped before
      // the new one starts, so concurrent callAudioStart or callAudioStop calls wait for the whole
      // swap.
      synchronized(this@CallAudioModule) {
        call?.stop()
        call = null
        val newCall = CallAudioSession(
          context = ctx,
          url = url,
          httpClient = client,
          emit = { name, body -> sendEvent(name, body) },
          onEnd = { ended ->
            synchronized(this@CallAudioModule) {
              // The identity check stops a replaced session that ends late from clearing its
              // successor.
              if (call === ended) call = null
            }
          }
        )
        try {
          newCall.start()
        } catch (e: Throwable) {
          promise.reject("audio_init", e.message ?: "录音 / 播放起不来", e)
          // Returning here leaves the synchronized block and releases the lock. The promise has
          // already been rejected.
          return@AsyncFunction
        }
        // Published only after start succeeds; if it throws, the old session is already stopped
        // and call stays null.
        call = newCall
      }
      // Resolved only after the new session is published and the lock is released.
      promise.resolve(null)
    }

    // Detaches under the lock and stops outside it. It does nothing when no session exists.
    AsyncFunction("callAudioStop") {
      val current: CallAudioSession?
      synchronized(this@CallAudioModule) {
        current = call
        call = null
      }
      current?.stop()
    }

    // Reads the volatile field without the lock. If no session is active, nothing happens.
    Function("callAudioMute") { muted: Boolean ->
      call?.setCaptureMuted(muted)
    }

    // 诊断：音频核心信息
    AsyncFunction("audioCoreInfo") {
      WaAudioCore.describe()
    }

    // Applies only to the active session and returns false without one. Unlike setSpeaker, it does
    // not touch speakerOn or the audio mode.
    Function("callAudioSpeaker") { on: Boolean ->
      val s = call
      if (s != null) s.setSpeaker(on) else false
    }

    // ---- 锁屏显示 / 屏幕常亮 -----------------------------------------------

    Function("setShowWhenLocked") { on: Boolean ->
      val activity = appContext.currentActivity ?: return@Function false
      // Window flags must be changed on the UI thread. The function returns true as soon as the
      // change is posted, not when it has been applied.
      activity.runOnUiThread {
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27+ 直接用 Activity 的方法，旧版本走窗口 flag
            activity.setShowWhenLocked(on)
            activity.setTurnScreenOn(on)
          } else if (on) {
            @Suppress("DEPRECATION")
            activity.window.addFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
          } else {
            @Suppress("DEPRECATION")
            activity.window.clearFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
          }
        } catch (_: Throwable) {
        }
      }
      true
    }

    // Same pattern as setShowWhenLocked: the flag change is posted to the UI thread, and true only
    // means it was posted.
    Function("setKeepScreenOn") { on: Boolean ->
      val activity = appContext.currentActivity ?: return@Function false
      activity.runOnUiThread {
        try {
          if (on) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          }
        } catch (_: Throwable) {
        }
      }
      true
    }

    // ---- WebView 保活 ------------------------------------------------------
    //
    // 把 View 树里所有 WebView 的 renderer 优先级设为 IMPORTANT，且不可见时不降级；
    // resolve 设置成功的 WebView 个数（没有 Activity 时为 0）。
    AsyncFunction("keepWebViewsAwake") { promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.resolve(0)
        return@AsyncFunction
      }
      activity.runOnUiThread {
        // The count lives inside the UI-thread runnable, and the promise is resolved there after
        // the walk finishes.
        var count = 0
        // Depth-first walk from the decor view. Because WebView is itself a ViewGroup, its child
        // views are visited too. For example, a layout holding two WebViews resolves 2.
        fun walk(v: View) {
          if (v is WebView) {
            try {
              // A WebView that throws here is skipped and not counted, and the walk goes on.
              v.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
              count++
            } catch (_: Throwable) {
            }
          }
          if (v is ViewGroup) {
            for (i in 0 until v.childCount) walk(v.getChildAt(i))
          }
        }
        try {
          walk(activity.window.decorView)
        } catch (_: Throwable) {
        }
        promise.resolve(count)
      }
    }

    // ---- 全屏意图与厂商权限：检测 + 打开设置页 ----------------------------

    Function("canUseFullScreenIntent") {
      CallDeviceHelper.canUseFullScreenIntent(appContext.reactContext)
    }

    // On API 34+ it tries the full-screen-intent settings page first. If that page fails to open,
    // or the device is older, it opens the app details page. It returns whether the last attempt
    // started.
    Function("openFullScreenIntentSettings") {
      val ctx = appContext.reactContext ?: return@Function false
      val activity = appContext.currentActivity
      val pkg = Uri.parse("package:${ctx.packageName}")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        val fsi = Intent(
          Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg
        )
        if (CallDeviceHelper.startIntentSafely(ctx, activity, fsi)) return@Function true
      }
      CallDeviceHelper.startIntentSafely(
        ctx, activity,
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
      )
    }

    // Locale.ROOT keeps the lowercase result independent of the device language.
    Function("vendor") { Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT) }

    // op 10020 与 10021 都允许才返回 true；任一被拒返回 false；查询不到返回 null。
    Function("miuiLockScreenAllowed") {
      val ctx = appContext.reactContext
      val show = CallDeviceHelper.checkOpAllowed(ctx, 10020)
      val start = CallDeviceHelper.checkOpAllowed(ctx, 10021)
      // Denial is checked before unknown, so a denial always wins. For example, show=false with
      // start=null returns false, while show=true with start=null returns null.
      when {
        show == false || start == false -> false
        show == null || start == null -> null
        else -> true
      }
    }

    // 小米机型先依次尝试安全中心的权限编辑页，都打不开时退回应用详情页。
    Function("openVendorPermissionSettings") {
      val ctx = appContext.reactContext ?: return@Function false
      val activity = appContext.currentActivity
      if (CallDeviceHelper.isXiaomiDevice()) {
        val pkg = ctx.packageName
        // Candidate pages are tried in list order, and the first one that starts ends the loop.
        for (cls in CallDeviceHelper.permissionActivities) {
          val miui = Intent("miui.intent.action.APP_PERM_EDITOR")
            .setClassName("com.miui.securitycenter", cls)
            .putExtra("extra_pkgname", pkg)
          if (CallDeviceHelper.startIntentSafely(ctx, activity, miui)) return@Function true
        }
      }
      CallDeviceHelper.startIntentSafely(
        ctx, activity,
        Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:${ctx.packageName}")
        )
      )
    }

    // Returns a single diagnostic string, not structured data.
    Function("routeInfo") {
      val audioManager = findAudioManager() ?: return@Function "android: no AudioManager"
      // On API 31+ this reports the communication device's numeric type, or "none". On older
      // versions it reports the speakerphone flag.
      val comm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        audioManager.communicationDevice?.type?.toString() ?: "none"
      } else {
        @Suppress("DEPRECATION")
        "speakerphone=${audioManager.isSpeakerphoneOn}"
      }
      // Volumes are reported as current/max for the voice-call and music streams.
      val voice = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
      val voiceMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
      val music = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
      val musicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
      "android mode=${audioManager.mode} commDevice=$comm voiceVol=$voice/$voiceMax musicVol=$music/$musicMax"
    }
  }

}
