package rogo.iot.module.rogocore.sdk.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Sensor log of a device over a time range: the readings the device reported for it, each
 * {time, attribute id, value...}, in time order.
 */
public class IoTLogSensor {
    private final String deviceId;
    private final int from;
    private final int to;
    /**
     * Each reading is {time, attribute id, value...}; keep them in time order when adding.
     */
    private final List<int[]> readings = new ArrayList<>();

    public IoTLogSensor(String deviceId, int from, int to) {
        this.deviceId = deviceId;
        this.from = from;
        this.to = to;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    /**
     * Returns the list itself, which is the only way readings get added.
     */
    public List<int[]> getReadings() {
        return readings;
    }
}
