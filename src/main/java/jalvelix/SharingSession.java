package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;

/**
 * A device being shared into the app: its eid, from the cached device with that id (-1 if none).
 */
public class SharingSession {
    private int eid = -1;

    public void start(IoTSmartDevice device) {
        // The device's MAC is the cache key. An uncached device leaves eid at -1.
        Device cached = DeviceCache.findDevice(device.getMac());
        eid = cached != null ? cached.getEid() : -1;
    }

    public void stop() {
        eid = -1;
    }

    public int getEid() {
        return eid;
    }
}
