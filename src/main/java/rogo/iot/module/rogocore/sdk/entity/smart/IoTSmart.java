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
    /** The user who created it. */
    protected String ownerId;
    /** Hour and minute in one number, 24-hour format: 730 is 07:30. */
    protected int time;
    /** Weekdays: Sunday is 1, Monday 2, ... */
    protected int[] days;
    /** The location it belongs to; its activation is sent there. */
    protected String location;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Hour is time / 100 and minute is time % 100; for example, 1805 is 18:05.
     */
    public int getTime() {
        return time;
    }

    /**
     * Values run 1 to 7, Sunday to Saturday; for example, {2, 6} is Monday and Friday.
     */
    public int[] getDays() {
        return days;
    }

    public String getLocation() {
        return location;
    }
}
