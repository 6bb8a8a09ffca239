// Stand-in for the host device's own spec record (when the SDK runs on a wall panel or TV).
package rogo.iot.module.platform.entity;

public class IoTDeviceSpecInfo {

    private final String mac;
    private final String modelId;
    private final String name;
    private final String firmwareVersion;

    public IoTDeviceSpecInfo(String mac, String modelId, String name, String firmwareVersion) {
        this.mac = mac;
        this.modelId = modelId;
        this.name = name;
        this.firmwareVersion = firmwareVersion;
    }

    public String getMac() {
        return mac;
    }

    public String getModelId() {
        return modelId;
    }

    public String getName() {
        return name;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
