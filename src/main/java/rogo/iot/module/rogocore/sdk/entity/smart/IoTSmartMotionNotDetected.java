package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * Motion-not-detected feature of a smart.
 */
public class IoTSmartMotionNotDetected {
    @DaoPrimary
    protected String id;
    protected String smartId;

    /** id null for a new feature. */
    public IoTSmartMotionNotDetected(String id, String smartId) {
        this.id = id;
        // The id of the IoTSmart this feature belongs to; it has no setter, so it is fixed at
        // construction.
        this.smartId = smartId;
    }

    public String getId() {
        return id;
    }

    public String getSmartId() {
        return smartId;
    }
}
