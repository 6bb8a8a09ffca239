package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * Air conditioner feature of a smart.
 */
public class IoTSmartAirConditioner {
    @DaoPrimary
    protected String id;
    protected String smartId;
}
