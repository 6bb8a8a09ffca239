package rogo.iot.module.rogocore.sdk.callback;

/**
 * Follows the pairing of an RF device.
 */
public interface PairRfDeviceCallback {
}
