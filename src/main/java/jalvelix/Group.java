package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTGroup;

/**
 * A group as the cloud keeps it. Decoded by gson.
 */
public class Group extends IoTGroup {
    /** Group address in the location's network. */
    private int eid;
    private int type;

    /**
     * Used in every addressing slot of DeviceCache.getCachedIds.
     */
    public int getEid() {
        return eid;
    }

    public int getType() {
        return type;
    }
}
