package rogo.iot.module.rogocore.sdk.define;

/**
 * How a wile direct device is connected.
 */
public enum IoTWileDirectDeviceStatus {
    /**
     * Adding a constant changes what onStatus can receive.
     */
    BLE
}
