/*
 * Receives the statuses of a zigbee pairing and the device that joins during it, whether the
 * gateway identified it or not.
 */
package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;

/**
 * Follows the pairing of a zigbee device.
 */
public interface PairZigbeeDeviceCallback {
    void onPairedDevice(IoTPairedZigbeeDevice device);

    void onPairedUnknownDevice(String ieeeHex, String name, String manufacturer);

    void onNotDevicePaired();

    void onPairingStatus(int status);
}
