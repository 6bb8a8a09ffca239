package jalvelix;

/**
 * A device reported itself (state or presence update).
 */
public class DeviceUpdateEvent extends ZigbeeEvent {
    /**
     * Set once at construction. The event carries no other data.
     */
    private final String uuid;

    public DeviceUpdateEvent(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
