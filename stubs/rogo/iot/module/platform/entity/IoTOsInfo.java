// Stand-in for the host platform's OS version record.
package rogo.iot.module.platform.entity;

public class IoTOsInfo {

    private final int major;
    private final int minor;

    public IoTOsInfo(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }
}
