package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

/**
 * Waits for the acknowledgement of one message. The ack manager sets the ack id when the callback
 * is registered and reports Timeout when no reply came within the timeout.
 */
public abstract class AckStatusCallback {
    private final long timeout;
    private final int retry;
    private final boolean keepAlive;
    /**
     * 0 until the ack manager sets it at registration.
     */
    private int ackId;
    private byte[] payload;

    public AckStatusCallback(long timeout) {
        // No retries and no keep-alive.
        this(timeout, 0, false);
    }

    /**
     * retry and keepAlive are only stored here; the callback itself never acts on them.
     */
    public AckStatusCallback(long timeout, int retry, boolean keepAlive) {
        this.timeout = timeout;
        this.retry = retry;
        this.keepAlive = keepAlive;
    }

    /** Milliseconds to wait for the reply. */
    public long getTimeout() {
        return timeout;
    }

    public int getRetry() {
        return retry;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public int getAckId() {
        return ackId;
    }

    public void setAckId(int ackId) {
        this.ackId = ackId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Called with the same ack id that setAckId stored.
     */
    public abstract void onStatus(int ackId, IoTAckStatus status, int result);
}
