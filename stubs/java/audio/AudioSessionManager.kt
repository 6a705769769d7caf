// Stand-in for expo-video's audio session (audio.AudioSessionManager): a session that knows whether it is active.
package audio

object AudioSessionManager {
  class Controller internal constructor() {
    fun state(): String = if (active) "active" else "inactive"
  }

  @Volatile private var active = false
  private val controller = Controller()

  fun start() {
    active = true
  }

  fun stop() {
    active = false
  }

  fun controller(): Controller = controller
}
