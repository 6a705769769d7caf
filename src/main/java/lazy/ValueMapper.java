/*
 * Adapts Lookups.mapSignal to a one-argument Kotlin function; an argument that is not a
 * SignalPayload makes the cast throw ClassCastException.
 */
package lazy;

import signal.SignalPayload;

import kotlin.jvm.functions.Function1;

class ValueMapper implements Function1 {
    public static final ValueMapper INSTANCE = new ValueMapper();

    public ValueMapper() {
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        return Lookups.mapSignal((SignalPayload) obj);
    }
}
