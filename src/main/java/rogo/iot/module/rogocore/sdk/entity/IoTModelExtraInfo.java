package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;

/**
 * The extra part of a product model: attributes, event attributes, settings by type, switch layout.
 */
public class IoTModelExtraInfo {
    protected int[] attrs;
    protected int[] eventAttrs;
    /**
     * Setting type mapped to its allowed values; null when the model has no settings.
     */
    protected HashMap<Integer, int[]> settings;
    protected int[][] switchLayout;

    public IoTModelExtraInfo() {
    }

    public int[] getAttrs() {
        return attrs;
    }

    public int[] getEventAttrs() {
        return eventAttrs;
    }

    /** The allowed values of one setting type; empty when the model has none. */
    public int[] getSettings(int type) {
        // A null map and a missing type both give an empty array, never null.
        int[] values = settings != null ? settings.get(type) : null;
        return values != null ? values : new int[0];
    }

    public int[][] getSwitchLayout() {
        return switchLayout;
    }
}
