// Stand-in for the host platform's BLE scanner.
package rogo.iot.module.platform.ble.handler;

import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;

public interface IoTBleScanHandler {

    void addCallback(IoTBleScanCallback cb);

    void scan();

    void stop();
}
