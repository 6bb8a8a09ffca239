package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * An automation (smart): a scene, a schedule or a device-triggered automation.
 */
public class IoTSmart {
    @DaoPrimary
    protected String id;
    protected String label;
    protected int type;
    protected String ownerId;
}
