package jalvelix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Reads BLE advertising data: AD structures of one length byte (covering type and data), one type
 * byte and the data, up to a zero length or the end of the record.
 */
public final class AdvertisementParser {
    private static final long BASE_LSB = 0x800000805f9b34fbL;

    /** Service UUIDs of types 0x02-0x07 (16, 32 and 128 bit, little-endian); never null. */
    public static List<UUID> parseServiceUuids(byte[] record) {
        List<UUID> uuids = new ArrayList<>();
        for (int type = 0x02; type <= 0x07; type++) {
            // Types 0x02/0x03 hold 16-bit ids, 0x04/0x05 hold 32-bit ids, and 0x06/0x07 hold
            // 128-bit ids.
            int size = type <= 0x03 ? 2 : type <= 0x05 ? 4 : 16;
            for (byte[] d : fields(record, type)) {
                ByteBuffer buf = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
                // Trailing bytes too few for a whole UUID are skipped.
                while (buf.remaining() >= size) {
                    if (size == 16) {
                        // Little-endian, so the first 8 bytes are the least significant half.
                        long lsb = buf.getLong();
                        uuids.add(new UUID(buf.getLong(), lsb));
                    } else {
                        // The mask keeps the value unsigned: a short 0xFEAA, read as -342, becomes
                        // 0xFEAA.
                        long v = size == 2 ? buf.getShort() & 0xffffL : buf.getInt() & 0xffffffffL;
                        // E.g. 0x180A gives the most significant half 0x0000180A00001000, i.e.
                        // 0000180a-0000-1000-8000-00805f9b34fb.
                        uuids.add(new UUID((v << 32) | 0x1000L, BASE_LSB));
                    }
                }
            }
        }
        return uuids;
    }

    /** Data of the first manufacturer structure (0xFF), company id included; null if none. */
    public static byte[] parseManufacturerData(byte[] record) {
        List<byte[]> f = fields(record, 0xFF);
        return f.isEmpty() ? null : f.get(0);
    }

    /** A name "<tag>_<productId>[_...]" gives its second '_' field (like the LAN "72_<model>_<mac>"). */
    public static String parseProductIdFromName(String name) {
        String[] parts = name == null ? new String[0] : name.split("_");
        // "72_lamp-01_a4c1" gives "lamp-01"; "72" or "72__x" gives null.
        return parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;
    }

    /** Manufacturer data after its 2-byte company id, read as UTF-8 text up to a zero byte. */
    public static String parseProductIdFromRecord(byte[] record) {
        byte[] m = parseManufacturerData(record);
        if (m == null || m.length <= 2) {
            return null;
        }
        int end = 2;
        while (end < m.length && m[end] != 0) end++;
        // A zero byte right after the company id gives null, not "".
        return end > 2 ? new String(m, 2, end - 2, StandardCharsets.UTF_8) : null;
    }

    /** Only a record listing PROV_SERVICE is a mesh device: its id from the name, else the record. */
    public static String parseMeshProductId(String name, byte[] record) {
        // The record is checked first, so a name alone never makes a device mesh.
        if (!parseServiceUuids(record).contains(BleUuids.PROV_SERVICE)) {
            return null;
        }
        String id = parseProductIdFromName(name);
        return id != null ? id : parseProductIdFromRecord(record);
    }

    private static List<byte[]> fields(byte[] record, int type) {
        List<byte[]> out = new ArrayList<>();
        int i = 0;
        while (record != null && i < record.length) {
            int len = record[i] & 0xff;
            // A length running past the record's end stops the scan, and later structures are not
            // read.
            if (len == 0 || i + 1 + len > record.length) {
                break;
            }
            if ((record[i + 1] & 0xff) == type) {
                out.add(Arrays.copyOfRange(record, i + 2, i + 1 + len));
            }
            i += 1 + len;
        }
        return out;
    }
}
