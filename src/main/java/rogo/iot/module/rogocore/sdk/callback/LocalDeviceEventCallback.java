package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets events of the devices on the local network.
 */
public interface LocalDeviceEventCallback {
    /** The host device's radio network (cluster) went up or down. */
    void onNwkStatus(int cluster, boolean isOk);

    /** A radio dongle of this type (3 zigbee) with this MAC was plugged into the host device. */
    void onDeviceMacFound(int radioType, String mac);
}
