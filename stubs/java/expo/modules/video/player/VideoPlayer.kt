// Stand-in for expo-video's player (expo.modules.video.player.VideoPlayer), called members only:
// a plain player that keeps what it is given.
package expo.modules.video.player

class VideoPlayer(
  private val k1: Any? = null,
  private val s1: Any? = null,
  private val y1: Any? = null,
  private val z1: Any? = null,
  source: Any? = null,
) {
  /** The P1() record: field a is the player's source. */
  class Source(@JvmField val a: Any?)

  private val source = Source(source)
  private var i2 = 1f
  private var j2 = 1f

  fun I2(value: Float) {
    i2 = value
  }

  fun J2(value: Float) {
    j2 = value
  }

  fun d2(): Float = i2

  fun X1(): Float = j2

  fun K1(): Any? = k1

  fun P1(): Source = source

  fun S1(): Any? = s1

  fun Y1(): Any? = y1

  fun Z1(): Any? = z1
}
