package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

/**
 * Gets the SDK's events.
 */
public interface SmartSdkEventCallback {
    /** A cloud entity changed; result is true when the local network reported it, false for the cloud. */
    void onEventNotify(String eventName, IoTEventNotify eventType, boolean result);
}
