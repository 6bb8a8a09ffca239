package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;

/**
 * Gets each smart device a discovery finds.
 */
public interface DiscoverySmartDeviceCallback {
    /**
     * Called once for each device found, not with one final list.
     */
    void onSmartDeviceFound(IoTSmartDevice device);
}
