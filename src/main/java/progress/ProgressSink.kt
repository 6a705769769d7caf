package progress

import Cf.E_2
import Cf.h_2
import Cf.m_2
import nf.D_2

/** Forwards writes to [delegate] and reports the running byte count to [progressListener]. */
internal class ProgressSink(
    delegate: E_2,
    private val requestBody: D_2,
    private val progressListener: ProgressListener
) : m_2(delegate) {

    private var bytesWritten: Long = 0

    override fun write(source: h_2, byteCount: Long) {
        // Counted only after the delegate accepts the write, so a throwing write never advances
        // bytesWritten.
        super.write(source, byteCount)
        bytesWritten += byteCount
        progressListener.update(bytesWritten, requestBody.contentLength())
    }
}
