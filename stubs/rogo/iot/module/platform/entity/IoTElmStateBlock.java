// Stand-in for the host platform's element state block: attribute id -> values; values[0] is the attribute id, simple getters read values[1].
package rogo.iot.module.platform.entity;

import java.util.HashMap;

public class IoTElmStateBlock {

    public static final int ON_OFF = 1;
    public static final int DIM = 2;
    public static final int KELVIN = 3;
    public static final int HSV = 4;
    public static final int MODE = 5;
    public static final int TEMP_SET = 6;
    public static final int TEMP = 7;
    public static final int HUMID = 8;
    public static final int DOOR = 9;
    public static final int OPEN_CLOSE = 10;
    public static final int LUX = 11;
    public static final int BATTERY = 12;
    public static final int FAN_SPEED = 13;
    public static final int FAN_SWING = 14;
    public static final int LOCK = 15;
    public static final int WALL_MOUNT = 16;
    public static final int ONLINE = 17;
    public static final int RSSI = 18;

    private final int elm;
    private final HashMap<Integer, int[]> statesNotNull = new HashMap<>();

    public IoTElmStateBlock(int elm) {
        this.elm = elm;
    }

    public void putState(int attrId, int[] values) {
        statesNotNull.put(attrId, values);
    }

    public int getElm() {
        return elm;
    }

    public HashMap<Integer, int[]> getStatesNotNull() {
        return statesNotNull;
    }

    /** First value after the attribute id, 0 when it was not reported. */
    private int first(int attrId) {
        int[] v = statesNotNull.get(attrId);
        return v == null || v.length < 2 ? 0 : v[1];
    }

    public boolean isOn() {
        return first(ON_OFF) != 0;
    }

    public boolean isLocked() {
        return first(LOCK) != 0;
    }

    public int getDim() {
        return first(DIM);
    }

    public int getKelvin() {
        return first(KELVIN);
    }

    public float[] getHsv() {
        int[] v = statesNotNull.get(HSV);
        return v == null || v.length < 4 ? new float[]{0, 0, 0} : new float[]{v[1], v[2], v[3]};
    }

    public int getMode() {
        return first(MODE);
    }

    public int getTempSet() {
        return first(TEMP_SET);
    }

    public float getTemp() {
        return first(TEMP);
    }

    public int getHumid() {
        return first(HUMID);
    }

    public boolean isDoorOpent() {
        return first(DOOR) != 0;
    }

    public int getOpenCloseMode() {
        return first(OPEN_CLOSE);
    }

    public int getLux() {
        return first(LUX);
    }

    public int getBaterry() {
        return first(BATTERY);
    }

    public int getFanSpeed() {
        return first(FAN_SPEED);
    }

    public int getFanSwing() {
        return first(FAN_SWING);
    }

    public boolean isWallMounted() {
        return first(WALL_MOUNT) != 0;
    }

    public int getOnlineStatus() {
        return first(ONLINE);
    }

    public int getRssi() {
        return first(RSSI);
    }

    public int[] getB1() {
        return statesNotNull.get(0xB1);
    }

    public int[] getB2() {
        return statesNotNull.get(0xB2);
    }

    public int[] getB3() {
        return statesNotNull.get(0xB3);
    }

    public int[] getB7() {
        return statesNotNull.get(0xB7);
    }

    public int[] getB8() {
        return statesNotNull.get(0xB8);
    }
}
