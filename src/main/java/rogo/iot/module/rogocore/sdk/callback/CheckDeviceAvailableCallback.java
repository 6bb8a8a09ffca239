package rogo.iot.module.rogocore.sdk.callback;

/**
 * Tells whether a gateway can pair devices now.
 */
public interface CheckDeviceAvailableCallback {
    /**
     * true when the gateway answered PING with a nonzero int.
     */
    void onDeviceAvailable(boolean available);
}
