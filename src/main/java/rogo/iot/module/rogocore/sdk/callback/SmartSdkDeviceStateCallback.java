package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets device state changes.
 */
public interface SmartSdkDeviceStateCallback {
    /** The element's state block changed: value is the attribute id followed by its value(s). */
    void onDeviceStateUpdated(String devId, int element, int[] value);
}
