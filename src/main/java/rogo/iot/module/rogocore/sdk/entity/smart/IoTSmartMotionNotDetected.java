package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * Motion-not-detected feature of a smart.
 */
public class IoTSmartMotionNotDetected {
    @DaoPrimary
    protected String id;
    protected String smartId;
}
