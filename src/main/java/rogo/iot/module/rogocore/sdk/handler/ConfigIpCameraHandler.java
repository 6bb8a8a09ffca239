package rogo.iot.module.rogocore.sdk.handler;

/**
 * Sets up IP cameras.
 */
public interface ConfigIpCameraHandler {
}
