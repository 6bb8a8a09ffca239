package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets the firmware update status of a device.
 */
public interface CheckOtaFirmwareStatusCallback {
}
