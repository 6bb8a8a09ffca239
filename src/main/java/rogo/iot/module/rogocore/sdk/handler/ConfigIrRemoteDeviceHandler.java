package rogo.iot.module.rogocore.sdk.handler;

/**
 * Sets up IR remote devices.
 */
public interface ConfigIrRemoteDeviceHandler {
}
