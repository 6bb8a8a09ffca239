package rogo.iot.module.rogocore.sdk.callback;

import rogo.iot.module.rogocore.sdk.entity.IoTWileScanned;

/**
 * Gets the wile devices a scan finds.
 */
public interface DiscoveryIoTWileCallback {
    /** An unprovisioned wile device of a known product, reported once per discovery. */
    void onWileDeviceFound(IoTWileScanned device);
}
