package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * A group (room) of devices. The cloud entity jalvelix.Group extends it.
 */
public class IoTGroup {
    /**
     * The stored key; it has no setter here, so only subclasses fill it.
     */
    @DaoPrimary
    protected String uuid;

    public IoTGroup() {
    }

    public String getUuid() {
        return uuid;
    }
}
