package lazy;

import kotlin.jvm.functions.Function0;

import signal.SignalPayload;

/**
 * A lookup that is resolved on demand: each resolve runs its query again.
 */
public final class Lookups {
    private final Function0<?> query;

    public Lookups(Function0<?> query) {
        this.query = query;
    }

    static Object resolve(Lookups lookup) {
        return lookup.query.invoke();
    }

    /** A signal maps to the value it carries. */
    static Object mapSignal(SignalPayload payload) {
        return payload.getValue();
    }
}
