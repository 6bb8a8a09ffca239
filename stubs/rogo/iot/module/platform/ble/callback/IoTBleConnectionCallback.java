// Stand-in for the host platform's BLE GATT client callback (states: 2 connected, 4 disconnected, 11 services found, 20/21 error).
package rogo.iot.module.platform.ble.callback;

import java.util.UUID;

public interface IoTBleConnectionCallback {

    void onDataReceived(UUID uuid, int handler, byte[] data);

    void onCharacteristicChanged(UUID uuid, int handler);

    void onDescriptorWritten(UUID uuid, byte[] data);

    void onDataSent(UUID uuid, int handler, byte[] data);

    void onConnectionStateChange(int state);

    void onMtuSize(int size);
}
