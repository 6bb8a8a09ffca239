// Stand-in for the host platform's BLE GATT server and advertiser.
package rogo.iot.module.platform.ble.handler;

import java.util.UUID;

import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleServiceBuilder;

public interface IoTBleServerHandler {

    IoTBleServiceBuilder createServiceBuilder(UUID serviceUuid, boolean primary);

    void addCallback(IoTBleServerCallback cb);

    void startAdvertise(UUID[] serviceUuids);

    void stopAdvertise();
}
