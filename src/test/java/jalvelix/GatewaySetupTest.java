/*
 * Drives Zigbee and RF device setup through the SDK's configuration handlers, while a
 * GatewayStandIn answers as gateway GW. start seeds the cloud with a location, the gateway's
 * record and three product models, then connects to that location, and only then starts the
 * gateway on "rogo_" plus the location id. All tests share that one gateway and the two handlers.
 * A test makes a device appear with gateway.join, reads what the callbacks heard from Heard's
 * queue or from futures, and checks the resulting cloud record through device/get.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.PairRfDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.ConfigRfDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import standin.GatewayStandIn;

/** Zigbee and RF setup through the facade, against a gateway stand-in and the cloud stand-in. */
class GatewaySetupTest {
    /**
     * The cloud records and the gateway must agree on these ids.
     */
    static final String LOC = "10ca7e0b", GW = "9a7e0a01";
    /**
     * These are the radio types passed to gateway.join. RF is taken from RfDeviceConfigurator so
     * the test and the SDK use one value.
     */
    static final int ZIGBEE = 3, RF = RfDeviceConfigurator.RF;
    /**
     * The gateway's cloud record: its eid 513 matches the eid given to GatewayStandIn, and
     * locationId ties it to LOC.
     */
    static final String GATEWAY = "{\"uuid\":\"" + GW + "\",\"eid\":513,\"productId\":\"DQASUB01000101\",\"locationId\":\"" + LOC + "\"}";
    /**
     * identify links a device name sent on join to a model id, so "plug" pairs as zb-plug-01 and
     * "remote" as rf-remote-01. "thermo" has no such link and is reported as an unknown device in
     * a later test.
     */
    static final GatewayStandIn gateway = new GatewayStandIn(GW, 513).identify("plug", "zb-plug-01").identify("remote", "rf-remote-01");
    static ConfigZigbeeDeviceHandler zigbee;
    static ConfigRfDeviceHandler rf;

    @BeforeAll
    static void start() throws Exception {
        TestSdk.signedIn();
        TestSdk.request("location/add", "{\"uuid\":\"" + LOC + "\"}");
        TestSdk.request("device/add", GATEWAY);
        for (String model : new String[]{"zb-plug-01", "rf-remote-01", "zb-dongle-01"}) {
            // Each model's name is characters 3 to 6 of its id, so "zb-plug-01" gives "plug" and
            // "rf-remote-01" gives "remo". The attrs [1,2] are what the RF quick pairing later
            // reads back as the element's attributes.
            TestSdk.request("product/add", "{\"modelId\":\"" + model + "\",\"name\":\"" + model.substring(3, 7)
                    + "\",\"baseInfo\":[2,3,7],\"categoryInfo\":[5,1,0],\"extraInfo\":{\"attrs\":[1,2],\"eventAttrs\":[]}}");
        }
        TestSdk.connect(LOC);
        zigbee = SmartSdk.configZigbeeDeviceHandler();
        rf = SmartSdk.configRfDeviceHandler();
        // The gateway starts only after the SDK has connected to LOC and both handlers are held.
        gateway.start("rogo_" + LOC);
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.stop();
        TestSdk.stop();
    }

    @Test
    void gatewaysAnswerChecks() throws Exception {
        // Every callback completes a future. The four checks therefore run at once, and each get
        // below waits up to two seconds.
        CompletableFuture<Boolean> zigbeeCan = new CompletableFuture<>(), rfCan = new CompletableFuture<>();
        CompletableFuture<List<String>> zigbeeList = new CompletableFuture<>(), rfList = new CompletableFuture<>();
        zigbee.checkZigbeeGatewayAvailable(zigbeeCan::complete);
        rf.checkRfGatewayAvailable(rfCan::complete);
        zigbee.checkGatewayAvailable(1, devices -> zigbeeList.complete(uuids(devices)));
        rf.checkGatewayAvailable(1, devices -> rfList.complete(uuids(devices)));
        assertTrue(zigbeeCan.get(2, TimeUnit.SECONDS));
        assertTrue(rfCan.get(2, TimeUnit.SECONDS));
        assertEquals(List.of(GW), zigbeeList.get(2, TimeUnit.SECONDS)); // at the timeout
        assertEquals(List.of(GW), rfList.get(2, TimeUnit.SECONDS));

        // The supported product types come back in this fixed order. A uuid the SDK doesn't know
        // gives an empty collection, not an error.
        assertEquals(List.of(21, 31, 33, 3, 4, 19, 6), new ArrayList<>(zigbee.getListIotProductSupport(GW)));
        assertTrue(zigbee.getListIotProductSupport("no-such-device").isEmpty());
    }

