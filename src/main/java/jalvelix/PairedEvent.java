package jalvelix;

/**
 * A device of a known model joined the network during pairing.
 */
public class PairedEvent extends ZigbeeEvent {
    private final String ieee;
    private final String modelId;
    /**
     * This is the network short address the device got on joining. RfDeviceConfigurator hands it
     * on in IoTPairedRfDevice.
     */
    private final int shortAddr;

    public PairedEvent(String ieee, String modelId, int shortAddr) {
        this.ieee = ieee;
        this.modelId = modelId;
        this.shortAddr = shortAddr;
    }

    public String getIeee() {
        return ieee;
    }

    public String getModelId() {
        return modelId;
    }

    public int getShortAddr() {
        return shortAddr;
    }
}
