package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets events of the devices on the local network.
 */
public interface LocalDeviceEventCallback {
}
