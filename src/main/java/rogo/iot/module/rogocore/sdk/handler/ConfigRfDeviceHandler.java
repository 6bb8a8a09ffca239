package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairRfDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;

/**
 * interface work with rf device in the world
 */
public interface ConfigRfDeviceHandler {

    /**
     * check rf device gateway is available
     *
     * @param callback called when gateway allowed to config rf device
     */
    void checkRfGatewayAvailable(CheckDeviceAvailableCallback callback);

    /**
     * check timeout pairing rf device if device allow to pairing
     *
     * @param timeout
     * @param callback called when gateway allowed to config rf device
     */
    void checkGatewayAvailable(int timeout, CheckListDeviceAvailableCallback callback);

    /**
     * cancel check rf device gateway is available
     */
    void cancelCheckRfGatewayAvailable();

    /**
     * start pairing with a rf device
     *
     * @param deviceId
     * @param pairType
     * @param timeout the time for enable pairing in seconds
     * @param callback invoke when the pairing rf device
     */
    void startPairingRf(String deviceId, int pairType, int timeout, PairRfDeviceCallback callback);

    /**
     * stop pairing mode
     *
     * @param deviceId
     */
    void stopPairingRf(String deviceId);

    /**
     * remove remote prf device from gateway
     *
     * @param deviceId
     * @param rfId
     * @param callback
     */
    void unpairRfDevice(final String deviceId, int rfId, final RequestCallback<IoTDevice> callback);

    /**
     * update state of device and add to list
     *
     * @param deviceId
     * @param rfDeviceId
     * @param rfId
     * @param state
     * @param callback
     */
    void syncDeviceToCloud(String deviceId, String rfDeviceId, String rfId, IoTPairedRfDevice state, RequestCallback<IoTDevice> callback);

    /**
     * cancel the setup device
     */
    void cancelSetupDevice();

    /**
     * quickly pair the RF device to the IoT system, mostly belong to a RF gateway, via another IoT device
     * That IoT device receives user input first and do the rest tasks by itself
     * Note that NO RF id of the device is needed for the CALLER to know
     *
     * @param iotDeviceId #IoTDevice.id#
     * @param pairType    #RgDeviceDesc#
     * @param timeout     for the pairing task
     * @param callback
     */
    void quickPairRfDevice(final String iotDeviceId, int pairType, int timeout, final RequestCallback<IoTElementInfo> callback);
}
