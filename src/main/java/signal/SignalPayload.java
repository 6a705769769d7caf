package signal;

/**
 * A signal's payload: the value the signal carries.
 */
public final class SignalPayload {
    private final Object value;

    public SignalPayload(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }
}
