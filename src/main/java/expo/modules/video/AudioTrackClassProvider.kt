/*
 * Returns a nullable-AudioTrack KType built with typeOf, so the described type admits null.
 */
package expo.modules.video

import expo.modules.video.records.AudioTrack

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AudioTrackClassProvider : Function0<KType> {
    override fun invoke(): KType = typeOf<AudioTrack?>()
}
