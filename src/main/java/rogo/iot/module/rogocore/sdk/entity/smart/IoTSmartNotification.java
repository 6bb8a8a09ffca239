package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * Notification feature of a smart.
 */
public class IoTSmartNotification {
    @DaoPrimary
    protected String id;
    protected String smartId;
    protected String ownerId;
}
