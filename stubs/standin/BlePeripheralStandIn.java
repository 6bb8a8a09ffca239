// Stand-in for a BLE device nearby (an unprovisioned wile or mesh device): advertises a real scan record of AD structures on the platform stand-in's in-process BLE medium.
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import rogo.iot.module.platform.ble.IoTBleScanner;

public class BlePeripheralStandIn implements IoTBleScanner.Advertiser {

    private static final long BASE_LSB = 0x800000805f9b34fbL;
    private final String mac;
    private final ByteArrayOutputStream record = new ByteArrayOutputStream();
    private volatile int rssi;

    /** The record starts with the flags: LE general discoverable, no BR/EDR. */
    public BlePeripheralStandIn(String mac, int rssi) {
        this.mac = mac;
        this.rssi = rssi;
        add(0x01, new byte[]{0x06});
    }

    /** One AD structure: its length (type + data), its type, its data. */
    public synchronized BlePeripheralStandIn add(int type, byte[] data) {
        record.write(1 + data.length);
        record.write(type);
        record.writeBytes(data);
        return this;
    }

    /** Complete lists of service UUIDs, little-endian: 16-bit ones (0x03) for the Bluetooth base, 128-bit (0x07) else. */
    public BlePeripheralStandIn serviceUuids(UUID... uuids) {
        ByteBuffer short16 = ByteBuffer.allocate(2 * uuids.length).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer long128 = ByteBuffer.allocate(16 * uuids.length).order(ByteOrder.LITTLE_ENDIAN);
        for (UUID u : uuids) {
            if (isShort(u)) {
                short16.putShort((short) (u.getMostSignificantBits() >>> 32));
            } else {
                long128.putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
            }
        }
        if (short16.position() > 0) add(0x03, Arrays.copyOf(short16.array(), short16.position()));
        return long128.position() > 0 ? add(0x07, Arrays.copyOf(long128.array(), long128.position())) : this;
    }

    /** Service data (0x16) of a 16-bit service UUID. */
    public BlePeripheralStandIn serviceData(UUID service, byte[] data) {
        int u = (int) (service.getMostSignificantBits() >>> 32);
        byte[] d = new byte[2 + data.length];
        d[0] = (byte) u;
        d[1] = (byte) (u >> 8);
        System.arraycopy(data, 0, d, 2, data.length);
        return add(0x16, d);
    }

    /** Manufacturer data (0xFF): the company id little-endian, then the data. */
    public BlePeripheralStandIn manufacturerData(int companyId, byte[] data) {
        byte[] d = new byte[2 + data.length];
        d[0] = (byte) companyId;
        d[1] = (byte) (companyId >> 8);
        System.arraycopy(data, 0, d, 2, data.length);
        return add(0xff, d);
    }

    /** Complete local name (0x09). */
    public BlePeripheralStandIn name(String name) {
        return add(0x09, name.getBytes(StandardCharsets.UTF_8));
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void startAdvertising() {
        IoTBleScanner.advertise(this);
    }

    public void stopAdvertising() {
        IoTBleScanner.withdraw(this);
    }

    @Override
    public String getMac() {
        return mac;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public synchronized byte[] getScanRecord() {
        return record.toByteArray();
    }

    private static boolean isShort(UUID u) {
        return u.getLeastSignificantBits() == BASE_LSB && (u.getMostSignificantBits() & 0xffff0000ffffffffL) == 0x1000L;
    }
}
