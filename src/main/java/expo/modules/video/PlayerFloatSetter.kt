package expo.modules.video

import expo.modules.video.player.VideoPlayer

import kotlin.jvm.functions.Function1

/** Passes the same float value to both VideoPlayer.I2 and VideoPlayer.J2. */
class PlayerFloatSetter : Function1<Array<Any?>, Unit> {
    override fun invoke(args: Array<Any?>) {
        // args[0] must be a VideoPlayer and args[1] a Float, or the cast throws.
        val player = args[0] as VideoPlayer
        val value = args[1] as Float
        player.I2(value)
        player.J2(value)
    }
}
