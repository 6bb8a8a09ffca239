package jalvelix;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;

/**
 * An ack wait that also receives gateway events until it times out.
 */
public abstract class TimedAckCallback<T extends ZigbeeEvent> extends AckStatusCallback {

    public TimedAckCallback(long timeout) {
        super(timeout);
    }

    public TimedAckCallback(long timeout, int retry) {
        // The third argument, false, is passed on as it stands.
        super(timeout, retry, false);
    }

    /** The event this wait was for; the default ignores it. */
    public void onResult(T result) {
    }

    /**
     * Hands an event to onResult. The sender delivers only events of the kind the wait was made
     * for (a mismatched kind fails the cast in a subclass's onResult).
     */
    @SuppressWarnings("unchecked")
    public void handleEvent(ZigbeeEvent evt) {
        // Because of erasure this cast checks nothing here. A wrong kind fails only where a
        // subclass's onResult uses it as its own type.
        onResult((T) evt);
    }
}