    @Test
    void zigbeeDevicePairsAndIsAddedToTheCloud() throws Exception {
        Heard heard = new Heard();
        // The second argument is the pairing timeout in seconds, as the one-second pairings in a
        // later test show. At 5, the test closes the pairing itself with stopPairZigbeeDevice.
        zigbee.startPairZigbeeDevice(GW, 5, 0, heard);
        // Status 1 means the gateway opened a pairing. Later tests get status 2 when a pairing
        // already open on the gateway is replaced.
        assertEquals("status 1", heard.next());
        // join tells whether the gateway took the device into an open pairing. A later test gets
        // false for a Zigbee join while only RF pairing is open.
        assertTrue(gateway.join(ZIGBEE, "00124b0001", "plug", "acme"));
        // The nwk address is whatever the gateway assigned, so only its digits are matched.
        assertTrue(heard.next().matches("paired 00124b0001 zb-plug-01 \\d+"));
        assertTrue(gateway.join(ZIGBEE, "00124b0002", "thermo", "acme")); // the pairing has reported its one device
        zigbee.stopPairZigbeeDevice(GW);
        CompletableFuture<Boolean> canPair = new CompletableFuture<>();
        zigbee.checkZigbeeGatewayAvailable(canPair::complete);
        assertTrue(canPair.get(2, TimeUnit.SECONDS)); // the pairing closed

        // Heard keeps the last paired device object, and the sync call needs it.
        IoTPairedZigbeeDevice paired = (IoTPairedZigbeeDevice) heard.device;
        IoTDevice added = TestSdk.result(cb -> zigbee.syncDeviceToCloud(GW, paired, "Desk plug", "g-1", 0, cb));
        JSONObject record = new JSONObject(TestSdk.request("device/get/" + added.getUuid(), null));
        // The record must name the gateway as root and carry the model, the MAC, the label, the
        // nwk address as shortAddr and the single element id 1.
        assertEquals(List.of(GW, "zb-plug-01", "00124b0001", "Desk plug", paired.getNwkAddr(), "[1]"),
                List.of(record.get("rootUuid"), record.get("productId"), record.get("mac"), record.get("label"),
                        record.get("shortAddr"), record.get("elementIds").toString()));
        assertNull(heard.events.poll());
        // A paired device whose model id has no product record makes the sync fail with code -1
        // and "not found model".
        IoTPairedZigbeeDevice ofNoKnownModel = new IoTPairedZigbeeDevice("00124b0009",
                new JsonCodec().fromJson("{\"modelId\":\"zb-none-01\"}", IoTProductModel.class), 9);
        assertEquals("-1 not found model", TestSdk.<IoTDevice>failure(cb -> zigbee.syncDeviceToCloud(GW, ofNoKnownModel, "Desk plug", "g-1", 0, cb)));
    }

