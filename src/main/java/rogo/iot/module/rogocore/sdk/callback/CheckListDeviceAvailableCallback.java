package rogo.iot.module.rogocore.sdk.callback;

import java.util.Collection;

import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Gets the devices that answered an availability check.
 */
public interface CheckListDeviceAvailableCallback {
    /**
     * Devices that did not answer are not in the collection.
     */
    void onDeviceAvailable(Collection<IoTDevice> devices);
}
