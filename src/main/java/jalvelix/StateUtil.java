package jalvelix;

import java.util.Arrays;

import rogo.iot.module.platform.entity.IoTElmStateBlock;

/**
 * Applies reported attribute values to an element's cached state.
 */
public class StateUtil {

    /**
     * Keeps newValue (an attribute's value array, attribute id first) in the element's block and
     * returns it; null when there is no block or value, or when the value is the one already kept.
     */
    public static int[] merge(IoTElmStateBlock oldState, int[] newValue) {
        if (oldState == null || newValue == null || newValue.length == 0) {
            return null;
        }
        // Compares content, so an equal array already kept reports no change and is not stored
        // again.
        if (Arrays.equals(oldState.getStatesNotNull().get(newValue[0]), newValue)) {
            return null;
        }
        // Keyed by the attribute id in newValue[0], so it replaces that attribute's earlier value.
        oldState.putState(newValue[0], newValue);
        return newValue;
    }
}
