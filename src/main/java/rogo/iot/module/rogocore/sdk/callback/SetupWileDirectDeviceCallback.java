package rogo.iot.module.rogocore.sdk.callback;

import java.util.Collection;

import rogo.iot.module.platform.entity.IoTNetworkConnectivity;

/**
 * Follows the connection to and identification of a wile direct device.
 */
public interface SetupWileDirectDeviceCallback {
    void onProgress(int progress, String message);

    /**
     * The device is connected and identified, so its setup can go on.
     */
    void onDeviceIdentifiedAndReadySetup(String deviceId, Collection<IoTNetworkConnectivity> connectivityInfo);

    void onSetupFailure(int code, String message);
}
