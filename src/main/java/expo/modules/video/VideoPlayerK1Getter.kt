/*
 * Casts args[0] to VideoPlayer and returns its K1 result; extra array elements are ignored.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

import kotlin.jvm.functions.Function1

/** Getter for VideoPlayer.K1. */
class VideoPlayerK1Getter : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return (args[0] as VideoPlayer).K1()
    }
}
