package jalvelix;

import rogo.iot.module.sigmesh.MeshKeyInfo;

/**
 * Mesh network data of a location or device: its keys.
 */
public class MeshData {
    /**
     * Filled by gson; null when the decoded record has no keys.
     */
    private MeshKeyInfo keyInfo;

    public MeshKeyInfo getKeyInfo() {
        return keyInfo;
    }
}
