package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * The commands a smart sends to one device.
 */
public class IoTSmartCmd {
    @DaoPrimary
    protected String id;
    protected String smartId;
    protected String deviceId;
}
