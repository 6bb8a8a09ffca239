// Stand-in for the host platform's BLE scan callback.
package rogo.iot.module.platform.ble.callback;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IoTBleScanCallback {

    void onScanStop();

    void onBleDeviceFound(String mac, String name, int rssi, byte[] scanRecord);

    void onBleDeviceFound(String mac, String name, int rssi, List<UUID> serviceUuids, Map<String, byte[]> serviceData,
                          Map<Integer, byte[]> manufacturerData);

    void onError(int errorCode, String errorMessage);
}
