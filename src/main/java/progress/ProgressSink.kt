package progress

import okhttp3.RequestBody
import okio.Buffer
import okio.ForwardingSink
import okio.Sink

/** Forwards writes to [delegate] and reports the running byte count to [progressListener]. */
internal class ProgressSink(
    delegate: Sink,
    private val requestBody: RequestBody,
    private val progressListener: ProgressListener
) : ForwardingSink(delegate) {

    private var bytesWritten: Long = 0

    override fun write(source: Buffer, byteCount: Long) {
        // Counted only after the delegate accepts the write, so a throwing write never advances
        // bytesWritten.
        super.write(source, byteCount)
        bytesWritten += byteCount
        progressListener.update(bytesWritten, requestBody.contentLength())
    }
}
