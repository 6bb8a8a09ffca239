package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Follows a setup that pairs a device and adds it to the cloud in one go.
 */
public interface QuickSetupDeviceCallback {
    void onSetupProgress(int progress, String message);

    /**
     * The device has been paired and added to the cloud.
     */
    void onSuccess(IoTDevice device);

    void onFailure(int code, String message);
}
