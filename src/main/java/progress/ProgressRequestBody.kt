package progress

import Cf.i_2
import Cf.s_2
import nf.D_2
import nf.x_2

class ProgressRequestBody(
    private val requestBody: D_2,
    private val progressListener: ProgressListener
) : D_2() {

    override fun contentType(): x_2? = requestBody.contentType()

    override fun contentLength(): Long = requestBody.contentLength()

    override fun writeTo(sink: i_2) {
        // New ProgressSink per call, so progress restarts from zero each time the body is written.
        val progressSink = s_2.c(ProgressSink(sink, this, progressListener))
        requestBody.writeTo(progressSink)
        progressSink.flush()
    }
}