    @Test
    void zigbeeQuickPairsAddEachDeviceWithItsLabelAndGroup() throws Exception {
        for (String n : new String[]{"1", "2"}) {
            CompletableFuture<IoTDevice> added = new CompletableFuture<>();
            BlockingQueue<Integer> progress = new LinkedBlockingQueue<>();
            // Each round opens a quick pairing with a five-second timeout, waits for progress 1,
            // and then joins a plug. Both the cloud record and the SDK's cached Device must carry
            // that round's label and group.
            zigbee.quickPairZigbeeAndSyncDeviceToCloud(GW, 0, 5, "Plug " + n, "g-" + n, 0, quick(added, progress));
            assertEquals(1, progress.poll(3, TimeUnit.SECONDS)); // 1: no pairing was open (the last one closed)
            assertTrue(gateway.join(ZIGBEE, "00124b00a" + n, "plug", "acme"));
            String uuid = added.get(2, TimeUnit.SECONDS).getUuid();
            JSONObject record = new JSONObject(TestSdk.request("device/get/" + uuid, null));
            Device kept = (Device) SmartSdk.deviceHandler().get(uuid);
            assertEquals(List.of("00124b00a" + n, "Plug " + n, "g-" + n, "Plug " + n, "g-" + n), List.of(record.get("mac"),
                    record.get("label"), record.get("groupId"), kept.getLabel(), kept.getGroupId()));
        }
        CompletableFuture<IoTDevice> none = new CompletableFuture<>();
        // With a one-second timeout and no join, the quick pairing fails with -1 "no device
        // paired". The future wraps that exception, so the message is read from getCause.
        zigbee.quickPairZigbeeAndSyncDeviceToCloud(GW, 0, 1, "Lamp", "g-1", 0, quick(none, new LinkedBlockingQueue<>()));
        assertEquals("-1 no device paired", assertThrows(Exception.class, () -> none.get(2, TimeUnit.SECONDS)).getCause().getMessage());
    }

    @Test
    void usbDongleIsAddedUnderItsHost() throws Exception {
        // The host is saved only in the local DeviceCache, with no cloud record, before the dongle
        // is added under it.
        DeviceCache.getInstance().save(new JsonCodec().fromJson("{\"uuid\":\"h0570001\",\"productId\":\"panel\",\"locationId\":\"" + LOC + "\"}", Device.class));
        IoTAccessoryUsbDevice dongle = new IoTAccessoryUsbDevice("00124b00d0", "zb-dongle-01", null, List.of());
        IoTDevice added = TestSdk.result(cb -> zigbee.addUsbDongleZigbeeDevice("h0570001", dongle, cb));
        JSONObject record = new JSONObject(TestSdk.request("device/get/" + added.getUuid(), null));
        assertEquals(List.of("h0570001", "zb-dongle-01", "00124b00d0"), List.of(record.get("rootUuid"), record.get("productId"), record.get("mac")));
    }

    @Test
    void zigbeeDeviceOfAModelTheGatewayDoesNotKnowIsReported() throws Exception {
        Heard heard = new Heard();
        zigbee.startPairZigbeeDevice(GW, 5, 0, heard);
        assertEquals("status 1", heard.next());
        // No identify link exists for "thermo", so the callback gets onPairedUnknownDevice with
        // the IEEE address, the name and the maker as sent.
        assertTrue(gateway.join(ZIGBEE, "00124b00ff", "thermo", "acme"));
        assertEquals("unknown 00124b00ff thermo acme", heard.next());
        zigbee.stopPairZigbeeDevice(GW);
    }

    @Test
    void rfDevicePairsIsAddedAndUnpaired() throws Exception {
        Heard heard = new Heard();
        rf.startPairingRf(GW, 2, 5, heard);
        assertEquals("status 1", heard.next());
        assertFalse(gateway.join(ZIGBEE, "00124b0004", "plug", "acme")); // RF pairing only
        assertTrue(gateway.join(RF, "a1b2c3", "remote", "acme"));
        assertTrue(heard.next().matches("paired a1b2c3 rf-remote-01 \\d+"));
        rf.stopPairingRf(GW);

        IoTPairedRfDevice paired = (IoTPairedRfDevice) heard.device;
        // The rf id is passed as text. The sync turns it into a number, and "x" fails below with
        // code 2.
        String rfId = String.valueOf(paired.getRfId());
        IoTDevice added = TestSdk.result(cb -> rf.syncDeviceToCloud(GW, "a1b2c3", rfId, paired, cb));
        JSONObject record = new JSONObject(TestSdk.request("device/get/" + added.getUuid(), null));
        assertEquals(List.of(GW, "rf-remote-01", "a1b2c3", paired.getRfId()),
                List.of(record.get("rootUuid"), record.get("productId"), record.get("mac"), record.get("shortAddr")));
        assertEquals("2 unknown model or gateway, or rf id not a number", TestSdk.<IoTDevice>failure(cb -> rf.syncDeviceToCloud(GW, "a1b2c3", "x", paired, cb)));

        // A successful unpair answers with the gateway device itself. An unknown gateway uuid
        // fails with code 10.
        assertEquals(GW, TestSdk.<IoTDevice>result(cb -> rf.unpairRfDevice(GW, paired.getRfId(), cb)).getUuid());
        assertEquals("1 RepliedStatusFailure", TestSdk.<IoTDevice>failure(cb -> rf.unpairRfDevice(GW, paired.getRfId(), cb))); // gone already
        assertEquals("10 gateway not found", TestSdk.<IoTDevice>failure(cb -> rf.unpairRfDevice("no-such-gateway", 1, cb)));
    }

