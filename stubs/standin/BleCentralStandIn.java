// Stand-in for a BLE device acting as central (a wile device in passive mode): finds the GATT server advertising a service on the platform stand-in's in-process BLE medium, connects, enables notifications and writes.
package standin;

import java.util.UUID;

import rogo.iot.module.platform.ble.IoTBleServer;
import rogo.iot.module.utils.ByteUtil;

public class BleCentralStandIn {

    private final String mac;
    private IoTBleServer server;

    public BleCentralStandIn(String mac) {
        this.mac = mac;
    }

    /** False when no server advertises the service or it refuses the connection. */
    public boolean connect(UUID advertisedService) {
        IoTBleServer found = IoTBleServer.findAdvertising(advertisedService);
        if (found == null || !found.connect(mac)) return false;
        server = found;
        return true;
    }

    /** Writes 01 00 to the characteristic's Client Characteristic Configuration descriptor. */
    public boolean enableNotifications(UUID characteristic) {
        return server != null && server.writeDescriptor(mac, characteristic, IoTBleServer.CCCD, new byte[]{1, 0});
    }

    public boolean write(UUID characteristic, byte[] value) {
        return server != null && server.write(mac, characteristic, value);
    }

    /** The device's announcement: a 0 byte, then its product id's bytes (hex "AB01" is sent as 00 AB 01). */
    public boolean writeProductId(UUID characteristic, String productIdHex) {
        byte[] id = ByteUtil.hexToBytes(productIdHex);
        byte[] value = new byte[1 + id.length];
        System.arraycopy(id, 0, value, 1, id.length);
        return write(characteristic, value);
    }

    public void disconnect() {
        if (server != null) server.disconnect(mac);
        server = null;
    }
}
