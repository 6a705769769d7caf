// The host example: under Robolectric it does the Expo host's part and no more. It makes the
// application and an Activity, creates the three modules as the Expo host does (appContext set,
// definition() read, OnCreate fired), runs JS-like calls and prints how each settles and every event
// the modules send. The phone's devices are the host's too: microphone and speaker (16 kHz mono PCM
// files, paced 20 ms per 20 ms frame), a front and a back camera, a stand-in H.264 decoder, the
// Settings app's pages and MIUI's permission editor; and it runs the gateway stand-in on 127.0.0.1.
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.localvideo.AvcParser
import app.localvideo.WaCameraPreviewModule
import app.localvideo.WaVideoModule
import call.audio.CallAudioModule
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import gateway.Gateway
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import solranix.Solranix
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class Host(private val out: (String) -> Unit = ::println) {
  /** An event a module sent: (module, name, body). */
  data class Event(val module: String, val name: String, val body: Map<String, Any?>)

  /** How a call settled: a value, or a rejection's code; neither while it is [pending]. */
  class Settled(val value: Any?, val rejected: String?, val pending: Boolean = false) {
    fun describe(target: String) = if (pending) "$target pending" else if (rejected != null) "$target rejected $rejected" else "$target -> $value"
  }

  val app: Application = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val gateway = Gateway { out(it) }
  val events = CopyOnWriteArrayList<Event>()
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val pendingPermissions = ArrayList<Pair<PermissionsResponseListener, List<String>>>()
  private val shownViews = HashMap<String, View>()
  @Volatile var micFile: File? = null
  @Volatile var speakerFile: File? = null
  private var speaker: FileOutputStream? = null

  private val permissions = object : Permissions {
    override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
      synchronized(pendingPermissions) { pendingPermissions.add(responseListener to permissions.toList()) }
    }
  }

  init {
    gateway.start()
    devices()
    val context = AppContext(app, activity, permissions) { module, name, body ->
      val moduleName = modules.entries.firstOrNull { it.value.first === module }?.key ?: "?"
      events.add(Event(moduleName, name, body))
      out("event $moduleName.$name ${JSONObject(body)}")
    }
    for (module in listOf(CallAudioModule(), WaVideoModule(), WaCameraPreviewModule())) {
      module.appContext = context
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
    modules.values.forEach { it.second.onCreate?.invoke() }
  }

  private fun devices() {
    val cameras = app.getSystemService(CameraManager::class.java)
    for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
      val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
      shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
      shadowOf(cameras).addCamera(id, characteristics)
    }
    val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    for (type in intArrayOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)) {
      audio.addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false)
    }
    val packages = shadowOf(app.packageManager)
    for ((action, name) in listOf(
      Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT to "FullScreenIntentSettings",
      Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "AppDetailsSettings",
    )) {
      val page = ComponentName("com.android.settings", "com.android.settings.$name")
      packages.addActivityIfNotPresent(page)
      packages.addIntentFilterForActivity(page, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
    }
    packages.addActivityIfNotPresent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"))
    ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output -> output.put(input) })
    // Robolectric asks for the source at every read: one microphone per recorder.
    val microphones = java.util.WeakHashMap<Any, Microphone>()
    ShadowAudioRecord.setSourceProvider { record -> synchronized(microphones) { microphones.getOrPut(record) { Microphone(micFile) } } }
    var nextWriteNs = 0L
    ShadowAudioTrack.addAudioDataListener { _, data, _ ->
      synchronized(this) {
        val file = speakerFile
        if (file != null && speaker == null) speaker = FileOutputStream(file)
        speaker?.write(data)
      }
      nextWriteNs = pace(nextWriteNs, data.size)
    }
  }

  /** Sleeps until a frame of [bytes] is due, 20 ms per 640 bytes as a phone's device takes; returns the next due time. */
  private fun pace(dueNs: Long, bytes: Int): Long {
    val now = System.nanoTime()
    val due = if (dueNs == 0L || dueNs < now - 200_000_000L) now else dueNs
    if (due > now) TimeUnit.NANOSECONDS.sleep(due - now)
    return due + bytes * 31_250L
  }

  /** Reads the microphone file (WAV header skipped), then silence. */
  private inner class Microphone(file: File?) : ShadowAudioRecord.AudioRecordSource {
    private val pcm = file?.readBytes()?.let { if (it.size > 44 && String(it, 0, 4) == "RIFF") it.copyOfRange(44, it.size) else it }
    private var pos = 0
    private var dueNs = 0L

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
      dueNs = pace(dueNs, sizeInBytes)
      for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = if (pcm != null && pos < pcm.size) pcm[pos++] else 0
      return sizeInBytes
    }
  }

  fun definition(module: String): ModuleDefinitionData = modules[module]?.second ?: error("no module $module")

  /** Calls Module.function and waits (idling the main looper) up to [timeoutMs] for its promise. */
  fun call(target: String, vararg args: Any?, timeoutMs: Long = 5000): Settled {
    val (module, function) = target.split('.', limit = 2)
    val fn = definition(module).functions[function] ?: error("no function $target")
    var settled: Settled? = null
    var returned = false
    fn.call(args.toList(), object : Promise {
      override fun resolve(value: Any?) = settle(Settled(value, null))

      override fun reject(code: String, message: String?, cause: Throwable?) {
        out("  ($message)")
        settle(Settled(null, code))
      }

      // A promise that settles after the call returned pending is printed when it settles.
      private fun settle(result: Settled) = synchronized(this@Host) {
        settled = result
        if (returned) out(result.describe(target))
      }
    })
    waitUntil(timeoutMs) { settled != null }
    return synchronized(this) {
      returned = true
      settled ?: Settled(null, null, pending = true)
    }
  }

  /** Idles the main looper, advancing its clock with real time, until [done] or [timeoutMs]. */
  fun waitUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) return true
      if (System.currentTimeMillis() >= end) return false
      Thread.sleep(10)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
  }

  fun waitMs(ms: Long) = waitUntil(ms) { false }

  /** The first event [module].[name] whose body matches, waiting up to [timeoutMs]. */
  fun awaitEvent(module: String, name: String, timeoutMs: Long = 5000, match: (Map<String, Any?>) -> Boolean = { true }): Event? {
    var found: Event? = null
    waitUntil(timeoutMs) {
      found = events.firstOrNull { it.module == module && it.name == name && match(it.body) }
      found != null
    }
    return found
  }

  /** The user answers the permission prompt: the app holds it (or not) and pending requests are told. */
  fun answerPermission(permission: String, granted: Boolean) {
    val full = if (permission.contains('.')) permission else "android.permission.$permission"
    if (granted) shadowOf(app).grantPermissions(full) else shadowOf(app).denyPermissions(full)
    val answered = synchronized(pendingPermissions) {
      pendingPermissions.filter { full in it.second }.also { pendingPermissions.removeAll(it) }
    }
    val status = if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED
    answered.forEach { (listener, perms) -> listener.onResult(perms.associateWith { PermissionsResponse(if (it == full) status else PermissionsStatus.UNDETERMINED) }) }
  }

  /** Shows [module]'s view in the Activity and gives its TextureView a surface. */
  fun showView(module: String): View {
    val view = definition(module).views.first().create(activity, modules[module]!!.first.appContext)
    activity.setContentView(FrameLayout(activity).apply { addView(view, ViewGroup.LayoutParams(640, 480)) })
    textureOf(view).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
    shownViews[module] = view
    shadowOf(Looper.getMainLooper()).idle()
    return view
  }

  fun hideView(module: String) {
    val view = shownViews.remove(module) ?: return
    val texture = textureOf(view)
    texture.surfaceTextureListener!!.onSurfaceTextureDestroyed(texture.surfaceTexture ?: SurfaceTexture(0))
    (view.parent as? ViewGroup)?.removeView(view)
  }

  private fun textureOf(view: View): TextureView = (view as ViewGroup).getChildAt(0) as TextureView

  fun background(inBackground: Boolean) {
    modules.values.forEach { (if (inBackground) it.second.onBackground else it.second.onForeground)?.invoke() }
  }

  /** Sends an Annex-B H.264 file through the engine as the peer's camera, an access unit at a time at [fps]. */
  fun peerVideo(file: File, fps: Int) {
    val units = ArrayList<ByteArray>()
    var current = java.io.ByteArrayOutputStream()
    var size = 640 to 480
    for (nal in AvcParser.nalUnits(file.readBytes())) {
      val type = nal[0].toInt() and 0x1f
      if (type == 7) AvcParser.parseDimensions(nal)?.let { size = it }
      // A slice closes its access unit; parameter sets and the rest open or join the next one.
      current.write(AvcParser.codecConfig(nal))
      if (type == 1 || type == 5) {
        units.add(current.toByteArray())
        current = java.io.ByteArrayOutputStream()
      }
    }
    Thread {
      for (unit in units) {
        Solranix.writeVideo(unit, size.first.toLong(), size.second.toLong())
        Thread.sleep(1000L / fps)
      }
    }.apply { isDaemon = true }.start()
  }

  /** Fires OnDestroy, as the host does when the app goes away. */
  fun destroy() {
    shownViews.keys.toList().forEach(::hideView)
    modules.values.forEach { it.second.onDestroy?.invoke() }
    shadowOf(Looper.getMainLooper()).idle()
    gateway.shutdown()
    synchronized(this) { speaker?.close() }
  }

  /** One script line: Module.function args, or a host line. */
  fun run(line: String) {
    val words = line.trim().replace("\$GATEWAY", gateway.url).split(Regex("\\s+"), limit = 2)
    val rest = words.getOrElse(1) { "" }
    when (words[0]) {
      "", "#" -> Unit
      "grant", "deny" -> answerPermission(rest, words[0] == "grant")
      "view" -> showView(rest)
      "hide" -> hideView(rest)
      "background" -> background(true)
      "foreground" -> background(false)
      "wait" -> waitMs(rest.toLong())
      "mic" -> micFile = File(rest)
      "speaker" -> speakerFile = File(rest)
      "peer-video" -> rest.split(' ').let { peerVideo(File(it[0]), it.getOrNull(1)?.toInt() ?: 15) }
      "vendor" -> ShadowBuild.setManufacturer(rest)
      "no-cameras" -> listOf("0", "1").forEach { shadowOf(app.getSystemService(CameraManager::class.java)).removeCamera(it) }
      "gateway" -> rest.split(' ', limit = 3).let {
        when (it[0]) {
          "close" -> gateway.close(it[1].toInt(), it.getOrElse(2) { "" })
          "drop" -> gateway.drop()
          "refuse" -> gateway.refuse = it.getOrNull(1) != "off"
        }
      }
      else -> {
        if (words[0].startsWith("#")) return
        val args = JSONArray("[${rest.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(",")}]")
        val values = (0 until args.length()).map { if (args.isNull(it)) null else args.get(it) }
        out(call(words[0], *values.toTypedArray()).describe(words[0]))
        while (true) {
          val started = shadowOf(activity).nextStartedActivity ?: break
          out("  started ${started.action} ${(started.component ?: started.resolveActivity(app.packageManager))?.flattenToShortString()}")
        }
      }
    }
  }
}
