package rogo.iot.module.rogocore.sdk.handler;

/**
 * Sets up mesh devices.
 */
public interface ConfigMeshDeviceHandler {
}
