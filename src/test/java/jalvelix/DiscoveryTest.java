/*
 * Checks three ways DiscoverySmartDeviceHandler finds devices: BLE advertising scans, LAN services
 * announced over mDNS, and a passive BLE mode where a connecting device writes its product id.
 * Each product model is saved in DeviceCache through model() first, and advertisers or writes
 * whose model is not saved are not reported. record() gathers reports per mac, so the tests can
 * check both the order of reports and that repeat reports reuse one IoTSmartDevice.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice.TypeConnect;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import standin.BleCentralStandIn;
import standin.BlePeripheralStandIn;

class DiscoveryTest {

    private final Map<String, List<IoTSmartDevice>> reports = new ConcurrentHashMap<>();
    private final List<String> order = new CopyOnWriteArrayList<>();
    private static DiscoverySmartDeviceHandler discovery;

    @BeforeAll
    static void init() throws Exception {
        TestSdk.signedIn();
        new SmartSdk().initV2(new IoTPlatform());
        discovery = SmartSdk.discoverySmartDeviceHandler();
    }

    @AfterAll
    static void stop() {
        TestSdk.stop();
    }

    @Test
    void activeDiscoveryReportsWileAndMeshAdvertisersOfKnownProducts() throws Exception {
        model("RGW20", 20);
        model("RGM31", 31);
        // Advertises the active unprovisioned service with a name whose middle part, "RGW20",
        // matches a saved model.
        BlePeripheralStandIn wile = new BlePeripheralStandIn("C0:20:00:00:00:01", -70)
                .serviceUuids(BleUuids.UNPROV_ACTIVE_SERVICE).name("RG_RGW20_01");
        // This advertiser is matched by the provisioning service and manufacturer data holding
        // "RGM31" as UTF-8 bytes; its name "Mesh Light" carries no model.
        BlePeripheralStandIn mesh = new BlePeripheralStandIn("C0:31:00:00:00:01", -60)
                .serviceUuids(BleUuids.PROV_SERVICE).serviceData(BleUuids.PROV_SERVICE, new byte[18])
                .manufacturerData(0x0a5e, "RGM31".getBytes(StandardCharsets.UTF_8)).name("Mesh Light");
        BlePeripheralStandIn unknown = new BlePeripheralStandIn("C0:99:00:00:00:01", -50)
                .serviceUuids(BleUuids.UNPROV_ACTIVE_SERVICE).name("RG_NOPE_01");
        BlePeripheralStandIn late = new BlePeripheralStandIn("C0:20:00:00:00:02", -50)
                .serviceUuids(BleUuids.UNPROV_ACTIVE_SERVICE).name("RG_RGW20_02");
        try {
            wile.startAdvertising();
            mesh.startAdvertising();
            unknown.startAdvertising();
            discovery.discovery(this::record);
            TestSdk.await(() -> reports.containsKey(wile.getMac()) && reports.containsKey(mesh.getMac()));
            // Raising the signal to -40 must update the entry already reported, since only() later
            // requires every report for that mac to be one entry.
            wile.setRssi(-40);
            TestSdk.await(() -> reports.get(wile.getMac()).get(0).getRssi() == -40);
            discovery.stopDiscovery();

            IoTSmartDevice w = only(wile.getMac()), m = only(mesh.getMac());
            assertEquals(TypeConnect.WILEDIRECTBLE_ACTIVE, w.getTypeConnect());
            assertEquals("RGW20", w.getProductModel().getModelId());
            assertEquals(TypeConnect.MESH, m.getTypeConnect());
            assertEquals("RGM31", m.getProductModel().getModelId());
            assertEquals(-60, m.getRssi());
            assertFalse(reports.containsKey(unknown.getMac()));

            // After stopDiscovery, a new advertiser is not reported, and an rssi change to -90
            // leaves the kept entry at -40; the 300 ms sleep gives any late result time to arrive.
            late.startAdvertising();
            wile.setRssi(-90);
            Thread.sleep(300);
            assertFalse(reports.containsKey(late.getMac()));
            assertEquals(-40, w.getRssi());
        } finally {
            discovery.stopDiscovery();
            for (BlePeripheralStandIn p : List.of(wile, mesh, unknown, late)) p.stopAdvertising();
        }
    }

    @Test
    void lanDevicesFoundBeforeAreReportedFirstThenNewOnes() throws Exception {
        model("RGL72", 20);
        // Service names below end in the mac that reports are keyed by, with the model id before
        // it; for example, "a1b2c3000001" comes from "72_RGL72_a1b2c3000001".
        DeviceCache.getInstance().save(new JsonCodec().fromJson("{\"uuid\":\"dev0a01\",\"eid\":2561}", Device.class));
        String before = "72_RGL72_a1b2c3000001", after = "72_RGL72_a1b2c3000002", configured = "04_0a01_RGL72_a1b2c3000003";
        try {
            // Registered before discovery starts, so this checks that a service already present is
            // reported, and reported ahead of the one registered afterward.
            IoTMDnsDiscoveryHandler.registerService("wiledirectcfg", new IoTMDnsServiceInfo(before, "/127.0.0.1", 5001));
            discovery.discovery(this::record);
            IoTMDnsDiscoveryHandler.registerService("wiledirectcfg", new IoTMDnsServiceInfo(after, "/127.0.0.1", 5002));
            IoTMDnsDiscoveryHandler.registerService("wiledirectcfg", new IoTMDnsServiceInfo(configured, "/127.0.0.1", 5003));

            assertTrue(order.indexOf("a1b2c3000001") >= 0 && order.indexOf("a1b2c3000001") < order.indexOf("a1b2c3000002"));
            IoTSmartDevice d = reports.get("a1b2c3000002").get(0);
            assertEquals(TypeConnect.WILEDIRECTLAN, d.getTypeConnect());
            assertEquals("RGL72", d.getProductModel().getModelId());
            assertEquals("127.0.0.1", d.getIp());
            assertEquals(5002, d.getPort());
            assertEquals(5003, reports.get("a1b2c3000003").get(0).getPort());
        } finally {
            discovery.stopDiscovery();
            for (String name : List.of(before, after, configured)) IoTMDnsDiscoveryHandler.unregisterService("wiledirectcfg", name);
        }
    }

    @Test
    void passiveDiscoveryReportsTheCentralThatWritesAKnownProductId() {
        model("AB01", 20);
        List<IoTSmartDevice> found = new CopyOnWriteArrayList<>();
        // Passive mode waits for a device to connect to the passive service rather than scanning.
        discovery.discoveryBleWileDirectPassive(found::add);
        try {
            BleCentralStandIn device = new BleCentralStandIn("D0:AB:01:00:00:01");
            assertTrue(device.connect(BleUuids.PASSIVE_SERVICE));
            assertTrue(device.enableNotifications(BleUuids.NOTIFY_CHARACTERISTIC));
            // The product id is written in lowercase, "ab01", and still matches the saved "AB01".
            assertTrue(device.writeProductId(BleUuids.WRITE_CHARACTERISTIC, "ab01"));
            device.disconnect();

            assertEquals(1, found.size());
            assertEquals("D0:AB:01:00:00:01", found.get(0).getMac());
            assertEquals(TypeConnect.WILEDIRECTBLE_PASSIVE, found.get(0).getTypeConnect());
            assertEquals("AB01", found.get(0).getProductModel().getModelId());

            BleCentralStandIn other = new BleCentralStandIn("D0:EE:02:00:00:01");
            assertTrue(other.connect(BleUuids.PASSIVE_SERVICE));
            // A write made before notifications are on is not reported, and "EE02" has no saved
            // model, so found stays at one.
            assertTrue(other.writeProductId(BleUuids.WRITE_CHARACTERISTIC, "AB01")); // notifications not enabled yet
            assertTrue(other.enableNotifications(BleUuids.NOTIFY_CHARACTERISTIC));
            assertTrue(other.writeProductId(BleUuids.WRITE_CHARACTERISTIC, "EE02"));
            other.disconnect();
            assertEquals(1, found.size());
        } finally {
            discovery.stopDiscoveryBleWileDirectPassive();
        }
    }

    /**
     * Keeps the arrival order of macs and every report per mac, even when the same object arrives
     * more than once.
     */
    private void record(IoTSmartDevice d) {
        order.add(d.getMac());
        reports.computeIfAbsent(d.getMac(), k -> new CopyOnWriteArrayList<>()).add(d);
    }

    /** Every report of the mac is the same entry. */
    private IoTSmartDevice only(String mac) {
        // distinct() uses equals(), so a count of 1 means all reports for the mac are equal to the
        // first.
        assertEquals(1, reports.get(mac).stream().distinct().count());
        return reports.get(mac).get(0);
    }

    private static void model(String modelId, int protocol) {
        IoTProductModel model = new IoTProductModel();
        model.setModelId(modelId);
        // Only the middle base-info value is set, to the given protocol; the first and last stay
        // 0.
        model.setBaseInfo(new int[]{0, protocol, 0});
        DeviceCache.getInstance().save(model);
    }
}
