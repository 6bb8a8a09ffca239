package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * A time at which a smart runs.
 */
public class IoTSmartSchedule {
    @DaoPrimary
    protected String id;
    protected String smartId;
}
