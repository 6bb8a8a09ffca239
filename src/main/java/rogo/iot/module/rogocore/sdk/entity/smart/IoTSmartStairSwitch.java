package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * Stair switch feature of a smart.
 */
public class IoTSmartStairSwitch {
    @DaoPrimary
    protected String id;
    protected String smartId;
}
