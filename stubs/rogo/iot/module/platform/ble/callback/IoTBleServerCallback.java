// Stand-in for the host platform's BLE GATT server callback.
package rogo.iot.module.platform.ble.callback;

import java.util.UUID;

public interface IoTBleServerCallback {

    byte[] getResponseReadRequest(UUID characteristicUuid, int requestId, byte[] offset);

    boolean onWriteRequestStatus(UUID characteristicUuid, int requestId, byte[] value);

    void onNotificationEnableStatus(String mac, UUID characteristicUuid, boolean enable);

    void onConnecting(String mac);

    void onConnected(String mac);

    void onDisconnecting(String mac);

    void onDisconnected(String mac);

    void onNotificationSent();
}
