// Stand-in for the call gateway, the server that the call's WebSocket talks to. It serves one caller
// on 127.0.0.1 (through okhttp's mockwebserver) and does the gateway's work from what the URL and
// the caller send: a hello for codec=opus1 (with the URL's bitrate, else 24000), a route message in
// relay mode, the caller's audio back as the peer's, "media" messages answered, stats every few
// seconds, and closes when asked.
package gateway

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Gateway(private val log: (String) -> Unit = {}) {
  private val server = MockWebServer()
  private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "gateway-stats").apply { isDaemon = true } }

  @Volatile private var current: WebSocket? = null
  /** While set, new connections are answered 503, so the caller keeps reconnecting. */
  @Volatile var refuse = false
  @Volatile var connections = 0
    private set
  /** Audio frames received on the current connection, and media answers from the caller's engine. */
  @Volatile var framesIn = 0
    private set
  @Volatile var mediaAnswers = 0
    private set
  /** Relay frames: the caller's Opus (type 0), what its engine sends on (channel 1 or Opus type 1), micIdle messages. */
  @Volatile var relayOpusFrames = 0
    private set
  @Volatile var peerFrames = 0
    private set
  @Volatile var micIdles = 0
    private set
  @Volatile var lastCstats: JSONObject? = null
    private set

  /** ws://127.0.0.1:PORT */
  val url: String get() = "ws://127.0.0.1:${server.port}"

  fun start() {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        if (refuse) return MockResponse().setResponseCode(503)
        connections++
        val q = request.requestUrl!!
        return MockResponse().withWebSocketUpgrade(Caller(q.queryParameter("codec"), q.queryParameter("relay") == "1",
          q.queryParameter("local") == "1", q.queryParameter("micVad") == "1", q.queryParameter("rcodec"), q.queryParameter("media") == "1",
          q.queryParameter("bitrate")?.toIntOrNull() ?: 24000))
      }
    }
    server.start(InetAddress.getByName("127.0.0.1"), 0)
  }

  /** Ends the current call with a close frame: 1000 "call_ended", 1008 and so on. */
  fun close(code: Int, reason: String) {
    current?.close(code, reason)
  }

  /** The gateway goes away (1001): for the caller a drop, not the end of the call. */
  fun drop() {
    current?.close(1001, "going_away")
  }

  fun shutdown() {
    timer.shutdownNow()
    drop()
    runCatching { server.shutdown() }
  }

  private inner class Caller(
    private val codec: String?,
    private val relay: Boolean,
    private val local: Boolean,
    private val micVad: Boolean,
    private val rcodec: String?,
    private val media: Boolean,
    private val bitrate: Int,
  ) : WebSocketListener() {
    private var lastSeq = -1
    private var received = 0
    private var lost = 0

    override fun onOpen(webSocket: WebSocket, response: Response) {
      current = webSocket
      framesIn = 0
      log("gateway: open codec=$codec relay=$relay local=$local micVad=$micVad rcodec=$rcodec media=$media")
      if (!relay && codec == "opus1") {
        webSocket.send(JSONObject().put("type", "hello").put("codec", "opus1").put("rate", 16000).put("frameMs", 20)
          .put("bitrate", bitrate).put("fec", true).toString())
      }
      if (relay) {
        val route = JSONObject().put("type", "route").put("play", if (local) "local" else "gateway")
          .put("out", if (local) "local" else "gateway").put("micVad", micVad)
        if (rcodec != null) route.put("rcodec", rcodec)
        webSocket.send(route.toString())
      }
      if (media) webSocket.send(JSONObject().put("type", "media").put("media", JSONObject().put("kind", "offer")).toString())
      timer.scheduleWithFixedDelay({ if (current === webSocket) sendStats(webSocket) }, 2, 2, TimeUnit.SECONDS)
    }

    private fun sendStats(webSocket: WebSocket) {
      val lossPct = synchronized(this) { if (received + lost == 0) 0.0 else 100.0 * lost / (received + lost) }
      webSocket.send(JSONObject().put("type", "stats").put("rttMs", JSONObject.NULL).put("lossPct", lossPct)
        .put("upLossPct", lossPct).toString())
    }

    /** The caller's own audio comes back as the peer's, unless the route left play and send to the phone. */
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      framesIn++
      val data = bytes.toByteArray()
      when {
        !relay && codec == "opus1" && data.size > 2 && data.size != 640 -> {
          countSequence(((data[0].toInt() and 0xff) shl 8) or (data[1].toInt() and 0xff))
          webSocket.send(bytes)
        }
        !relay -> webSocket.send(bytes)
        // What the caller's engine sends on stays here.
        (data[0].toInt() and 0xff) != 0x80 && !(data.size == 641 && data[0].toInt() == 0) -> peerFrames++
        // The caller's own audio: with the route local, the phone plays and sends itself.
        (data[0].toInt() and 0xff) == 0x80 -> {
          relayOpusFrames++
          data[0] = 0x81.toByte()
          if (!local) webSocket.send(data.toByteString())
        }
        !local -> webSocket.send(bytes)
      }
    }

    @Synchronized
    private fun countSequence(seq: Int) {
      if (lastSeq >= 0) {
        val gap = (seq - lastSeq) and 0xffff
        if (gap in 2..0x7fff) lost += gap - 1
      }
      lastSeq = seq
      received++
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      val message = runCatching { JSONObject(text) }.getOrNull() ?: return
      when (message.optString("type")) {
        "cstats" -> lastCstats = message
        "micIdle" -> micIdles++
        "media" -> {
          val payload = message.opt("media")?.toString().orEmpty()
          if (payload.contains("\"answer\"")) {
            mediaAnswers++
            log("gateway: media answer $payload")
          } else {
            webSocket.send(JSONObject().put("type", "media").put("media", JSONObject().put("kind", "answer").put("to", payload)).toString())
          }
        }
        else -> log("gateway: $text")
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(1000, null)
    }
  }
}
