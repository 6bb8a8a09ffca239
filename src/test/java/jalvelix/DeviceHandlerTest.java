package jalvelix;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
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
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import standin.CloudStandIn;

/** SmartSdk.deviceHandler() on the devices the signed-in user has in the cloud stand-in; in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceHandlerTest {
    static final String LOC = "d0c0a001", LAMP = "1a3b0001", GW = "1a3b0002", SENSOR = "1a3b0003", AWAY = "1a3b0004",
            ROOM_A = "60a00001", ROOM_B = "60a00002";
    static final CloudStandIn cloud = new CloudStandIn();
    static final List<String> events = new CopyOnWriteArrayList<>();
    static DeviceHandler devices;
    static String key;

    @BeforeAll
    static void start() throws Exception {
        SdkStartTest.Facade.clear();
        cloud.start();
        String email = UUID.randomUUID() + "@example.org";
        IoTAuthHandler.instance().signUp(email, "pw", auth(new CompletableFuture<>()));
        CompletableFuture<Integer> signedIn = new CompletableFuture<>();
        IoTAuthHandler.instance().signIn(email, "pw", null, null, auth(signedIn));
        assertEquals(0, signedIn.get(1, SECONDS));
        IoTAuthHandler.instance().getAccessToken(null, new GetTokenCallback() {
            public void onAccessToken(String access, String refresh) { key = "?key=" + access; }
            public void onGetTokenFailure(int code, String message) { }
        });
        cloud.request("location/add" + key, "{\"uuid\":\"" + LOC + "\"}");
        for (String group : new String[]{ROOM_A, ROOM_B}) cloud.request("group/add" + key, "{\"uuid\":\"" + group + "\"}");
        device(LAMP, LOC, "\"label\":\"Lamp\",\"groupId\":\"" + ROOM_A + "\",\"protocol\":4,\"productInfos\":[1,3,0],\"features\":[1],"
                + "\"elementIds\":[1,2],\"elementInfos\":{\"1\":{\"devType\":3},\"2\":{\"devType\":3}}");
        device(GW, LOC, "\"protocol\":33,\"productInfos\":[1,50,0],\"elementIds\":[1,2]");
        device(SENSOR, LOC, "\"rootUuid\":\"" + GW + "\",\"gatewayUuid\":\"" + GW + "\",\"protocol\":7,\"productInfos\":[1,60,0],\"features\":[37]");
        device(AWAY, "elsewhere", "\"productInfos\":[1,4,0],\"features\":[1]");
        new SmartSdk().initV2(new IoTPlatform());
        devices = SmartSdk.deviceHandler();
        SmartSdk.registerEventCallback((name, type, result) -> events.add(type + ":" + name));
    }

    @AfterAll
    static void stop() {
        SmartSdk.closeConnectionService();
        SdkStartTest.Facade.clear(); // the next test class starts its own SDK
        cloud.stop();
    }

    @Test @Order(1)
    void readsWhatTheSyncStored() throws Exception {
        assertEquals("23 Cloud Message Not Ready", result(cb -> devices.delete(LAMP, cb))); // before connectService
        sync(4);
        assertEquals(Set.of(LAMP, GW, SENSOR), uuids(devices.getAll())); // the current location's
        assertEquals(Set.of(LAMP, GW, SENSOR, AWAY), uuids(devices.getUserDevices()));
        assertEquals("Lamp", ((Device) devices.get(LAMP)).getLabel());
        assertNull(devices.get("0bad"));
        assertEquals(Set.of(LAMP), uuids(devices.getByGroup(ROOM_A)));
        assertEquals(Set.of(LAMP, SENSOR), uuids(devices.getByControlable()));
        assertEquals(Set.of(LAMP, SENSOR), uuids(devices.getBySupportAutomation())); // device type 3; feature 37
        assertEquals(Set.of(SENSOR), uuids(devices.getSubDevices(GW)));
    }

    @Test @Order(2)
    void updateDeviceLabelWithElementLabels() throws Exception {
        Device lamp = (Device) result(cb -> devices.updateDeviceLabel(LAMP, "Desk lamp", new HashMap<>(Map.of(2, "Night")), cb));
        assertEquals("Desk lamp", lamp.getLabel());
        assertEquals("Night", lamp.getElementInfos().get(2).getLabel());
        assertEquals(3, lamp.getElementInfos().get(2).getDevType()); // the element's other fields stay
        assertTrue(events.contains("EDU:" + LAMP));
        assertEquals("404 not found", result(cb -> devices.updateDeviceLabel("0bad", "x", null, cb)));
    }

    @Test @Order(3)
    void setDeviceGroupBothWays() throws Exception {
        assertEquals(ROOM_B, ((Device) result(cb -> devices.setDeviceGroup(LAMP, ROOM_B, cb))).getGroupId()); // protocol 4: device api
        assertEquals(ROOM_B, ((Device) result(cb -> devices.setDeviceGroup(SENSOR, ROOM_B, cb))).getGroupId()); // moveDeviceToGroup
        assertEquals(Set.of(LAMP, SENSOR), uuids(devices.getByGroup(ROOM_B)));
        assertTrue(events.contains("EDU:" + SENSOR));
        assertEquals("-1 not found thid device", result(cb -> devices.setDeviceGroup(LAMP, "0bad", cb)));
        assertEquals("-1 not found thid device", result(cb -> devices.setDeviceGroup("0bad", ROOM_A, cb)));
        cloud.request("device/remove" + key, "{\"uuid\":\"" + AWAY + "\"}"); // gone from the cloud, still stored
        assertEquals("-1 failure", result(cb -> devices.setDeviceGroup(AWAY, ROOM_A, cb)));
    }

    @Test @Order(4)
    void deleteElementDevice() throws Exception {
        Device gw = (Device) result(cb -> devices.deleteElementDevice(GW, 2, cb));
        assertArrayEquals(new int[]{1}, gw.getElementIds());
        assertArrayEquals(new int[]{1}, ((Device) devices.get(GW)).getElementIds());
        assertTrue(events.contains("EDU:" + GW));
        assertEquals("404 not found", result(cb -> devices.deleteElementDevice(AWAY, 1, cb)));
    }

    @Test @Order(5)
    void aFreshSyncSeesTheChanges() throws Exception {
        sync(3);
        Device lamp = (Device) devices.get(LAMP);
        assertEquals("Desk lamp", lamp.getLabel());
        assertEquals("Night", lamp.getElementInfos().get(2).getLabel());
        assertEquals(Set.of(LAMP, SENSOR), uuids(devices.getByGroup(ROOM_B)));
        assertArrayEquals(new int[]{1}, ((Device) devices.get(GW)).getElementIds());
        assertNull(devices.get(AWAY));
    }

    @Test @Order(6)
    void deleteAndForceDelete() throws Exception {
        assertEquals(true, result(cb -> devices.delete(LAMP, cb))); // no root: done once the cloud removed it
        assertNull(devices.get(LAMP));
        assertTrue(events.contains("EDD:" + LAMP));

        // SENSOR has a root: the delete waits for the root's confirmation, which the cloud relays on <prefix>/devrm/<uuid>
        CompletableFuture<Object> forced = future(cb -> devices.forceDelete(SENSOR, cb));
        java.lang.reflect.Field field = DefaultSdkHandler.class.getDeclaredField("service"); // SdkStartTest.service() would make a platform
        field.setAccessible(true);
        SmartService service = (SmartService) field.get(SdkStartTest.Facade.handler());
        await(() -> service.getAckManager().get(SENSOR, AckCallback.class, false) != null);
        assertNull(devices.get(SENSOR));
        assertFalse(forced.isDone());
        IoTMqttHandler relay = new IoTMqttHandler();
        relay.connect("cloud", (topic, payload) -> { });
        relay.publish(service.getCloudController().getTopicPrefix() + "/devrm/" + SENSOR, new byte[0]);
        assertEquals("null", forced.get(1, SECONDS));
        relay.disconnect();

        assertEquals("404 not found", result(cb -> devices.delete(LAMP, cb)));
        sync(1);
        assertEquals(Set.of(GW), uuids(devices.getUserDevices()));
    }

    static void device(String uuid, String location, String fields) throws Exception {
        cloud.request("device/add" + key, "{\"uuid\":\"" + uuid + "\",\"locationId\":\"" + location + "\"," + fields + "}");
    }

    /** A fresh sync: the store emptied, the service connected again, then the devices and both groups stored. */
    static void sync(int devicesInCloud) throws Exception {
        DeviceCache.getInstance().clear();
        SmartSdk.closeConnectionService();
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        SmartSdk.connectService(connected::complete);
        assertTrue(connected.get(3, SECONDS));
        await(() -> devices.getUserDevices().size() == devicesInCloud
                && DeviceCache.getInstance().getAll(Group.class, Group.class).size() == 2);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    static Set<String> uuids(Collection<IoTDevice> list) {
        return list.stream().map(IoTDevice::getUuid).collect(Collectors.toSet());
    }

    /** The callback's result ("null" for null), or "code message" on failure. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static CompletableFuture<Object> future(Consumer<RequestCallback> call) {
        CompletableFuture<Object> done = new CompletableFuture<>();
        call.accept(new RequestCallback() {
            public void onSuccess(Object r) { done.complete(r == null ? "null" : r); }
            public void onFailure(int code, String message) { done.complete(code + " " + message); }
        });
        return done;
    }

    @SuppressWarnings("rawtypes")
    static Object result(Consumer<RequestCallback> call) throws Exception {
        return future(call).get(2, SECONDS);
    }

    static AuthRequestCallback auth(CompletableFuture<Integer> done) {
        return new AuthRequestCallback() {
            public void onSuccess() { done.complete(0); }
            public void onFailure(int code, String message) { done.complete(code); }
        };
    }
}
