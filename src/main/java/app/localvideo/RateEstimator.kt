package app.localvideo

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Estimador del desfase entre el reloj base y el reloj local.
 *
 * Guarda una ventana de muestras [time, diff] y sigue el mínimo de la ventana más un margen
 * (smoothing): el margen sube rápido cuando llegan muestras por encima del estimado (hasta 0.45)
 * y baja despacio tras un segundo sin subidas (hasta 0.06). Si el desfase salta más allá de la
 * tolerancia, o hubo un hueco y se pide modo estricto, se reancla desde cero.
 */
class RateEstimator(
    private val windowSize: Double = 3.0,
    private val gapThreshold: Double = 1.0,
    private val tolerance: Double = 2.0,
    private val decayRate: Double = 0.1,
) {
    var estimate: Double? = null
        private set
    var smoothing = 0.120
        private set
    private var updateCount = 0
    var resetCount = 0
        private set
    private var lastBoostTime = Double.NEGATIVE_INFINITY
    private val samples = ArrayList<DoubleArray>() // [time, diff]
    private var lastTime: Double? = null
    private var lastStableTime = 0.0
    private var lastBaseTime: Double? = null
    private var gapDetected = false
    private var lastUpdateTime: Double? = null

    data class Decision(val showNow: Boolean, val baseChanged: Boolean, val anchored: Boolean)

    private fun restart(delta: Double, time: Double) {
        samples.clear()
        samples.add(doubleArrayOf(time, delta))
        estimate = delta + smoothing
        gapDetected = false
        lastStableTime = time
        lastBaseTime = time
        lastUpdateTime = time
        resetCount++
    }

    fun update(base: Double, strict: Boolean, time: Double): Decision {
        val diff = time - base
        val gap = lastTime?.let { time - it > gapThreshold } ?: false
        lastTime = time
        // The gap flag stays set until the next reanchor, so a later strict update still reanchors
        // even if the gap was long ago.
        if (gap) gapDetected = true
        // The reanchor test measures the jump against the estimate minus the margin, so the margin
        // itself never triggers a reset.
        val est = estimate
        // Reancla -> reinicia la ventana sin historial.
        if (est == null || abs(diff - (est - smoothing)) > tolerance || (gapDetected && strict)) {
            restart(diff, time)
            return Decision(false, true, true)
        }

        samples.add(doubleArrayOf(time, diff))
        val cutoff = time - windowSize
        val firstInWindow = samples.indexOfFirst { it[0] >= cutoff }
        if (firstInWindow > 0) samples.subList(0, firstInWindow).clear()

        var baseChanged = false
        if (diff > est) {
            updateCount++
            if (time - lastBoostTime >= 0.5) {
                // Boosts come at most once every 0.5 s. The size is clamped to 0.020–0.040: an
                // excess of 0.005 gives 0.025, and an excess of 0.1 gives 0.040.
                val boost = minOf(0.040, maxOf(0.020, diff - est + 0.020))
                smoothing = minOf(0.450, smoothing + boost)
                lastBoostTime = time
            }
            baseChanged = true
            lastStableTime = time
            lastBaseTime = time
        } else if (time - lastStableTime >= 1.0) {
            val lb = lastBaseTime ?: time
            // The reduction is 0.005 per second since the previous update, with a floor of 0.060.
            if (time > lb) smoothing = maxOf(0.060, smoothing - (time - lb) * 0.005)
            lastBaseTime = time
        } else {
            lastBaseTime = time
        }

        val minimum = samples.minOfOrNull { it[1] }
        val target = (minimum ?: diff) + smoothing
        // El estimado se acerca al objetivo como mucho decayRate por segundo transcurrido.
        val dt = lastUpdateTime?.let { time - it } ?: 0.0
        lastUpdateTime = time
        val step = decayRate * maxOf(0.0, dt)
        // Movement is limited to ±decayRate·dt. With decayRate 0.1 and dt 0.5 the step is at most
        // 0.05. If time goes backwards, dt is treated as zero and the estimate does not move.
        val move = max(-step, min(step, target - est))
        val newEst = est + move
        // Moves under 0.002 leave the estimate unchanged and report no change, but lastUpdateTime
        // has already advanced.
        val didChange = abs(newEst - est) >= 0.002
        if (didChange) estimate = newEst
        return Decision(baseChanged, didChange, false)
    }

    fun reset() {
        estimate = null
        smoothing = 0.120
        updateCount = 0
        resetCount = 0
        lastBoostTime = Double.NEGATIVE_INFINITY
        samples.clear()
        lastTime = null
        lastStableTime = 0.0
        lastBaseTime = null
        gapDetected = false
        lastUpdateTime = null
    }
}
