package jalvelix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupWileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDirectDeviceHandler;
import rogo.iot.module.utils.ByteUtil;
import standin.GatewayStandIn;
import standin.WilePeripheralStandIn;

/** Wile-direct setup through the facade, against WilePeripheralStandIn and the cloud stand-in. */
class WileDirectSetupTest {
    static final String location = "loc-wd";
    static final JsonCodec json = new JsonCodec();
    /**
     * Parsed once in start and shared by every IoTSmartDevice built by device. Its modelId RGW-P1
     * is the model each peripheral is started with.
     */
    static IoTProductModel model;
    /**
     * An instance field; JUnit makes a new instance for each test, so the list holds only the
     * current test's peripherals for offAir to stop.
     */
    final List<WilePeripheralStandIn> peripherals = new ArrayList<>();
    ConfigWileDirectDeviceHandler wd;

    @BeforeAll
    static void start() throws Exception {
        TestSdk.signedIn();
        TestSdk.request("location/add", "{\"uuid\":\"" + location + "\"}");
        TestSdk.connect(location);
        model = json.fromJson("{\"modelId\":\"RGW-P1\",\"name\":\"Wile plug\",\"baseInfo\":[3,7,1],\"categoryInfo\":[4,2,0],"
                + "\"extraInfo\":{\"attrs\":[1,2],\"eventAttrs\":[1]}}", IoTProductModel.class);
        DeviceCache.getInstance().save(model);
        // The location with its mesh key info. locationWithoutMeshKeysFailsTheSetupOnce swaps it
        // for one without keys and puts it back afterwards.
        DeviceCache.getInstance().save(json.fromJson("{\"uuid\":\"" + location + "\",\"meshData\":{\"keyInfo\":"
                + "{\"uuid\":\"mesh-1\",\"networkKeys\":\"0011\",\"appKeys\":\"2233\"}}}", Location.class));
    }

    @AfterAll
    static void stopAll() {
        TestSdk.stop();
    }

    @BeforeEach
    void handler() {
        wd = SmartSdk.configWileDirectDeviceHandler();
    }

    @AfterEach
    void offAir() {
        // Cancelled before the peripherals stop, which ends any link or wait a test left open.
        wd.cancel();
        peripherals.forEach(WilePeripheralStandIn::stop);
    }

    WilePeripheralStandIn wile(int factoryState) {
        // A random mac and a 24-hex-digit device id from 12 random bytes give each call its own
        // peripheral. It offers two networks: home with auth mode 3 and cafe with 0.
        WilePeripheralStandIn p = new WilePeripheralStandIn(TestSdk.mac(), ByteUtil.bytesToHex(ByteUtil.randomBytes(12)), "RGW-P1", factoryState)
                .network("home", 3).network("cafe", 0);
        peripherals.add(p);
        p.start();
        return p;
    }

    /** Connects and identifies; returns the recorder, identified. */
    Setup identified(WilePeripheralStandIn p) throws Exception {
        Setup s = new Setup();
        wd.connectAndIdentifyDevice(device(p.getMac()), s);
        // Waits up to 2 s for onDeviceIdentifiedAndReadySetup and checks that it reports the
        // peripheral's own id.
        assertEquals(p.getDeviceId(), s.id.get(2, TimeUnit.SECONDS));
        return s;
    }

