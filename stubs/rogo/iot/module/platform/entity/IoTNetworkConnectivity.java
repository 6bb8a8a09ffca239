// Stand-in for the host platform's network interface record.
package rogo.iot.module.platform.entity;

public class IoTNetworkConnectivity {

    private int infNo;
    private int infType;
    private int status;
    private int auth;
    private int strength;
    private byte[] data;
    private byte[] ipV4;

    public void setInfNo(int infNo) {
        this.infNo = infNo;
    }

    public void setInfType(int infType) {
        this.infType = infType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAuth(int auth) {
        this.auth = auth;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setIpV4(byte[] ipV4) {
        this.ipV4 = ipV4;
    }
}
