// Stand-in for the host platform's zigbee device record.
package rogo.iot.module.platform.entity;

public class IoTZigbeeDevice {

    private final byte[] ieeeAddr;
    private final String name;
    private final String manufacturer;

    public IoTZigbeeDevice(byte[] ieeeAddr, String name, String manufacturer) {
        this.ieeeAddr = ieeeAddr;
        this.name = name;
        this.manufacturer = manufacturer;
    }

    public byte[] getIeeeAddr() {
        return ieeeAddr;
    }

    public String getName() {
        return name;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
