package jalvelix;

import java.util.UUID;

/**
 * BLE services, characteristics and descriptors of the wile protocol. The vendor ones share one
 * 128-bit base; the provisioning service and the descriptors are the Bluetooth SIG ones.
 */
public final class BleUuids {
    /** Mesh Provisioning Service (0x1827). */
    public static final UUID PROV_SERVICE = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    /** Advertised by an unprovisioned wile device waiting for an active (app-side) connection. */
    public static final UUID UNPROV_ACTIVE_SERVICE = UUID.fromString("6a1e0010-7c3f-4d1a-9b2e-5f0c8d4a1b27");
    /** Advertised by the app when it waits for a device to connect to it (passive mode). */
    public static final UUID PASSIVE_SERVICE = UUID.fromString("6a1e0011-7c3f-4d1a-9b2e-5f0c8d4a1b27");
    /** The GATT service of a wile device. */
    public static final UUID SERVICE = UUID.fromString("6a1e0001-7c3f-4d1a-9b2e-5f0c8d4a1b27");
    /**
     * The vendor UUIDs differ only in the last byte of their first group (0x01, 0x02, 0x03, 0x10,
     * 0x11). Everything after that is the shared base.
     */
    public static final UUID WRITE_CHARACTERISTIC = UUID.fromString("6a1e0002-7c3f-4d1a-9b2e-5f0c8d4a1b27");
    public static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("6a1e0003-7c3f-4d1a-9b2e-5f0c8d4a1b27");
    /** Client Characteristic Configuration (0x2902), on the device's notify characteristic. */
    public static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Client Characteristic Configuration (0x2902), on the app's passive-mode server. */
    public static final UUID CONFIG_DESCRIPTOR = NOTIFY_DESCRIPTOR;
}
