package rogo.iot.module.rogocore.sdk.callback;

import java.util.Collection;

import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Follows the setup of a wile device, and gets the answers of the scanWifi and setWifiPwd made
 * during it.
 */
public interface SetupDeviceWileCallback {
    void onProgress(int progress, String message);

    /** Connected, identified and reset: give it a wifi next (scanWifi, setWifiPwd). */
    void onDeviceReady(String deviceId);

    /**
     * Answer to a scanWifi made during this setup; choose a network from it for setWifiPwd.
     */
    void onWifiScanned(Collection<IoTWifiInfo> networks);

    /** The device is in the cloud and the store; name it and put it in a room with completeAddDevice. */
    void onSetupSuccess(IoTDevice device);

    void onSetupFailure(int code, String message);
}
