package jalvelix;

/**
 * A gateway's answer to a ping: which device answered and whether it can pair now.
 */
public class PingResponse extends ZigbeeEvent {
    private final String deviceId;
    /**
     * True when that gateway can pair now. checkRfGatewayAvailable passes it straight to its
     * callback.
     */
    private final boolean available;

    public PingResponse(String deviceId, boolean available) {
        this.deviceId = deviceId;
        this.available = available;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean getAvailable() {
        return available;
    }
}
