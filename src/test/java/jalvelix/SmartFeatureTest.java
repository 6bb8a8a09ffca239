/*
 * Runs SmartFeatureHandler against the cloud in five ordered tests that share one set of smarts
 * through static fields. Test 1 creates and changes smarts, commands, schedules, triggers and a
 * stair switch, each through a cloud call whose reply lands in the local store. Test 2 reads them
 * back from the store, and test 3 watches activation messages over MQTT and a selective resync.
 * Test 4 rebuilds the store from a fresh sign-in, and test 5 checks refusals. observer subscribes
 * to every topic and records each message published.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.entity.smart.*;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;

/** SmartFeatureHandler through the facade against the cloud stand-in; the tests run in order on one set of smarts. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmartFeatureTest {
    static final String LOC = "5a7e10c0";
    static final IoTMqttHandler observer = new IoTMqttHandler();
    static final List<String> published = new CopyOnWriteArrayList<>();
    static String email;
    static SmartFeatureHandler h;
    static IoTSmart scene, wake;
    static IoTSmartSchedule kept, newest;

    @BeforeAll
    static void start() throws Exception {
        email = TestSdk.signedIn();
        TestSdk.request("location/add", "{\"uuid\":\"" + LOC + "\"}");
        TestSdk.connect(LOC);
        h = SmartSdk.smartFeatureHandler();
        // Each record is the topic plus the payload from byte 9 on, so the header bytes that
        // differ between sends are left out.
        observer.connect("smart-observer", (topic, payload) -> published.add(topic + " " + Arrays.toString(Arrays.copyOfRange(payload, 9, payload.length))));
        observer.subscribe("#");
    }

    @AfterAll
    static void stop() {
        observer.disconnect();
        TestSdk.stop();
    }

    @Test @Order(1)
    void createAndChangeGoThroughTheCloudIntoTheStore() throws Exception {
        scene = TestSdk.result(cb -> h.createSmartScene("Movie", 1, null, cb));
        assertEquals(List.of("Movie", LOC, IoTAuthHandler.instance().getUserId()), List.of(scene.getLabel(), scene.getLocation(), scene.getOwnerId()));
        // The time 730 is read back in test 2 as 7:30, so times are hour times 100 plus minute.
        wake = TestSdk.result(cb -> h.createSmart("Wake", 730, 2, LOC, cb));
        assertEquals("Film", TestSdk.<IoTSmart>result(cb -> h.setSmartLabel(scene.getId(), "Film", cb)).getLabel());
        assertEquals("Film", h.get(scene.getId()).getLabel());

        // targets(1, 5, 2, 6) maps channel 1 to command 5 and channel 2 to command 6. Binding
        // dev-1 to the same smart again keeps the command's id but replaces the whole map, so
        // channel 2 is gone.
        IoTSmartCmd cmd = TestSdk.result(cb -> h.bindDeviceSmartCmd("dev-1", scene.getId(), targets(1, 5, 2, 6), cb));
        assertEquals(6, cmd.getTargetCmd(2).getCommandId()); // read back from the store through TargetCmdMapConverter
        IoTSmartCmd rebound = TestSdk.result(cb -> h.bindDeviceSmartCmd("dev-1", scene.getId(), targets(1, 7), cb));
        assertEquals(cmd.getId(), rebound.getId());
        assertNull(rebound.getTargetCmd(2));
        IoTSmartCmd other = TestSdk.result(cb -> h.bindDeviceSmartCmd("dev-2", scene.getId(), targets(1, 1), cb));
        assertEquals(other.getId(), TestSdk.<IoTSmartCmd>result(cb -> h.unboundSmartCmd(other.getId(), cb)).getId());

        HashMap<Integer, int[]> values = new HashMap<>(Map.of(1, new int[]{0}));
        kept = TestSdk.result(cb -> h.createSmartDeviceSchedule("Lights off", scene.getId(), 4, 1, new int[]{257}, values, cb));
        assertArrayEquals(new int[]{0}, kept.getValues().get(1));
        assertEquals(2230, TestSdk.<IoTSmartSchedule>result(cb -> h.bindSmartSchedule(kept.getId(), 2230, new int[]{1, 7}, cb)).getTime());
        // Moves kept to wake at 6:15 with days {3, 2}. Test 2 still finds it with days {2, 3}, and
        // createSmartSchedule then binds it back to scene.
        IoTSmartSchedule moved = TestSdk.result(cb -> h.reboundSmartSchedule(wake.getId(), kept.getId(), 615, new int[]{3, 2}, cb));
        assertEquals(List.of(wake.getId(), 615), List.of(moved.getSmartId(), moved.getTime()));
        assertEquals(scene.getId(), TestSdk.<IoTSmart>result(cb -> h.createSmartSchedule(scene.getId(), kept.getId(), cb)).getId());
        assertEquals(scene.getId(), h.getSmartScheduleItem(kept.getId()).getSmartId());
        IoTSmartSchedule a = TestSdk.result(cb -> h.createSmartDeviceSchedule("a", scene.getId(), 4, 1, null, null, cb));
        IoTSmartSchedule b = TestSdk.result(cb -> h.createSmartDeviceSchedule("b", scene.getId(), 4, 1, null, null, cb));
        // Night is created after a and b, so getNewestSmartSchedule returns it even after both are
        // unbound.
        newest = TestSdk.result(cb -> h.createSmartDeviceSchedule("Night", scene.getId(), 4, 2, new int[]{258}, null, cb));
        assertEquals(a.getId(), TestSdk.<IoTSmartSchedule>result(cb -> h.unboundSmartSchedule(a.getId(), cb)).getId());
        assertEquals(b.getId(), TestSdk.<IoTSmartSchedule>result(cb -> h.unboundSmartDeviceSchedule(b.getId(), cb)).getId());
        assertNull(h.getSmartScheduleItem(b.getId()));

        // A trigger with a null id is created, and passing an existing id updates that trigger's
        // device instead.
        IoTSmartTrigger trigger = TestSdk.result(cb -> h.bindSmartTrigger(new IoTSmartTrigger(null, wake.getId(), "dev-1"), cb));
        assertEquals("dev-3", TestSdk.<IoTSmartTrigger>result(cb -> h.bindSmartTrigger(new IoTSmartTrigger(trigger.getId(), wake.getId(), "dev-3"), cb)).getDeviceId());
        IoTSmartTrigger gone = TestSdk.result(cb -> h.bindSmartTrigger(new IoTSmartTrigger(null, wake.getId(), "dev-2"), cb));
        assertEquals("dev-2", TestSdk.<IoTSmartTrigger>result(cb -> h.unboundSmartTrigger(gone.getId(), cb)).getDeviceId());
        assertNotNull(TestSdk.<IoTSmartStairSwitch>result(cb -> h.bindSmartFeatureStairSwitch(new IoTSmartStairSwitch(null, scene.getId()), cb)).getId());
    }

    @Test @Order(2)
    void readsComeFromTheStore() {
        assertEquals(wake.getId(), h.findSmartByTime(7, 30, null).getId());
        assertEquals(kept.getId(), h.findSmartScheduleByTime(6, 15, new int[]{2, 3}).getId());
        assertEquals(newest.getId(), h.getNewestSmartSchedule(scene.getId()).getId());
        assertEquals(7, h.getDeviceSmartCmd("dev-1", scene.getId()).getTargetCmd(1).getCommandId());
    }

    @Test @Order(3)
    void activeSmartIsSentLikeAScenarioAndCheckSyncReloadsTheNamedResources() throws Exception {
        // Activating the smart and activating it as a scenario must publish the same message on
        // the location's 49152/cmd topic. An unknown smart id publishes nothing.
        h.activeSmart(scene.getId());
        SmartSdk.controlHandler().activeScenario(scene.getId(), null);
        TestSdk.await(() -> published.size() == 2);
        assertTrue(published.get(0).contains("/loc/" + LOC + "/49152/cmd"));
        assertEquals(published.get(0), published.get(1)); // same topic and frame after the sequence id
        h.activeSmart("no-such-smart");
        Thread.sleep(100);
        assertEquals(2, published.size());

        // These changes are made directly in the cloud. requestCheckSync takes either a JSON array
        // of kinds or one kind name and reloads only the kinds named.
        TestSdk.request("smart/add", "{\"id\":\"from-elsewhere\",\"label\":\"Other app\"}");
        TestSdk.request("smarttrigger/remove", "{\"id\":\"" + h.getAllTriggers().iterator().next().getId() + "\"}");
        TestSdk.request("smartstairswitch/remove", "{\"id\":\"" + h.getSmartFeatureStairSwitch(scene.getId()).getId() + "\"}");
        h.requestCheckSync("[\"smart\",\"smarttrigger\"]");
        TestSdk.await(() -> h.get("from-elsewhere") != null && h.getAllTriggers().isEmpty());
        assertNotNull(h.getSmartFeatureStairSwitch(scene.getId())); // not named: left as stored
        h.requestCheckSync("smartstairswitch");
        TestSdk.await(() -> h.getSmartFeatureStairSwitch(scene.getId()) == null);
    }

    @Test @Order(4)
    void aFreshSignInSyncsBackWhatWasCreated() throws Exception {
        // The snapshot is taken, then the connection is closed, the cache cleared and the session
        // rebuilt. await polls until every kind, as JSON, equals the snapshot again.
        Map<Class<?>, String> before = stored();
        SmartSdk.closeConnectionService();
        DeviceCache.getInstance().clear();
        assertEquals(0, TestSdk.auth(cb -> IoTAuthHandler.instance().signIn(email, "pw", null, null, cb)));
        TestSdk.connect();
        TestSdk.await(() -> stored().equals(before));
        assertEquals(7, h.getDeviceSmartCmd("dev-1", scene.getId()).getTargetCmd(1).getCommandId());
    }

    @Test @Order(5)
    void unknownSmartsAndCloudErrorsAreRefused() throws Exception {
        // An unknown smart id is refused with code 10.
        assertEquals("10 no smart no-such-smart", TestSdk.<IoTSmart>failure(cb -> h.setSmartLabel("no-such-smart", "x", cb)));
        Map<Class<?>, String> before = stored();
        // After signing out, creation fails with 401 and the store must be left exactly as it was.
        assertEquals(0, TestSdk.auth(IoTAuthHandler.instance()::signOut));
        assertTrue(TestSdk.<IoTSmart>failure(cb -> h.createSmartScene("Refused", 1, LOC, cb)).startsWith("401 "));
        assertEquals(before, stored());
    }

    /** Every smart resource as stored, as JSON. */
    static Map<Class<?>, String> stored() {
        // One entry per kind in SmartApi.KINDS. Collectors.toMap would throw if a kind were listed
        // twice.
        JsonCodec json = new JsonCodec();
        return SmartApi.KINDS.stream().collect(Collectors.toMap(k -> k, k -> json.toJson(h.getAllAutomationFeature(k))));
    }

    static HashMap<Integer, IoTTargetCmd> targets(int... channelAndCmd) {
        HashMap<Integer, IoTTargetCmd> map = new HashMap<>();
        // Reads the arguments as channel and command id pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException at the last channel.
        for (int i = 0; i < channelAndCmd.length; i += 2) map.put(channelAndCmd[i], new IoTTargetCmd(channelAndCmd[i + 1]));
        return map;
    }
}
