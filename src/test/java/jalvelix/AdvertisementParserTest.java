package jalvelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import rogo.iot.module.utils.ByteUtil;

class AdvertisementParserTest {

    /** UNPROV_ACTIVE_SERVICE 6a1e0010-7c3f-4d1a-9b2e-5f0c8d4a1b27, little-endian. */
    private static final String UNPROV_LE = "271b4a8d0c5f2e9b1a4d3f7c10001e6a";

    @Test
    void serviceUuidsOfEveryWidthAreReadLittleEndianUpToATruncatedStructure() {
        byte[] record = record("0106", "032718", "0578563412", "07" + UNPROV_LE, "ff0a5e01");
        assertEquals(List.of(uuid16(0x1827), UUID.fromString("12345678-0000-1000-8000-00805f9b34fb"), BleUuids.UNPROV_ACTIVE_SERVICE),
                AdvertisementParser.parseServiceUuids(record));
        byte[] truncated = ByteUtil.hexToBytes("03032718" + "1107" + UNPROV_LE.substring(0, 8)); // claims 17 bytes, has 5
        assertEquals(List.of(uuid16(0x1827)), AdvertisementParser.parseServiceUuids(truncated));
        assertArrayEquals(ByteUtil.hexToBytes("0a5e01"), AdvertisementParser.parseManufacturerData(record));
    }

    @Test
    void recordWithoutTheServiceIsNeitherWileNorMesh() {
        byte[] record = record("0106", "09" + hex("RG_AB01"), "ff0a5e" + hex("AB01"));
        assertFalse(AdvertisementParser.parseServiceUuids(record).contains(BleUuids.UNPROV_ACTIVE_SERVICE));
        assertNull(AdvertisementParser.parseMeshProductId("RG_AB01", record));
        assertEquals("AB01", AdvertisementParser.parseMeshProductId("RG_AB01", record("032718")));
    }

    @Test
    void nameWithoutProductIdLeavesItToTheManufacturerData() {
        assertNull(AdvertisementParser.parseProductIdFromName("RGLIGHT"));
        assertNull(AdvertisementParser.parseProductIdFromName("RG_"));
        assertNull(AdvertisementParser.parseProductIdFromName(null));
        assertEquals("AB01", AdvertisementParser.parseProductIdFromName("RG_AB01_7f"));

        byte[] mesh = record("032718", "ff0a5e" + hex("RGM31") + "00ff");
        assertEquals("RGM31", AdvertisementParser.parseMeshProductId("Mesh Light", mesh));
        assertEquals("RGM31", AdvertisementParser.parseProductIdFromRecord(mesh));
        assertNull(AdvertisementParser.parseProductIdFromRecord(record("032718", "ff0a5e")));
        assertNull(AdvertisementParser.parseMeshProductId("Mesh Light", record("032718")));
    }

    /** AD structures from "type + data" hex: each gets its length byte. */
    private static byte[] record(String... structures) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String s : structures) {
            byte[] b = ByteUtil.hexToBytes(s);
            out.write(b.length);
            out.writeBytes(b);
        }
        return out.toByteArray();
    }

    private static String hex(String text) {
        return ByteUtil.bytesToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    private static UUID uuid16(int v) {
        return new UUID((long) v << 32 | 0x1000L, 0x800000805f9b34fbL);
    }
}
