package jalvelix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.entity.smart.*;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;
import standin.CloudStandIn;

/** SmartFeatureHandler through the facade against the cloud stand-in; the tests run in order on one set of smarts. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmartFeatureTest {
    static final String LOC = "5a7e10c0", email = UUID.randomUUID() + "@example.org";
    static final CloudStandIn cloud = new CloudStandIn();
    static final IoTMqttHandler observer = new IoTMqttHandler();
    static final List<String> published = new CopyOnWriteArrayList<>();
    static SmartFeatureHandler h;
    static IoTSmart scene, wake, auto;
    static IoTSmartSchedule kept, newest;

    @BeforeAll
    static void start() throws Exception {
        SdkStartTest.Facade.clear();
        cloud.start();
        IoTAuthHandler.instance().signUp(email, "pw", SdkStartTest.auth(new CompletableFuture<>()));
        signIn();
        cloud.request("location/add?key=" + SdkStartTest.tokens()[0], "{\"uuid\":\"" + LOC + "\"}");
        new SmartSdk().initV2(new IoTPlatform());
        SmartSdk.setAppLocation(LOC);
        connect();
        h = SmartSdk.smartFeatureHandler();
        observer.connect("smart-observer", (topic, payload) -> published.add(topic + " " + Arrays.toString(Arrays.copyOfRange(payload, 9, payload.length))));
        observer.subscribe("#");
    }

    @AfterAll
    static void stop() {
        SmartSdk.closeConnectionService();
        SdkStartTest.Facade.clear();
        observer.disconnect();
        cloud.stop();
    }

    @Test @Order(1)
    void createAndChangeGoThroughTheCloudIntoTheStore() throws Exception {
        String user = IoTAuthHandler.instance().getUserId();
        scene = result(cb -> h.createSmartScene("Movie", 1, null, cb));
        assertEquals(List.of("Movie", LOC, user), List.of(scene.getLabel(), scene.getLocation(), scene.getOwnerId()));
        wake = result(cb -> h.createSmart("Wake", 730, 2, LOC, cb));
        auto = result(cb -> h.createSmartAutomation("Weekdays", 3, new int[]{2, 3, 4, 5, 6}, LOC, cb));
        assertEquals("Film", this.<IoTSmart>result(cb -> h.setSmartLabel(scene.getId(), "Film", cb)).getLabel());
        assertEquals("Film", h.get(scene.getId()).getLabel());

        IoTSmartCmd cmd = result(cb -> h.bindDeviceSmartCmd("dev-1", scene.getId(), targets(1, 5, 2, 6), cb));
        assertEquals(6, cmd.getTargetCmd(2).getCommandId()); // read back from the store through TargetCmdMapConverter
        IoTSmartCmd rebound = result(cb -> h.bindDeviceSmartCmd("dev-1", scene.getId(), targets(1, 7), cb));
        assertEquals(cmd.getId(), rebound.getId());
        assertNull(rebound.getTargetCmd(2));
        IoTSmartCmd other = result(cb -> h.bindDeviceSmartCmd("dev-2", scene.getId(), targets(1, 1), cb));
        assertEquals(other.getId(), this.<IoTSmartCmd>result(cb -> h.unboundSmartCmd(other.getId(), cb)).getId());

        HashMap<Integer, int[]> values = new HashMap<>(Map.of(1, new int[]{0}));
        kept = result(cb -> h.createSmartDeviceSchedule("Lights off", wake.getId(), 4, 1, new int[]{257}, values, cb));
        assertArrayEquals(new int[]{0}, kept.getValues().get(1));
        assertEquals(2230, this.<IoTSmartSchedule>result(cb -> h.bindSmartSchedule(kept.getId(), 2230, new int[]{1, 7}, cb)).getTime());
        IoTSmartSchedule moved = result(cb -> h.reboundSmartSchedule(auto.getId(), kept.getId(), 615, new int[]{3, 2}, cb));
        assertEquals(List.of(auto.getId(), 615), List.of(moved.getSmartId(), moved.getTime()));
        assertEquals(scene.getId(), this.<IoTSmart>result(cb -> h.createSmartSchedule(scene.getId(), kept.getId(), cb)).getId());
        assertEquals(scene.getId(), h.getSmartScheduleItem(kept.getId()).getSmartId());
        IoTSmartSchedule a = result(cb -> h.createSmartDeviceSchedule("a", scene.getId(), 4, 1, null, null, cb));
        IoTSmartSchedule b = result(cb -> h.createSmartDeviceSchedule("b", scene.getId(), 4, 1, null, null, cb));
        newest = result(cb -> h.createSmartDeviceSchedule("Night", scene.getId(), 4, 2, new int[]{258}, null, cb));
        assertEquals(a.getId(), this.<IoTSmartSchedule>result(cb -> h.unboundSmartSchedule(a.getId(), cb)).getId());
        assertEquals(b.getId(), this.<IoTSmartSchedule>result(cb -> h.unboundSmartDeviceSchedule(b.getId(), cb)).getId());
        assertNull(h.getSmartScheduleItem(b.getId()));

        IoTSmartTrigger trigger = result(cb -> h.bindSmartTrigger(new IoTSmartTrigger(null, auto.getId(), "dev-1"), cb));
        assertEquals("dev-3", this.<IoTSmartTrigger>result(cb -> h.bindSmartTrigger(new IoTSmartTrigger(trigger.getId(), auto.getId(), "dev-3"), cb)).getDeviceId());
        IoTSmartTrigger gone = result(cb -> h.bindSmartTrigger(new IoTSmartTrigger(null, auto.getId(), "dev-2"), cb));
        assertEquals("dev-2", this.<IoTSmartTrigger>result(cb -> h.unboundSmartTrigger(gone.getId(), cb)).getDeviceId());

        assertNotNull(this.<IoTSmartStairSwitch>result(cb -> h.bindSmartFeatureStairSwitch(new IoTSmartStairSwitch(null, scene.getId()), cb)).getId());
        assertNotNull(this.<IoTSmartAirConditioner>result(cb -> h.bindSmartFeatureAirConditioner(new IoTSmartAirConditioner(null, scene.getId()), cb)).getId());
        assertEquals(user, this.<IoTSmartNotification>result(cb -> h.bindSmartFeatureNotification(new IoTSmartNotification(null, auto.getId(), user), cb)).getOwnerId());
        assertNotNull(this.<IoTSmartMotionNotDetected>result(cb -> h.bindSmartFeatureMotionNotDetected(new IoTSmartMotionNotDetected(null, auto.getId()), cb)).getId());
        assertEquals("dev-1", this.<IoTReverseOnOff>result(cb -> h.bindSmartFeatureReverseOnOff(new IoTReverseOnOff(null, "dev-1"), cb)).getOwnerId());
    }

    @Test @Order(2)
    void readsComeFromTheStore() {
        String user = IoTAuthHandler.instance().getUserId();
        assertEquals(3, h.getAll().size());
        assertEquals(List.of(wake.getId()), ids(h.getSmartByType(2)));
        assertEquals(3, h.getSmartByOwner(user).size());
        assertEquals(wake.getId(), h.findSmartByTime(7, 30, null).getId());
        assertNull(h.findSmartByTime(7, 31, null));
        assertEquals(kept.getId(), h.findSmartScheduleByTime(6, 15, new int[]{2, 3}).getId());
        assertEquals(1, h.getSmartCmds(scene.getId()).size());
        assertEquals(7, h.getDeviceSmartCmd("dev-1", scene.getId()).getTargetCmd(1).getCommandId());
        assertEquals("dev-3", h.getSmartTrigger(auto.getId(), "dev-3").getDeviceId());
        assertEquals(1, h.getSmartTriggers(auto.getId()).size());
        assertEquals(1, h.getSmartTriggerByDeviceId("dev-3").size());
        assertEquals(1, h.getAllTriggers().size());
        assertEquals(1, h.getSmartFeaturesNotifications(user).size());
        assertNotNull(h.getSmartFeatureStairSwitch(scene.getId()));
        assertNotNull(h.getSmartFeatureAc(scene.getId()));
        assertNotNull(h.getSmartFeatureMotionNotDetected(auto.getId()));
        assertNotNull(h.getSmartFeatureNotification(auto.getId()));
        assertEquals(1, h.getAllAutomationFeature(IoTSmartAirConditioner.class).size());
        assertEquals(2, h.getSmartSchedules().size());
        assertEquals(2, h.getSmartSchedule(scene.getId()).size());
        assertEquals(newest.getId(), h.getNewestSmartSchedule(scene.getId()).getId());
        assertEquals("dev-1", h.getSmartReverseOnOff("dev-1").getOwnerId());
    }

    @Test @Order(3)
    void activeSmartIsSentLikeAScenarioAndCheckSyncReloadsTheNamedResources() throws Exception {
        h.activeSmart(scene.getId());
        SmartSdk.controlHandler().activeScenario(scene.getId(), null);
        until(() -> published.size() == 2);
        assertTrue(published.get(0).contains("/loc/" + LOC + "/49152/cmd"));
        assertEquals(published.get(0), published.get(1)); // same topic and frame after the sequence id
        h.activeSmart("no-such-smart");
        Thread.sleep(100);
        assertEquals(2, published.size());

        String key = "?key=" + SdkStartTest.tokens()[0];
        cloud.request("smart/add" + key, "{\"id\":\"from-elsewhere\",\"label\":\"Other app\"}");
        cloud.request("smarttrigger/remove" + key, "{\"id\":\"" + h.getAllTriggers().iterator().next().getId() + "\"}");
        cloud.request("smartstairswitch/remove" + key, "{\"id\":\"" + h.getSmartFeatureStairSwitch(scene.getId()).getId() + "\"}");
        h.requestCheckSync("[\"smart\",\"smarttrigger\"]");
        until(() -> h.get("from-elsewhere") != null && h.getAllTriggers().isEmpty());
        assertNotNull(h.getSmartFeatureStairSwitch(scene.getId())); // not named: left as stored
        h.requestCheckSync("smartstairswitch");
        until(() -> h.getSmartFeatureStairSwitch(scene.getId()) == null);
    }

    @Test @Order(4)
    void aFreshSignInSyncsBackWhatWasCreated() throws Exception {
        Map<Class<?>, String> before = stored();
        SmartSdk.closeConnectionService();
        DeviceCache.getInstance().clear();
        signIn();
        connect();
        until(() -> stored().equals(before));
        assertEquals(7, h.getDeviceSmartCmd("dev-1", scene.getId()).getTargetCmd(1).getCommandId());
    }

    @Test @Order(5)
    void unknownSmartsAndCloudErrorsAreRefused() throws Exception {
        assertEquals((Object) 10, result(cb -> h.setSmartLabel("no-such-smart", "x", cb)));
        assertEquals((Object) 10, result(cb -> h.bindDeviceSmartCmd("dev-1", "no-such-smart", targets(1, 1), cb)));
        assertEquals((Object) 10, result(cb -> h.createSmartSchedule(scene.getId(), "no-such-schedule", cb)));
        assertEquals((Object) 10, result(cb -> h.bindSmartFeatureAirConditioner(new IoTSmartAirConditioner(null, "no-such-smart"), cb)));
        assertEquals((Object) 404, result(cb -> h.unboundSmartCmd("no-such-cmd", cb)));
        Map<Class<?>, String> before = stored();
        IoTAuthHandler.instance().signOut(SdkStartTest.auth(new CompletableFuture<>()));
        assertEquals((Object) 401, result(cb -> h.createSmartScene("Refused", 1, LOC, cb)));
        assertEquals(before, stored());
    }

    static void signIn() throws Exception {
        CompletableFuture<Integer> done = new CompletableFuture<>();
        IoTAuthHandler.instance().signIn(email, "pw", null, null, SdkStartTest.auth(done));
        assertEquals(0, done.get(1, TimeUnit.SECONDS));
    }

    static void connect() throws Exception {
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        SmartSdk.connectService(connected::complete);
        assertTrue(connected.get(3, TimeUnit.SECONDS));
    }

    /** Every smart resource as stored, as JSON. */
    static Map<Class<?>, String> stored() {
        JsonCodec json = new JsonCodec();
        return SmartApi.KINDS.stream().collect(Collectors.toMap(k -> k, k -> json.toJson(h.getAllAutomationFeature(k))));
    }

    static HashMap<Integer, IoTTargetCmd> targets(int... channelAndCmd) {
        HashMap<Integer, IoTTargetCmd> map = new HashMap<>();
        for (int i = 0; i < channelAndCmd.length; i += 2) map.put(channelAndCmd[i], new IoTTargetCmd(channelAndCmd[i + 1]));
        return map;
    }

    static List<String> ids(java.util.Collection<IoTSmart> smarts) {
        return smarts.stream().map(IoTSmart::getId).collect(Collectors.toList());
    }

    /** What the callback got: the entity, or the failure code. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    <T> T result(Consumer<RequestCallback> call) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        call.accept(new RequestCallback() {
            public void onSuccess(Object r) { done.complete(r); }
            public void onFailure(int code, String message) { done.complete(code); }
        });
        return (T) done.get(2, TimeUnit.SECONDS);
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 2000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "not reached in 2 s");
        }
    }
}
