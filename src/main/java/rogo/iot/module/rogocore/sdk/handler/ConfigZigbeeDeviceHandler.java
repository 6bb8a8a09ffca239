/*
 * Declares the steps for setting up zigbee devices: checking that a gateway is reachable, pairing
 * on a network for a set number of seconds, then saving a paired device to the cloud under a label
 * and group. Every step except the supported-product lookup returns nothing and reports through a
 * callback. The quick method takes the pairing and the sync arguments together in one call.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;

/**
 * Pairs zigbee devices through a zigbee gateway and adds them to the cloud.
 */
public interface ConfigZigbeeDeviceHandler {
    void checkZigbeeGatewayAvailable(CheckDeviceAvailableCallback callback);

    void checkGatewayAvailable(int timeoutSeconds, CheckListDeviceAvailableCallback callback);

    void cancelCheckZigbeeGatewayAvailable();

    Collection<Integer> getListIotProductSupport(String uuid);

    void startPairZigbeeDevice(String networkUuid, int timeoutSeconds, int modeType, PairZigbeeDeviceCallback callback);

    /**
     * Takes the same networkUuid that startPairZigbeeDevice was given.
     */
    void stopPairZigbeeDevice(String networkUuid);

    void syncDeviceToCloud(String networkUuid, IoTPairedZigbeeDevice device, String label, String groupId, int subtype,
                           RequestCallback<IoTDevice> callback);

    void cancelSetupDevice();

    void quickPairZigbeeAndSyncDeviceToCloud(String networkUuid, int pairType, int timeSeconds, String label, String groupId,
                                             int subType, QuickSetupDeviceCallback callback);

    /**
     * Starts from a usb network uuid and a platform accessory entity rather than from a paired
     * device, and the added device arrives through the callback.
     */
    void addUsbDongleZigbeeDevice(String usbNetworkUuid, IoTAccessoryUsbDevice usbDongle, RequestCallback<IoTDevice> callback);
}
