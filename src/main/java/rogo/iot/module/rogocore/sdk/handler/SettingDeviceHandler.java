/*
 * Declares per-device setting operations, each keyed by a device id string: checking firmware
 * update status, starting an update with progress reporting, querying network connectivity, and
 * requesting a wifi scan or connection.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.ProgressRequestCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.rogocore.sdk.callback.CheckOtaFirmwareStatusCallback;

public interface SettingDeviceHandler {

    void getOtaFirmwareStatus(String deviceId, CheckOtaFirmwareStatusCallback callback);

    void requestOtaDevice(String deviceId, ProgressRequestCallback callback);

    void checkDeviceNetworkConnectivity(String deviceId, RequestCallback<Collection<IoTNetworkConnectivity>> callback);

    /**
     * Takes no callback and returns nothing, so scan results do not come back through this call.
     */
    void requestScanWifi(String deviceId);

    /**
     * Also takes no callback, so whether the connection succeeds is not reported through this
     * call.
     */
    void requestConnectWifi(String deviceId, String ssid, String password);
}
