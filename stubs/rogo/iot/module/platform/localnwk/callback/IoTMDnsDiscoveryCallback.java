// Stand-in for the host platform's mDNS discovery callback.
package rogo.iot.module.platform.localnwk.callback;

import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;

public interface IoTMDnsDiscoveryCallback {

    void onServiceFound(IoTMDnsServiceInfo serviceInfo);

    void onServiceLost(IoTMDnsServiceInfo serviceInfo);
}
