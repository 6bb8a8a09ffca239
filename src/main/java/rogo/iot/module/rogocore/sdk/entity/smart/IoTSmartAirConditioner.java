package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * Air conditioner feature of a smart.
 */
public class IoTSmartAirConditioner {
    @DaoPrimary
    protected String id;
    /**
     * The id of the IoTSmart this feature belongs to; it has no setter, so it is fixed at
     * construction.
     */
    protected String smartId;

    /** id null for a new feature. */
    public IoTSmartAirConditioner(String id, String smartId) {
        this.id = id;
        this.smartId = smartId;
    }

    public String getId() {
        return id;
    }

    public String getSmartId() {
        return smartId;
    }
}
