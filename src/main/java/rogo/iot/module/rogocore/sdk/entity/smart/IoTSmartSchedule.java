package rogo.iot.module.rogocore.sdk.entity.smart;

import java.util.HashMap;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * A time at which a smart runs; a device schedule also names its devices and values.
 */
public class IoTSmartSchedule {
    @DaoPrimary
    protected String id;
    protected String smartId;
    protected String label;
    protected int type;
    protected int channel;
    /**
     * Device ids here are ints, unlike the text device ids of IoTSmartCmd and IoTSmartTrigger.
     */
    protected int[] deviceIds;
    protected HashMap<Integer, int[]> values;
    /** As IoTSmart's time and days. */
    protected int time;
    /**
     * For example, time 2130 runs at 21:30, and days {1, 7} are Sunday and Saturday.
     */
    protected int[] days;

    public String getId() {
        return id;
    }

    public String getSmartId() {
        return smartId;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public int getChannel() {
        return channel;
    }

    public int[] getDeviceIds() {
        return deviceIds;
    }

    public HashMap<Integer, int[]> getValues() {
        return values;
    }

    public int getTime() {
        return time;
    }

    public int[] getDays() {
        return days;
    }
}
