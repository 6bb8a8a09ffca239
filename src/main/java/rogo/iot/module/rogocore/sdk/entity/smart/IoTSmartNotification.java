package rogo.iot.module.rogocore.sdk.entity.smart;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * Notification feature of a smart.
 */
public class IoTSmartNotification {
    @DaoPrimary
    protected String id;
    protected String smartId;
    /** The smart's owner (IoTSmart#ownerId). */
    protected String ownerId;

    /** id null for a new feature. */
    public IoTSmartNotification(String id, String smartId, String ownerId) {
        // There are no setters, so a different smart or owner needs a new object.
        this.id = id;
        this.smartId = smartId;
        this.ownerId = ownerId;
    }

    public String getId() {
        return id;
    }

    public String getSmartId() {
        return smartId;
    }

    public String getOwnerId() {
        return ownerId;
    }
}
