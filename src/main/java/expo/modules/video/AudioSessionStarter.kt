/*
 * Adapts AudioSessionManager.start into a no-argument Kotlin function object for callers.
 */
package expo.modules.video

import audio.AudioSessionManager

import kotlin.jvm.functions.Function0

class AudioSessionStarter : Function0<Unit> {
    override fun invoke() {
        AudioSessionManager.start()
    }
}
