// Stand-in for the host platform's BLE GATT client connection.
package rogo.iot.module.platform.ble.handler;

import java.util.UUID;

import rogo.iot.module.platform.ble.callback.IoTBleConnectionCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleGattCharacteristic;
import rogo.iot.module.platform.entity.IoTBleDevice;

public interface IoTBleConnectionHandler {

    void connect(IoTBleDevice device, IoTBleConnectionCallback cb);

    void close();

    void requestMtu(int mtu);

    void discoveryService();

    IoTBleGattCharacteristic getBleCharacteristics(UUID service, UUID characteristic);

    void enableDescriptor(UUID service, UUID characteristic, UUID descriptor, boolean enable);

    void enableCharacteristicNotify(UUID service, UUID characteristic, boolean enable);

    void write(IoTBleGattCharacteristic characteristic, byte[] data);
}
