package call.audio

/** Counts of one jitter buffer, in the order libwaaudiocore's jbStats writes them. */
data class JitterStats(
  val rx: Long,
  val decoded: Long,
  val lost: Long,
  val late: Long,
  val dup: Long,
  val fec: Long,
  val plc: Long,
  val accel: Long,
  val decel: Long,
  val underrun: Long,
  val drop: Long,
  val jbMs: Int,
  val jbTargetMs: Int,
)
