package call.audio

import expo.modules.waaudiotap.WaAudioCore

/** Smooths the reported uplink loss into the packet-loss percentage given to the encoder. */
internal class LossTracker {
  private val state = DoubleArray(1)

  @Synchronized
  fun reset() {
    state.fill(0.0)
  }

  @Synchronized
  fun plpForLoss(lossPct: Double): Int = WaAudioCore.plpUpdate(state, lossPct)
}
