// Stand-in for the Bluetooth mesh module's key record: mesh uuid, network keys and app keys as hex strings.
package rogo.iot.module.sigmesh;

public class MeshKeyInfo {

    private String uuid;
    private String networkKeys;
    private String appKeys;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNetworkKeys() {
        return networkKeys;
    }

    public void setNetworkKeys(String networkKeys) {
        this.networkKeys = networkKeys;
    }

    public String getAppKeys() {
        return appKeys;
    }

    public void setAppKeys(String appKeys) {
        this.appKeys = appKeys;
    }
}