    @Test
    void rfQuickPairGivesTheNewElement() throws Exception {
        CompletableFuture<IoTElementInfo> element = new CompletableFuture<>();
        rf.quickPairRfDevice(GW, 2, 5, TestSdk.request(element));
        // join keeps returning false until the quick pairing is open on the gateway, so it is
        // retried up to 100 times, 20 ms apart, which is about two seconds.
        for (int i = 0; !gateway.join(RF, "0badf00d", "remote", "acme") && i < 100; i++) {
            Thread.sleep(20); // until the gateway pairs
        }
        IoTElementInfo info = element.get(2, TimeUnit.SECONDS);
        // The attributes {1, 2} come from the extraInfo seeded for every model in start.
        assertEquals(5, info.getDevType());
        assertArrayEquals(new int[]{1, 2}, info.getAttrs());
        CompletableFuture<Boolean> canPair = new CompletableFuture<>();
        rf.checkRfGatewayAvailable(canPair::complete);
        assertTrue(canPair.get(2, TimeUnit.SECONDS)); // the quick pairing closed
    }

    @Test
    void pairingsEndAtTheirTimeoutOrAtOnceForAnUnknownGateway() throws Exception {
        Heard zigbeeHeard = new Heard(), rfHeard = new Heard(), unknown = new Heard();
        CompletableFuture<IoTElementInfo> quick = new CompletableFuture<>();
        // For a gateway uuid the SDK doesn't know, each pairing ends at once with
        // onNotDevicePaired, and no status comes first.
        zigbee.startPairZigbeeDevice("no-such-gateway", 1, 0, unknown);
        rf.startPairingRf("no-such-gateway", 2, 1, unknown);
        assertEquals(List.of("none", "none"), List.of(unknown.next(), unknown.next()));
        // Three setups start on GW, all with a one-second timeout. The RF start replaces the
        // Zigbee pairing, each pairing callback still gets "none" at its timeout, and the quick
        // pairing fails with 20 Timeout.
        zigbee.startPairZigbeeDevice(GW, 1, 0, zigbeeHeard);
        rf.startPairingRf(GW, 2, 1, rfHeard);
        rf.quickPairRfDevice(GW, 2, 1, TestSdk.request(quick));
        assertEquals(List.of("status 1", "none"), List.of(zigbeeHeard.next(), zigbeeHeard.next()));
        assertEquals(List.of("status 2", "none"), List.of(rfHeard.next(), rfHeard.next())); // it replaced the zigbee pairing
        assertEquals("20 Timeout", assertThrows(Exception.class, () -> quick.get(2, TimeUnit.SECONDS)).getCause().getMessage());

        Heard replaced = new Heard(), newer = new Heard();
        // A second Zigbee start on the same gateway replaces the first. When the first one's timer
        // runs out later, it must neither close the newer pairing nor call the replaced callback,
        // so a join after 1.3 s still reaches the newer one.
        zigbee.startPairZigbeeDevice(GW, 1, 0, replaced);
        assertEquals("status 1", replaced.next());
        zigbee.startPairZigbeeDevice(GW, 4, 0, newer);
        assertEquals("status 2", newer.next());
        Thread.sleep(1300); // past the replaced pairing's timeout, which ends nothing
        assertTrue(gateway.join(ZIGBEE, "00124b00b1", "plug", "acme"));
        assertTrue(newer.next().startsWith("paired 00124b00b1 "));
        assertNull(replaced.events.poll());
        zigbee.stopPairZigbeeDevice(GW);
    }

