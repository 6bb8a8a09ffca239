package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * A device event that starts a smart.
 */
public class IoTSmartTrigger {
    @DaoPrimary
    protected String id;
    protected String smartId;
    /**
     * The device whose event starts the smart; smartId names the smart it starts.
     */
    protected String deviceId;

    /** id null for a new trigger. */
    public IoTSmartTrigger(String id, String smartId, String deviceId) {
        this.id = id;
        this.smartId = smartId;
        this.deviceId = deviceId;
    }

    public String getId() {
        return id;
    }

    public String getSmartId() {
        return smartId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
