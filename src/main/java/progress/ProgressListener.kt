package progress

/** Told after each write how many bytes of the body went out, and the body's length. */
fun interface ProgressListener {
  fun update(bytesWritten: Long, contentLength: Long)
}
