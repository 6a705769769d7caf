/*
 * Reports upload progress by wrapping an OkHttp request body, routing its bytes through a counting
 * ProgressSink while type and length come from the wrapped body.
 */
package progress

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer

class ProgressRequestBody(
    private val requestBody: RequestBody,
    private val progressListener: ProgressListener
) : RequestBody() {

    override fun contentType(): MediaType? = requestBody.contentType()

    override fun contentLength(): Long = requestBody.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val progressSink = ProgressSink(sink, this, progressListener).buffer()
        requestBody.writeTo(progressSink)
        // Without this flush, bytes still held in the buffer would never reach the sink or be
        // counted.
        progressSink.flush()
    }
}