    @Test
    void cancelledSetupsHearNothingMore() throws Exception {
        Heard zigbeeHeard = new Heard(), rfHeard = new Heard();
        List<Object> checks = new CopyOnWriteArrayList<>();
        zigbee.startPairZigbeeDevice(GW, 5, 0, zigbeeHeard);
        assertEquals("status 1", zigbeeHeard.next());
        // cancelSetupDevice only drops the callback on the SDK side. The gateway keeps pairing, so
        // the join below succeeds and the next RF start reports status 2.
        zigbee.cancelSetupDevice();
        assertTrue(gateway.join(ZIGBEE, "00124b0005", "plug", "acme")); // the gateway pairs on; nobody waits
        rf.startPairingRf(GW, 2, 5, rfHeard);
        assertEquals("status 2", rfHeard.next());
        // Cancelling after a check or pairing has started must silence every later callback. The
        // checks list stays empty past the check timeout, and neither Heard gets an event.
        rf.checkGatewayAvailable(1, checks::add);
        rf.cancelSetupDevice();
        zigbee.checkGatewayAvailable(1, checks::add);
        zigbee.cancelCheckZigbeeGatewayAvailable();
        assertTrue(gateway.join(RF, "d4e5f6", "remote", "acme"));
        Thread.sleep(1300); // past the check's timeout
        assertEquals(List.of(), checks);
        assertNull(zigbeeHeard.events.poll());
        assertNull(rfHeard.events.poll());
        // This closes the RF pairing on the gateway, which cancelSetupDevice left open.
        rf.stopPairingRf(GW);
    }

    /** What a pairing callback hears, as text. */
    static class Heard implements PairZigbeeDeviceCallback, PairRfDeviceCallback {
        /**
         * Events queue in arrival order. device is volatile because callbacks write it and the
         * test reads it after next returns.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        volatile Object device;

        public void onPairingStatus(int status) { events.add("status " + status); }
        public void onNotDevicePaired() { events.add("none"); }
        public void onPairedUnknownDevice(String ieee, String name, String maker) { events.add("unknown " + ieee + " " + name + " " + maker); }
        public void onPairedDevice(IoTPairedZigbeeDevice d) {
            device = d;
            events.add("paired " + d.getMac() + " " + d.getIoTProductModel().getModelId() + " " + d.getNwkAddr());
        }
        public void onPairedDevice(IoTPairedRfDevice d) {
            device = d;
            events.add("paired " + d.getRfDeviceId() + " " + d.getIoTProductModel().getModelId() + " " + d.getRfId());
        }
        /**
         * Waits up to three seconds and gives null if nothing came, so a missing event fails the
         * assertion instead of blocking.
         */
        String next() throws InterruptedException { return events.poll(3, TimeUnit.SECONDS); }
    }

    /**
     * Progress values go into the queue. A failure becomes an Exception whose message is the code,
     * a space and the text, which the tests compare as one string.
     */
    static QuickSetupDeviceCallback quick(CompletableFuture<IoTDevice> result, BlockingQueue<Integer> progress) {
        return new QuickSetupDeviceCallback() {
            public void onSetupProgress(int p, String message) { progress.add(p); }
            public void onSuccess(IoTDevice d) { result.complete(d); }
            public void onFailure(int code, String message) { result.completeExceptionally(new Exception(code + " " + message)); }
        };
    }

    /**
     * Keeps the collection's iteration order, which is what the single-element list comparisons
     * rely on.
     */
    static List<String> uuids(java.util.Collection<IoTDevice> devices) {
        List<String> uuids = new ArrayList<>();
        devices.forEach(d -> uuids.add(d.getUuid()));
        return uuids;
    }
}
