/*
 * Casts args[0] to VideoPlayer and returns its d2 result; a wrong type throws ClassCastException.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

import kotlin.jvm.functions.Function1

/** Getter for VideoPlayer.d2. */
class VideoPlayerD2Getter : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return (args[0] as VideoPlayer).d2()
    }
}
