package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupWileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;

/**
 * Interface config {@link IoTProtocolWileDirect} device
 */
public interface ConfigWileDirectDeviceHandler {

    /**
     * Connects to a scanned smart device and identifies it; this must come before
     * setupAndSyncDeviceToCloud, which takes the device id learned here.
     */
    void connectAndIdentifyDevice(IoTSmartDevice device, SetupWileDirectDeviceCallback callback);

    /**
     * setup wi-ledee device and update device info
     *
     * @param name
     * @param locationId
     * @param callback
     */
    void setupAndSyncDeviceToCloud(String deviceId, String name, int locationId, RequestCallback<IoTDevice> callback);

    /**
     * get network connectivity information
     *
     * @param callback
     */
    void getNetworkConnectivityInfo(RequestCallback<Collection<IoTNetworkConnectivity>> callback);

    /**
     * request device connect to wifi network
     *
     * @param networkInter
     * @param ssid
     * @param password
     * @param wep
     * @param callback
     */
    void requestConnectWifiNetwork(int networkInter, String ssid, String password, boolean wep, SuccessStatusCallback callback);

    /**
     * request device scan wifi network
     *
     * @param networkInter
     * @param callback
     */
    void scanWifi(int networkInter, RequestCallback<Collection<IoTWifiInfo>> callback);

    /**
     * request device scan wifi network with timeout
     *
     * @param networkInter {@link IoTNetworkConnectivity#type}
     * @param timeout      milliseconds
     * @param callback
     */
    void scanWifi(int networkInter, int timeout, RequestCallback<Collection<IoTWifiInfo>> callback);

    /**
     * connect device and wait for finish setup
     *
     * @param device
     * @param ssid
     * @param password
     * @param locationId
     * @param callback
     */
    void quickSetupAndSyncDeviceToCloud(String device, String ssid, String password, String wep, int locationId, RequestCallback<IoTDevice> callback);

    /**
     * Runs the whole direct setup in one call: connect with passKey, send wifi credentials, then
     * sync to cloud. Note wep is passed as a String here, unlike the boolean in
     * requestConnectWifiNetwork.
     */
    void quickConnectAndSetupAndSyncDeviceToCloud(IoTSmartDevice device, String passKey, String ssid, String password, String wep, int locationId, QuickSetupDeviceCallback callback);

    /**
     * cancel the running setup
     */
    void cancel();
}
