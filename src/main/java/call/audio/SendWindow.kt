package call.audio

/**
 * Tracks what was handed to a socket, in order, so the socket's queue size tells how many audio
 * frames still wait in it. At most [limit] are reported.
 */
internal class SendWindow(private val limit: Int) {
  private val sent = ArrayDeque<Pair<Long, Boolean>>()
  private var queuedBytes = 0L

  fun reset() {
    sent.clear()
    queuedBytes = 0L
  }

  fun onSent(bytes: Long, audio: Boolean) {
    sent.addLast(bytes to audio)
    queuedBytes += bytes
  }

  fun inFlight(queueSizeBytes: Long): Int {
    // The socket writes messages in order, so the oldest ones are gone once the rest still make up
    // the queue.
    while (sent.isNotEmpty() && queuedBytes - sent.first().first >= queueSizeBytes) {
      queuedBytes -= sent.removeFirst().first
    }
    return minOf(limit, sent.count { it.second })
  }
}
