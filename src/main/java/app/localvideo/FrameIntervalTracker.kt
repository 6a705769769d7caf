/*
 * Returns the gap to the previous timestamp, clamped to the min/max bounds, or 1_000_000 / fps
 * (66_666 at 15 fps) when there is no earlier, smaller timestamp; reset forgets the last one.
 */
package app.localvideo

class FrameIntervalTracker(
    fps: Int = 15,
    private val minIntervalUs: Long = 5_000L,
    private val maxIntervalUs: Long = 500_000L,
) {
    private val defaultIntervalUs = 1_000_000L / fps.coerceAtLeast(1)
    private var lastTimestamp: Long? = null

    fun computeDelay(timestamp: Long): Long {
        val prev = lastTimestamp
        lastTimestamp = timestamp
        if (prev != null && timestamp > prev) {
            return (timestamp - prev).coerceIn(
                minIntervalUs,
                maxIntervalUs
            )
        }
        return defaultIntervalUs
    }

    fun reset() {
        lastTimestamp = null
    }
}
