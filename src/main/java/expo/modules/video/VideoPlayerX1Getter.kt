/*
 * Casts args[0] to VideoPlayer and hands back X1's result as an untyped Any? value.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

import kotlin.jvm.functions.Function1

/** Getter for VideoPlayer.X1. */
class VideoPlayerX1Getter : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return (args[0] as VideoPlayer).X1()
    }
}
