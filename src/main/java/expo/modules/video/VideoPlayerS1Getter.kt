/*
 * Needs a VideoPlayer at args[0]; returns its S1 result unchanged, ignoring any further arguments.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

import kotlin.jvm.functions.Function1

/** Getter for VideoPlayer.S1. */
class VideoPlayerS1Getter : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return (args[0] as VideoPlayer).S1()
    }
}
