/*
 * Exercises the Wile configuration handler from SmartSdk against simulated peripherals that each
 * test starts itself. start() runs once for the class: it signs in, adds and connects location
 * loc-wile, and caches product model RGW-S1 and a group room-7 with eid 7. Each test starts
 * peripherals through wile(), which records them so offAir() can stop discovery, close the
 * handler's connection and stop every peripheral. The tests cover discovery, identify, the full
 * setup path from device ready through Wi-Fi scan, password, success and naming, and OTA.
 */
package jalvelix;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SetupDeviceWileCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.entity.IoTWileScanned;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDeviceHandler;
import rogo.iot.module.utils.ByteUtil;
import standin.WilePeripheralStandIn;

/** Wile device setup through SmartSdk.configWileDeviceHandler(), against WilePeripheralStandIn and the cloud stand-in. */
class WileSetupTest {
    /**
     * One codec, shared by start() and by the static helpers that build entities from JSON.
     */
    static final JsonCodec json = new JsonCodec();
    /**
     * Set once in start(); scanned() attaches it to every IoTWileScanned, so the handler always
     * sees model RGW-S1.
     */
    static IoTProductModel model;
    /**
     * Every peripheral wile() starts is kept here, so offAir() stops it even when a test fails
     * partway.
     */
    final List<WilePeripheralStandIn> peripherals = new ArrayList<>();
    final ConfigWileDeviceHandler wile = SmartSdk.configWileDeviceHandler();

    @BeforeAll
    static void start() throws Exception {
        TestSdk.signedIn();
        TestSdk.request("location/add", "{\"uuid\":\"loc-wile\"}");
        TestSdk.connect("loc-wile");
        model = json.fromJson("{\"modelId\":\"RGW-S1\",\"name\":\"Wile speaker\",\"baseInfo\":[3,20,1]}", IoTProductModel.class);
        DeviceCache.getInstance().save(model);
        // Only eid 7 has a cached group, so completeAddDevice with room 7 resolves to room-7 and
        // room 99 has nothing to resolve to.
        DeviceCache.getInstance().save(json.fromJson("{\"uuid\":\"room-7\",\"eid\":7}", Group.class));
    }

    @AfterAll
    static void stopAll() {
        TestSdk.stop();
    }

    @AfterEach
    void offAir() {
        // The handler is torn down before the peripherals are stopped, and the peripherals list
        // covers every device the test started.
        wile.stopDiscovery();
        wile.closeConnection();
        peripherals.forEach(WilePeripheralStandIn::stop);
    }

