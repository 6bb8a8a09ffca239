package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * Reverse on/off feature of a device.
 */
public class IoTReverseOnOff {
    @DaoPrimary
    protected String id;
    protected String ownerId;
}
