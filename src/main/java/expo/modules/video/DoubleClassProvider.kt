/*
 * Returns the non-nullable Double KType via typeOf; null is not admitted.
 */
package expo.modules.video

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object DoubleClassProvider : Function0<KType> {
    override fun invoke(): KType = typeOf<Double>()
}
