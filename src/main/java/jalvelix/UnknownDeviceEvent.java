package jalvelix;

import rogo.iot.module.platform.entity.IoTZigbeeDevice;

/**
 * A device whose model is not known joined the network during pairing.
 */
public class UnknownDeviceEvent extends ZigbeeEvent {
    /**
     * Set once in the constructor; the event carries nothing else.
     */
    private final IoTZigbeeDevice device;

    public UnknownDeviceEvent(IoTZigbeeDevice device) {
        this.device = device;
    }

    public IoTZigbeeDevice getDevice() {
        return device;
    }
}
