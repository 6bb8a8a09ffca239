package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;

/**
 * Interface discovery device with multi transport connection
 */
public interface DiscoverySmartDeviceHandler {

    /**
     * start scan wi-ledee direct passive mode
     *
     * @param callback
     */
    void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback callback);

    /**
     * stop scan wi-ledee direct passive mode
     */
    void stopDiscoveryBleWileDirectPassive();

    /**
     * connection to wild direct passive device
     */
    IoTBleServerHandler getWileDirectPassiveConnection();

    /**
     * General discovery across transports; stop it with stopDiscovery below.
     */
    void discovery(DiscoverySmartDeviceCallback callback);

    /**
     * Stops discovery started by discovery(callback), not the wi-ledee passive scan.
     */
    void stopDiscovery();
}
