package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * Reverse on/off feature of a device.
 */
public class IoTReverseOnOff {
    @DaoPrimary
    protected String id;
    /** The device it belongs to. */
    protected String ownerId;

    /** id null for a new feature. */
    public IoTReverseOnOff(String id, String ownerId) {
        this.id = id;
        // ownerId is a device id here, not a user as in IoTSmart.
        this.ownerId = ownerId;
    }

    public String getId() {
        return id;
    }

    public String getOwnerId() {
        return ownerId;
    }
}
