/*
 * Calls Y1 on the VideoPlayer in args[0]; a null or non-player first argument throws.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

import kotlin.jvm.functions.Function1

/** Getter for VideoPlayer.Y1. */
class VideoPlayerY1Getter : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return (args[0] as VideoPlayer).Y1()
    }
}
