/*
 * Ignores its argument array and returns the current state reported by AudioSessionManager's
 * controller.
 */
package expo.modules.video

import audio.AudioSessionManager

import kotlin.jvm.functions.Function1

class AudioSessionStateGetter : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        return AudioSessionManager.controller().state()
    }
}
