package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;

/**
 * Follows the pairing of an RF device: statuses, then one outcome (a paired device, or none).
 */
public interface PairRfDeviceCallback {
    /** The gateway's pairing status: 1 pairing opened, 2 it was open and is restarted. */
    void onPairingStatus(int status);

    /**
     * The device's product model may be null when the SDK does not know the model the gateway
     * named.
     */
    void onPairedDevice(IoTPairedRfDevice device);

    /** The pairing ended without a device: refused, timed out, or a device the gateway did not identify. */
    void onNotDevicePaired();
}
