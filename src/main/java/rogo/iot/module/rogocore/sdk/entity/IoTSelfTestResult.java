package rogo.iot.module.rogocore.sdk.entity;

import java.util.HashMap;

/**
 * Result of a device self test for one element: the attribute values the element reported, by
 * attribute id (each array starts with the attribute id, as IoTElmStateBlock keeps them).
 */
public class IoTSelfTestResult {
    private final int element;
    /**
     * The key is the attribute id, which also starts each array; for example, 3 -> {3, 1}.
     */
    private final HashMap<Integer, int[]> states = new HashMap<>();

    public IoTSelfTestResult(int element) {
        this.element = element;
    }

    public int getElement() {
        return element;
    }

    /**
     * Returns the map itself; states are added through it.
     */
    public HashMap<Integer, int[]> getStates() {
        return states;
    }
}
