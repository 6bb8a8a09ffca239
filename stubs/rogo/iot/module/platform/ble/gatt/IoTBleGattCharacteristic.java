// Stand-in for the host platform's GATT characteristic handle (opaque to the SDK).
package rogo.iot.module.platform.ble.gatt;

public class IoTBleGattCharacteristic {
}
