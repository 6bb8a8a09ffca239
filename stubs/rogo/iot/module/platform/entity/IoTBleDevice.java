// Stand-in for the host platform's BLE peripheral handle, identified by its mac.
package rogo.iot.module.platform.entity;

public class IoTBleDevice {

    private final String mac;

    public IoTBleDevice(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }
}
