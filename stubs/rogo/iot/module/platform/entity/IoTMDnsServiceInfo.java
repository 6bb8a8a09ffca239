// Stand-in for the host platform's mDNS service record.
package rogo.iot.module.platform.entity;

public class IoTMDnsServiceInfo {

    private final String serviceName;
    private final String inet4Address;
    private final int port;

    public IoTMDnsServiceInfo(String serviceName, String inet4Address, int port) {
        this.serviceName = serviceName;
        this.inet4Address = inet4Address;
        this.port = port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getInet4Address() {
        return inet4Address;
    }

    public int getPort() {
        return port;
    }
}
