package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;

/**
 * Tells how a wile direct device was reached.
 */
public interface WileDirectDeviceCallback {
    /**
     * status is always BLE, the only value the enum has.
     */
    void onStatus(IoTWileDirectDeviceStatus status);
}
