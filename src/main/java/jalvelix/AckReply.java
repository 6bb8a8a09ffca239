package jalvelix;

/**
 * Payload of a bare device acknowledgement: the replying device and its result code.
 */
public class AckReply {
    private String deviceId;
    private int result;

    /**
     * onDeviceRemoved passes result 0 for a device the cloud reports gone.
     */
    public AckReply(String deviceId, int result) {
        this.deviceId = deviceId;
        this.result = result;
    }
}
