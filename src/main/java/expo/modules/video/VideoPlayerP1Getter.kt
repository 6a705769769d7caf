/*
 * Unlike sibling getters, unwraps P1's result via .a; an empty args array throws
 * ArrayIndexOutOfBoundsException.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

import kotlin.jvm.functions.Function1

/** Getter for VideoPlayer.P1().a. */
class VideoPlayerP1Getter : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return (args[0] as VideoPlayer).P1().a
    }
}
