// Stand-in for the host platform's wifi record: one network a device reported in its wifi scan.
package rogo.iot.module.platform.entity;

public class IoTWifiInfo {

    private final String ssid;
    private final int authMode;
    private final int error;

    /** authMode 0 is an open network; error is the device's code for this result (0 none). */
    public IoTWifiInfo(String ssid, int authMode, int error) {
        this.ssid = ssid;
        this.authMode = authMode;
        this.error = error;
    }

    public String getSsid() {
        return ssid;
    }

    public int getAuthMode() {
        return authMode;
    }

    public int getError() {
        return error;
    }
}
