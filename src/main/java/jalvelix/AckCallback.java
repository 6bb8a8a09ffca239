package jalvelix;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;

/**
 * An ack wait whose reply also carries a decoded payload, handed to onData.
 */
public abstract class AckCallback<T> extends AckStatusCallback {

    /**
     * A timeout of 0 or less means AckCallbackManager never schedules a Timeout for this wait.
     */
    public AckCallback(long timeout) {
        super(timeout);
    }

    /**
     * Passes the retry count on, with the third argument always false.
     */
    public AckCallback(long timeout, int retry) {
        super(timeout, retry, false);
    }

    /** The decoded reply payload; the default ignores it. */
    public void onData(T data) {
    }
}
