package rogo.iot.module.rogocore.sdk.handler;

import jalvelix.Device;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIoTWileCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupDeviceWileCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTWileScanned;

/**
 * interface manage config avs device with Avs passive device
 */
public interface ConfigWileDeviceHandler {

    /**
     * scan bluetooth avs device around to config to the IoT system
     *
     * @param callback
     */
    void discoveryWileDevice(DiscoveryIoTWileCallback callback);

    /**
     * stop discovery event in the callback
     */
    void stopDiscovery();

    /**
     * identify avs device
     *
     * @param iot
     * @param callback
     */
    void identifyDevice(IoTWileScanned iot, SuccessStatus callback);

    /**
     * Send command to avs device to scan network wifi
     * For Cloud Cmd, will send to gateway
     */
    void scanWifi();

    /**
     * Send password of wifi to avs device to connect to wifi network
     * For Cloud Cmd, will send to gateway
     *
     * @param networkSec
     * @param ssid
     * @param password
     */
    void setWifiPwd(int networkSec, String ssid, String password, boolean wep);

    /**
     * Overload of setWifiPwd without the wep flag; the SSID and password are sent the same way as
     * the four-argument form.
     */
    void setWifiPwd(int networkSec, String ssid, String password);

    /**
     * call this after found wileDee {@link IoTBleScanned}
     * connect device and wait for finish setup
     *
     * @param device   {@link IoTBleScanned}
     * @param callback contain {@link Device}
     */
    void setupWileDevice(IoTBleScanned device, SetupDeviceWileCallback callback);

    /**
     * identify and request update list model to complete select location and name information
     *
     * @param name
     * @param roomId
     * @param callback
     */
    void completeAddDevice(String deviceId, String name, int roomId, RequestCallback<IoTDevice> callback);

    /**
     * cancel setup of device
     */
    void cancelSetupWileDevice();

    /**
     * Starts a firmware update on an already found Device; the callback reports whether the update
     * could be started or completed.
     */
    void startOTAProgress(final Device device, final SuccessStatus callback);

    /**
     * close connect device wiledee
     */
    void closeConnection();
}
