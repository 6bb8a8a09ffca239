package rogo.iot.module.rogocore.sdk.entity;

/**
 * Camera info of a third-party camera device.
 */
public class IoT3rdCameraInfo {
}
