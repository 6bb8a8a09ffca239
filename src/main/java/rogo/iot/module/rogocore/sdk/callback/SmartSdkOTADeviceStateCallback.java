package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets the firmware update state of devices.
 */
public interface SmartSdkOTADeviceStateCallback {
}