    @Test
    void connectAndIdentifyReportsIdAndConnectivity() throws Exception {
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.RESET);
        Setup s = identified(p);
        // Identification alone reports only progress 10.
        assertEquals(List.of(10), s.progress);
        assertEquals(1, s.connectivity.size()); // IoTNetworkConnectivity has no getters: read as JSON
        // A reset peripheral that has joined no wifi reports one interface, number 0 of type 2,
        // with status 4.
        assertTrue(json.toJson(s.connectivity).matches(".*\"infNo\":0,\"infType\":2,\"status\":4.*"));
        // The link stays open after identification for the steps that follow.
        assertTrue(p.isConnected());
    }

    @Test
    void networkConnectivityFollowsTheWifiJoined() throws Exception {
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.RESET);
        identified(p);
        CompletableFuture<Collection<IoTNetworkConnectivity>> before = new CompletableFuture<>();
        wd.getNetworkConnectivityInfo(TestSdk.request(before));
        assertTrue(json.toJson(before.get(1, TimeUnit.SECONDS)).contains("\"status\":4"));
        // Joining home between the two reads is what moves the reported status from 4 to 1.
        wifi("home", "secret-pw", true).get(1, TimeUnit.SECONDS);
        CompletableFuture<Collection<IoTNetworkConnectivity>> after = new CompletableFuture<>();
        wd.getNetworkConnectivityInfo(TestSdk.request(after));
        assertTrue(json.toJson(after.get(1, TimeUnit.SECONDS)).contains("\"status\":1"));
    }

    @Test
    void scanWifiInBothFormsGivesThePeripheralsNetworks() throws Exception {
        identified(wile(WilePeripheralStandIn.RESET));
        CompletableFuture<Collection<IoTWifiInfo>> first = new CompletableFuture<>(), second = new CompletableFuture<>();
        wd.scanWifi(1, TestSdk.request(first));
        // Each network is compared as ssid:authMode, matching the two that wile sets up.
        assertEquals(Set.of("home:3", "cafe:0"), first.get(2, TimeUnit.SECONDS).stream()
                .map(w -> w.getSsid() + ":" + w.getAuthMode()).collect(Collectors.toSet()));
        wd.scanWifi(0, 1, TestSdk.request(second));
        // The three-argument form must also give both networks.
        assertEquals(2, second.get(2, TimeUnit.SECONDS).size());
    }

    @Test
    void connectWifiWaitingOrNot() throws Exception {
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.RESET);
        identified(p);
        // When waiting, the callback fires only after the peripheral has joined, so its wifi value
        // already reads home.
        assertEquals(0, wifi("home", "secret-pw", true).get(1, TimeUnit.SECONDS));
        assertEquals("home", p.get("wifi"));
        // When not waiting, the future is complete by the time requestConnectWifiNetwork returns.
        // The peripheral switches later, so the test polls for cafe.
        CompletableFuture<Integer> notWaiting = wifi("cafe", "", false);
        assertTrue(notWaiting.isDone()); // answered before the device did
        TestSdk.await(() -> "cafe".equals(p.get("wifi")));
    }

    @Test
    void setupWithCloudConfigRegistersAndWaitsForTheCloudAck() throws Exception {
        // With RESET_CLOUD_CONFIG, progress runs only 10, 50, 60, against the eight values of the
        // full setup below.
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.RESET_CLOUD_CONFIG);
        Setup s = identified(p);
        // Wifi is joined first; cancelDropsTheAckWaitAndClosesTheLink shows that without it the
        // device cannot claim the config.
        wifi("home", "secret-pw", true).get(1, TimeUnit.SECONDS);
        CompletableFuture<IoTDevice> done = new CompletableFuture<>();
        wd.setupAndSyncDeviceToCloud("Hall plug", "group-1", 0, TestSdk.request(done));
        // The result is the SDK's Device behind IoTDevice; the cast lets the test read label,
        // group and location.
        Device d = (Device) done.get(3, TimeUnit.SECONDS);
        assertEquals(p.getDeviceId(), d.getUuid());
        assertEquals("Hall plug", d.getLabel());
        assertEquals("group-1", d.getGroupId());
        assertEquals(location, d.getLocationId());
        assertEquals(List.of(10, 50, 60), s.progress);
        // After success the peripheral is configured and the BLE link is closed.
        assertEquals(WilePeripheralStandIn.CONFIGURED, p.getFactoryState());
        assertFalse(p.isConnected());
        assertTrue(TestSdk.request("device/get/" + d.getUuid(), null).contains("Hall plug"));
    }

    @Test
    void fullSetupConfiguresTheDeviceThenAddsAndJoinsIt() throws Exception {
        // These AppPrefs values are replaced by test values and restored in finally. The device is
        // expected to receive only the body between each pair of certificate markers: cert from
        // the first value and ZZ from the last.
        String[] keys = {AppPrefs.APP_KEY, AppPrefs.APP_ID, AppPrefs.APP_SECRET_KEY, AppPrefs.REGION};
        String[] old = new String[keys.length];
        String cert = "MII" + "A".repeat(400);
        String[] mine = {"-----BEGIN CERTIFICATE-----\n" + cert + "\n-----END CERTIFICATE-----", "mqtt.example", "client-9", "-----BEGIN CERTIFICATE-----ZZ-----END CERTIFICATE-----"};
        for (int i = 0; i < keys.length; i++) {
            old[i] = AppPrefs.getInstance().getString(keys[i], null);
            AppPrefs.getInstance().setString(keys[i], mine[i]);
        }
        GatewayStandIn gateway = new GatewayStandIn("9a7e0b02", 1792); // allocates the network address
        gateway.start("rogo_" + location);
        DeviceCache.getInstance().save(json.fromJson("{\"uuid\":\"9a7e0b02\",\"eid\":1792,\"locationId\":\"" + location + "\"}", Device.class));
        try {
            WilePeripheralStandIn p = wile(WilePeripheralStandIn.RESET);
            Setup s = identified(p);
            CompletableFuture<IoTDevice> done = new CompletableFuture<>();
            wd.setupAndSyncDeviceToCloud("Desk plug", null, 0, TestSdk.request(done));
            Device d = (Device) done.get(3, TimeUnit.SECONDS);
            // The full setup reports all eight values, 10 from identification and then 30 through
            // 90.
            assertEquals(List.of(10, 30, 40, 50, 60, 70, 80, 90), s.progress);
            assertArrayEquals(new int[]{1}, d.getElementIds()); // the gateway's first address
            assertEquals("Desk plug", d.getLabel());
            assertEquals(p.getMac(), d.getMac());
            // The uuid the device got during setup is written to the peripheral, along with the
            // certificates and the mesh uuid checked next.
            assertEquals(d.getUuid(), p.get("uuid"));
            assertEquals(cert, p.get("httpCert"));
            assertEquals("ZZ", p.get("mqttCert"));
            assertEquals("mesh-1", p.get("meshUuid"));
            assertEquals(WilePeripheralStandIn.CONFIGURED, p.getFactoryState());
            assertTrue(TestSdk.request("device/get/" + d.getUuid(), null).contains("Desk plug"));
        } finally {
            // Runs even if setup fails: the gateway stops, its cache entry is removed, and each
            // AppPrefs key gets its old value back, null included.
            gateway.stop();
            DeviceCache.getInstance().remove(Device.class, "9a7e0b02");
            for (int i = 0; i < keys.length; i++) AppPrefs.getInstance().setString(keys[i], old[i]);
        }
    }

    @Test
    void quickConnectRunsTheWholeSetup() throws Exception {
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.RESET_CLOUD_CONFIG);
        CompletableFuture<IoTDevice> done = new CompletableFuture<>();
        List<Integer> progress = new CopyOnWriteArrayList<>();
        // One call connects, identifies, joins cafe with an empty password and runs setup; there
        // is no separate identify callback.
        wd.quickConnectAndSetupAndSyncDeviceToCloud(device(p.getMac()), "cafe", "", "Attic plug", null, 0, new QuickSetupDeviceCallback() {
            public void onSetupProgress(int value, String message) { progress.add(value); }
            public void onSuccess(IoTDevice device) { done.complete(device); }
            public void onFailure(int code, String message) { done.completeExceptionally(new AssertionError(message)); }
        });
        assertEquals(p.getDeviceId(), done.get(3, TimeUnit.SECONDS).getUuid());
        // The same progress as a cloud-config setup after a separate identify.
        assertEquals(List.of(10, 50, 60), progress);
    }

    @Test
    void cancelDropsTheAckWaitAndClosesTheLink() throws Exception {
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.RESET_CLOUD_CONFIG); // no wifi: it cannot claim the config
        Setup s = identified(p);
        CompletableFuture<IoTDevice> done = new CompletableFuture<>();
        wd.setupAndSyncDeviceToCloud("Shed plug", null, 0, TestSdk.request(done));
        // Polled, since setup runs on SDK threads.
        TestSdk.await(() -> s.progress.contains(60));
        Thread.sleep(50); // the ack wait starts after progress 60
        // Cancelling mid-wait must close the link, and the ack published below must no longer
        // complete the setup.
        wd.cancel();
        assertFalse(p.isConnected());
        IoTMqttHandler cloud = new IoTMqttHandler(); // the cloud's cfgack, as if the device had claimed the config
        cloud.connect("cloud", (topic, payload) -> { });
        // The topic is the user key, then cfgack, then the config id the peripheral received; the
        // payload is the device id.
        cloud.publish(SmartSdk.getUserInformation().get("userKey") + "/cfgack/" + p.get("cloudConfig"), p.getDeviceId().getBytes());
        cloud.disconnect();
        // Gives a late delivery time to arrive before checking that the setup never completed.
        Thread.sleep(300);
        assertFalse(done.isDone());
        CompletableFuture<Integer> refused = wifi("home", "secret-pw", true);
        // After cancel, a wifi request fails at once with -1 instead of reaching a device.
        assertTrue(refused.isDone() && refused.get() == -1);
    }

    @Test
    void startWileDirectDeviceFindsTheProvisionedDeviceAndConnects() throws Exception {
        // Two provisioned peripherals are in range; only the one whose id is asked for may get
        // connected.
        WilePeripheralStandIn other = wile(WilePeripheralStandIn.CONFIGURED), p = wile(WilePeripheralStandIn.CONFIGURED);
        // appid_by_time read as an int, 0 if absent, in eight hex digits.
        String app = String.format("%08x", AppPrefs.getInstance().getInt("appid_by_time", 0)); // the app id the service runs with
        other.provisioned(ByteUtil.bytesToHex(ByteUtil.randomBytes(12)), app);
        p.provisioned(p.getDeviceId(), app);
        DeviceCache.getInstance().save(json.fromJson("{\"uuid\":\"" + p.getDeviceId() + "\",\"productId\":\"RGW-P1\"}", Device.class));
        CompletableFuture<IoTWileDirectDeviceStatus> status = new CompletableFuture<>();
        SmartSdk.deviceHandler().startWileDirectDevice(p.getDeviceId(), status::complete);
        // Reports BLE once it is connected to the matching peripheral.
        assertEquals(IoTWileDirectDeviceStatus.BLE, status.get(2, TimeUnit.SECONDS));
        assertTrue(p.isConnected());
        assertFalse(other.isConnected());
        // Stopping must close the link.
        SmartSdk.deviceHandler().stopWileDirectDevice();
        assertFalse(p.isConnected());

        // a sub-device is reached through its root, whose uuid the advertisement carries
        DeviceCache.getInstance().save(json.fromJson("{\"uuid\":\"5ub0d001\",\"rootUuid\":\"" + p.getDeviceId() + "\"}", Device.class));
        CompletableFuture<IoTWileDirectDeviceStatus> sub = new CompletableFuture<>();
        // Started by the sub-device's uuid, it connects to p, the root named in the sub-device's
        // cache entry.
        SmartSdk.deviceHandler().startWileDirectDevice("5ub0d001", sub::complete);
        assertEquals(IoTWileDirectDeviceStatus.BLE, sub.get(2, TimeUnit.SECONDS));
        assertTrue(p.isConnected());
        SmartSdk.deviceHandler().stopWileDirectDevice();
    }

    @Test
    void deviceNotResetFailsOnce() throws Exception {
        // CONFIGURED, not reset, so identification refuses it.
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.CONFIGURED);
        Setup s = new Setup();
        wd.connectAndIdentifyDevice(device(p.getMac()), s);
        assertEquals("-1 Device is not reseted", s.failure.get(2, TimeUnit.SECONDS));
        // Leaves time for a second failure to arrive before the count is checked.
        Thread.sleep(100);
        assertEquals(1, s.failures.size());
        assertFalse(s.id.isDone());
        assertFalse(p.isConnected());
    }

    @Test
    void connectionFailureFailsOnce() throws Exception {
        Setup s = new Setup();
        wd.connectAndIdentifyDevice(device(TestSdk.mac()), s); // nothing with this mac in range
        assertEquals("-1 Connection failure", s.failure.get(2, TimeUnit.SECONDS));
        Thread.sleep(100);
        assertEquals(1, s.failures.size());
        // With no device identified, setup fails at once through its own callback.
        assertEquals("-1 not init connect yet", TestSdk.<IoTDevice>failure(cb -> wd.setupAndSyncDeviceToCloud("Shed plug", null, 0, cb)));
    }

    @Test
    void refusedStepFailsTheSetupOnce() throws Exception {
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.RESET_CLOUD_CONFIG).refuse(4); // the mesh keys
        Setup s = identified(p);
        CompletableFuture<IoTDevice> done = new CompletableFuture<>();
        wd.setupAndSyncDeviceToCloud("Barn plug", null, 0, TestSdk.request(done));
        // The failure goes to the identify recorder s; setup's own callback stays incomplete.
        assertEquals("-1 reply failure", s.failure.get(2, TimeUnit.SECONDS));
        Thread.sleep(100);
        assertEquals(1, s.failures.size());
        assertFalse(done.isDone());
        assertFalse(p.isConnected());
    }

    @Test
    void locationWithoutMeshKeysFailsTheSetupOnce() throws Exception {
        // Kept so that the finally can restore the keyed location for the other tests.
        Location withKeys = (Location) DeviceCache.getInstance().getItem(Location.class, "uuid", location);
        DeviceCache.getInstance().save(json.fromJson("{\"uuid\":\"" + location + "\"}", Location.class));
        try {
            Setup s = identified(wile(WilePeripheralStandIn.RESET));
            // Setup's callback is not checked; the failure arrives on the identify recorder.
            wd.setupAndSyncDeviceToCloud("Loft plug", null, 0, TestSdk.request(new CompletableFuture<>()));
            assertEquals("-1 location has no mesh information", s.failure.get(2, TimeUnit.SECONDS));
        } finally {
            DeviceCache.getInstance().save(withKeys);
        }
    }

    /**
     * The future completes with 0 on success or the failure code, for example -1 after cancel;
     * when wait is false, requestConnectWifiNetwork completes it before returning.
     */
    CompletableFuture<Integer> wifi(String ssid, String pwd, boolean wait) {
        CompletableFuture<Integer> f = new CompletableFuture<>();
        wd.requestConnectWifiNetwork(0, ssid, pwd, wait, new SuccessStatusCallback() {
            public void onSuccess() { f.complete(0); }
            public void onFailure(int code, String message) { f.complete(code); }
        });
        return f;
    }

    static IoTSmartDevice device(String mac) {
        // Each target is built from the mac with the shared model and the WILEDIRECTBLE_ACTIVE
        // connect type.
        return new IoTSmartDevice(mac, model, IoTSmartDevice.TypeConnect.WILEDIRECTBLE_ACTIVE);
    }

    /**
     * Records progress values in order and every failure. The two futures complete on the first
     * identification and the first failure only, since a later complete has no effect, so failures
     * is what shows whether a failure came more than once.
     */
    static class Setup implements SetupWileDirectDeviceCallback {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();
        final CompletableFuture<String> id = new CompletableFuture<>(), failure = new CompletableFuture<>();
        /**
         * Volatile because the SDK sets it on its own thread before completing id; the test reads
         * it after that.
         */
        volatile Collection<IoTNetworkConnectivity> connectivity;

        public void onProgress(int value, String message) { progress.add(value); }

        public void onDeviceIdentifiedAndReadySetup(String deviceId, Collection<IoTNetworkConnectivity> info) {
            connectivity = info;
            id.complete(deviceId);
        }

        public void onSetupFailure(int code, String message) {
            failures.add(code + " " + message);
            failure.complete(code + " " + message);
        }
    }
}
