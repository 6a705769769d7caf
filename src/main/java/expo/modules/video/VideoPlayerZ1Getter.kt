/*
 * Calls Z1 on the VideoPlayer at args[0] and returns that value without any conversion.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

import kotlin.jvm.functions.Function1

/** Getter for VideoPlayer.Z1. */
class VideoPlayerZ1Getter : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return (args[0] as VideoPlayer).Z1()
    }
}
