package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * A device event that starts a smart.
 */
public class IoTSmartTrigger {
    @DaoPrimary
    protected String id;
    protected String smartId;
    protected String deviceId;
}
