package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * A location (home) of the user. The cloud entity jalvelix.Location extends it.
 */
public class IoTLocation {
    /**
     * The stored key; it has no setter here, so only subclasses fill it.
     */
    @DaoPrimary
    protected String uuid;

    public IoTLocation() {
    }

    public String getUuid() {
        return uuid;
    }
}