    @Test
    void discoveryReportsEachWileDeviceOnceUntilStopped() throws Exception {
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.RESET);
        List<IoTWileScanned> seen = new CopyOnWriteArrayList<>();
        // Reports arrive through the callback, so the list is written by the discovery path and
        // read by the test thread.
        wile.discoveryWileDevice(seen::add);
        TestSdk.await(() -> seen.stream().anyMatch(d -> d.getMac().equals(p.getMac())));
        Thread.sleep(300); // more scan ticks
        wile.stopDiscovery();
        // The same mac must appear exactly once, even though scanning went on for the extra 300
        // ms.
        assertEquals(1, seen.stream().filter(d -> d.getMac().equals(p.getMac())).count());
        assertEquals("RGW-S1", seen.get(0).getProductModel().getModelId());
        // A peripheral started after stopDiscovery() must never be reported during the next 300
        // ms.
        WilePeripheralStandIn later = wile(WilePeripheralStandIn.RESET);
        Thread.sleep(300);
        assertTrue(seen.stream().noneMatch(d -> d.getMac().equals(later.getMac())));
    }

    @Test
    void identifyAnswersTrueForAResetDeviceAndCloses() throws Exception {
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.RESET);
        CompletableFuture<Boolean> identified = new CompletableFuture<>();
        wile.identifyDevice(scanned(p), identified::complete);
        assertTrue(identified.get(2, SECONDS));
        // After answering, the handler has dropped the link to the peripheral.
        assertFalse(p.isConnected());
    }

    @Test
    void setupScansJoinsAndSyncsThenCompletesNameAndRoom() throws Exception {
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.RESET_CLOUD_CONFIG);
        Setup s = ready(p);
        wile.scanWifi();
        // wile() gave every peripheral the networks home and cafe, so the scan must return exactly
        // those two SSIDs; comparing as a set ignores order.
        assertEquals(Set.of("home", "cafe"), s.networks.get(4, SECONDS).stream().map(IoTWifiInfo::getSsid).collect(Collectors.toSet()));
        // The 3 is the same number wile() passed to network("home", 3).
        wile.setWifiPwd(3, "home", "secret-pw", true);
        IoTDevice d = s.done.get(3, SECONDS);
        assertEquals(p.getDeviceId(), d.getUuid());
        assertEquals("home", p.get("wifi"));
        // The progress values must arrive in exactly this order, with no others in between.
        assertEquals(List.of(10, 50, 60), s.progress);
        // Room 7 is the eid cached in start(), so the completed device carries group id room-7.
        assertEquals("room-7", ((Device) TestSdk.<IoTDevice>result(cb -> wile.completeAddDevice(d.getUuid(), "Kitchen speaker", 7, cb))).getGroupId());
        assertEquals("Kitchen speaker", ((Device) SmartSdk.deviceHandler().get(d.getUuid())).getLabel()); // the store
        assertTrue(TestSdk.request("device/get/" + d.getUuid(), null).contains("Kitchen speaker"));
        // Room 99 matches no cached group, so this second completion must fail with exactly this
        // text.
        assertEquals("-1 no room 99", TestSdk.<IoTDevice>failure(cb -> wile.completeAddDevice(d.getUuid(), "Den speaker", 99, cb)));
    }

    @Test
    void otaRunsTheVersionTheRecordNamesUntilClosed() throws Exception {
        WilePeripheralStandIn p = wile(WilePeripheralStandIn.CONFIGURED);
        CompletableFuture<Boolean> updated = new CompletableFuture<>(), unreachable = new CompletableFuture<>();
        // device() builds a record that has only a mac and a firmware version; the update must
        // install that version and leave the peripheral's ota value at on.
        wile.startOTAProgress(device(p.getMac(), "2.1.0"), updated::complete);
        assertTrue(updated.get(2, SECONDS));
        assertEquals("2.1.0", p.get("firmware"));
        assertEquals("on", p.get("ota"));
        wile.closeConnection();
        assertFalse(p.isConnected());
        // The mac comes from a fresh TestSdk.mac() call rather than from a started peripheral, so
        // this OTA is expected to report false within two seconds.
        wile.startOTAProgress(device(TestSdk.mac(), "2.1.0"), unreachable::complete);
        assertFalse(unreachable.get(2, SECONDS));
    }

    WilePeripheralStandIn wile(int factoryState) {
        // The device id is the hex form of 12 random bytes, and each peripheral is given the
        // networks home with 3 and cafe with 0.
        WilePeripheralStandIn p = new WilePeripheralStandIn(TestSdk.mac(), ByteUtil.bytesToHex(ByteUtil.randomBytes(12)), "RGW-S1", factoryState)
                .network("home", 3).network("cafe", 0);
        // The peripheral is registered before start(), so teardown covers it as well.
        peripherals.add(p);
        p.start();
        return p;
    }

    Setup ready(WilePeripheralStandIn p) throws Exception {
        Setup s = new Setup();
        wile.setupWileDevice(scanned(p), s);
        // setupWileDevice must call onDeviceReady with the peripheral's own device id within two
        // seconds.
        assertEquals(p.getDeviceId(), s.ready.get(2, SECONDS));
        return s;
    }

    static IoTWileScanned scanned(WilePeripheralStandIn p) {
        // The mac and model are the only real data here: rssi is fixed at -60 and the second
        // argument is null.
        return new IoTWileScanned(p.getMac(), null, -60, model);
    }

    static Device device(String mac, String firmware) {
        return json.fromJson("{\"mac\":\"" + mac + "\",\"firmwareVersion\":\"" + firmware + "\"}", Device.class);
    }

    /**
     * Turns each setup callback into a future or a list the test can wait on; onSetupFailure
     * records nothing, so a failed setup shows up only as a timeout.
     */
    static class Setup implements SetupDeviceWileCallback {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final CompletableFuture<String> ready = new CompletableFuture<>();
        final CompletableFuture<Collection<IoTWifiInfo>> networks = new CompletableFuture<>();
        final CompletableFuture<IoTDevice> done = new CompletableFuture<>();

        public void onProgress(int value, String message) { progress.add(value); }
        public void onDeviceReady(String deviceId) { ready.complete(deviceId); }
        public void onWifiScanned(Collection<IoTWifiInfo> found) { networks.complete(found); }
        public void onSetupSuccess(IoTDevice device) { done.complete(device); }
        public void onSetupFailure(int code, String message) { }
    }
}
