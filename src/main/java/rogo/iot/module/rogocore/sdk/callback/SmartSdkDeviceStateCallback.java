package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets device state changes.
 */
public interface SmartSdkDeviceStateCallback {
}
