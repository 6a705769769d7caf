/*
 * Returns the non-nullable VideoPlayer KType via typeOf, so described values must be players.
 */
package expo.modules.video

import expo.modules.video.player.VideoPlayer

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object VideoPlayerClassProvider : Function0<KType> {
    override fun invoke(): KType = typeOf<VideoPlayer>()
}
