/*
 * Adapts AudioSessionManager.stop into a no-argument function object; counterpart of
 * AudioSessionStarter.
 */
package expo.modules.video

import audio.AudioSessionManager

import kotlin.jvm.functions.Function0

class AudioSessionStopper : Function0<Unit> {
    override fun invoke() {
        AudioSessionManager.stop()
    }
}
