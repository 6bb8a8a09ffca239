package rogo.iot.module.rogocore.sdk.entity;

/**
 * An IR remote learned by a device: an entry of the cloud's IR library (its id there, protocol,
 * name and key codes).
 */
public class IoTIrRemote {
    /**
     * All fields are final, but the codes array is shared with the caller.
     */
    private final String deviceId;
    /**
     * The entry's id in the cloud IR library, not a device id.
     */
    private final int id;
    private final int protocol;
    private final String name;
    private final String[] codes;

    public IoTIrRemote(String deviceId, int id, int protocol, String name, String[] codes) {
        this.deviceId = deviceId;
        this.id = id;
        this.protocol = protocol;
        this.name = name;
        this.codes = codes;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getId() {
        return id;
    }

    public int getProtocol() {
        return protocol;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the array itself, so a caller's changes show up in this remote.
     */
    public String[] getCodes() {
        return codes;
    }
}
