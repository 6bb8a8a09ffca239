package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTLocation;

/**
 * A location as the cloud keeps it, with its mesh network data. Decoded by gson.
 */
public class Location extends IoTLocation {
    /**
     * Filled by gson from the cloud record; null when it has none.
     */
    private MeshData meshData;

    public MeshData getMeshData() {
        return meshData;
    }
}
