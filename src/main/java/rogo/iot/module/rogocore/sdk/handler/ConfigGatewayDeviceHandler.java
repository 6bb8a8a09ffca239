package rogo.iot.module.rogocore.sdk.handler;

/**
 * Sets up gateway devices.
 */
public interface ConfigGatewayDeviceHandler {
}
