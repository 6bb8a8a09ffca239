package rogo.iot.module.rogocore.sdk.handler;

/**
 * Sets up third-party cameras.
 */
public interface Config3rdCameraDeviceHandler {
}
