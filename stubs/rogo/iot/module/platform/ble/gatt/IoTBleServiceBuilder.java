// Stand-in for the host platform's GATT service builder.
package rogo.iot.module.platform.ble.gatt;

import java.util.UUID;

public interface IoTBleServiceBuilder {

    IoTBleServiceBuilder addCharacteristic(UUID uuid, int properties, int permissions);

    void addDescriptor(UUID uuid, int permissions);
}
