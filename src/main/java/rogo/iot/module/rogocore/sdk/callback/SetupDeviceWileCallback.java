package rogo.iot.module.rogocore.sdk.callback;

/**
 * Follows the setup of a wile device.
 */
public interface SetupDeviceWileCallback {
}
