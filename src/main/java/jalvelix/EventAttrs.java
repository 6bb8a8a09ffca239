package jalvelix;

import java.util.Arrays;

import rogo.iot.module.sigmesh.MeshKeyInfo;

/**
 * The attributes a device reports as events, and the mesh keys it signs them with.
 */
public class EventAttrs {
    /**
     * Starts empty, because merge reads it without a null check.
     */
    private int[] attrs = new int[0];
    private MeshKeyInfo keyInfo;

    public EventAttrs() {
    }

    /**
     * Adds the attributes not yet listed, keeping their order. A null array adds nothing.
     */
    public void merge(int[] newAttrs) {
        if (newAttrs == null) {
            return;
        }
        for (int attr : newAttrs) {
            // Grows by one per new value, and repeats within newAttrs are added once. Example:
            // {3,5} merged with {5,7,7} gives {3,5,7}.
            if (Arrays.stream(attrs).noneMatch(a -> a == attr)) {
                attrs = Arrays.copyOf(attrs, attrs.length + 1);
                attrs[attrs.length - 1] = attr;
            }
        }
    }

    /**
     * Takes the given keys; a null keeps the present ones.
     */
    public void merge(MeshKeyInfo keys) {
        if (keys != null) {
            keyInfo = keys;
        }
    }
}
