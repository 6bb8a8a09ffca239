/*
 * Seeds a location, two rooms and four devices in the cloud, one of them in another location. It
 * then checks DeviceHandler reads and changes in a fixed order, each test starting from what the
 * earlier ones left. Reads come from what the SDK stored after connecting. Changes are checked
 * through the returned IoTDevice and through the event callback, which records entries such as
 * "EDU:<uuid>" after an update and "EDD:<uuid>" after a deletion. Failures are compared as the
 * text TestSdk.failure builds from code and message.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;

/** SmartSdk.deviceHandler() on the devices the signed-in user has in the cloud stand-in; in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceHandlerTest {
    /**
     * LAMP is a two-element light in ROOM_A, SENSOR hangs under GW, and AWAY belongs to another
     * location.
     */
    static final String LOC = "d0c0a001", LAMP = "1a3b0001", GW = "1a3b0002", SENSOR = "1a3b0003", AWAY = "1a3b0004",
            ROOM_A = "60a00001", ROOM_B = "60a00002";
    /**
     * Each event is stored as type then name, for example "EDU:1a3b0001".
     */
    static final List<String> events = new CopyOnWriteArrayList<>();
    static DeviceHandler devices;

    @BeforeAll
    static void start() throws Exception {
        TestSdk.signedIn();
        TestSdk.request("location/add", "{\"uuid\":\"" + LOC + "\"}");
        for (String group : new String[]{ROOM_A, ROOM_B}) TestSdk.request("group/add", "{\"uuid\":\"" + group + "\"}");
        // Both lamp elements have devType 3, which the automation filter matches on.
        device(LAMP, LOC, "\"label\":\"Lamp\",\"groupId\":\"" + ROOM_A + "\",\"protocol\":4,\"productInfos\":[1,3,0],\"features\":[1],"
                + "\"elementIds\":[1,2],\"elementInfos\":{\"1\":{\"devType\":3},\"2\":{\"devType\":3}}");
        device(GW, LOC, "\"protocol\":33,\"productInfos\":[1,50,0],\"elementIds\":[1,2]");
        // SENSOR names GW as both root and gateway. That puts it in getSubDevices(GW) and makes
        // its delete wait for a root confirmation in the last test.
        device(SENSOR, LOC, "\"rootUuid\":\"" + GW + "\",\"gatewayUuid\":\"" + GW + "\",\"protocol\":7,\"productInfos\":[1,60,0],\"features\":[37]");
        device(AWAY, "elsewhere", "\"productInfos\":[1,4,0],\"features\":[1]");
        // initV2 runs here without connecting, which the first test relies on to see delete fail
        // while cloud messaging is not ready.
        new SmartSdk().initV2(new IoTPlatform());
        devices = SmartSdk.deviceHandler();
        SmartSdk.registerEventCallback((name, type, result) -> events.add(type + ":" + name));
    }

    @AfterAll
    static void stop() {
        TestSdk.stop();
    }

    @Test @Order(1)
    void readsWhatTheSyncStored() throws Exception {
        assertEquals("23 Cloud Message Not Ready", TestSdk.<Boolean>failure(cb -> devices.delete(LAMP, cb))); // before connectService
        TestSdk.connect();
        // Polls until all four devices and both groups are stored, since the reads below check the
        // synced data.
        TestSdk.await(() -> devices.getUserDevices().size() == 4 && DeviceCache.getInstance().getAll(Group.class, Group.class).size() == 2);
        assertEquals(Set.of(LAMP, GW, SENSOR), uuids(devices.getAll())); // the current location's
        assertEquals(Set.of(LAMP, GW, SENSOR, AWAY), uuids(devices.getUserDevices()));
        assertEquals("Lamp", ((Device) devices.get(LAMP)).getLabel());
        assertNull(devices.get("0bad"));
        assertEquals(Set.of(LAMP), uuids(devices.getByGroup(ROOM_A)));
        // LAMP and SENSOR pass both the controllable and the automation filters, while GW and AWAY
        // are left out.
        assertEquals(Set.of(LAMP, SENSOR), uuids(devices.getByControlable()));
        assertEquals(Set.of(LAMP, SENSOR), uuids(devices.getBySupportAutomation())); // device type 3; feature 37
        assertEquals(Set.of(SENSOR), uuids(devices.getSubDevices(GW)));
    }

    @Test @Order(2)
    void updateDeviceLabelWithElementLabels() throws Exception {
        // Element labels go in as a mutable HashMap from element id to label; here element 2
        // becomes "Night".
        Device lamp = (Device) TestSdk.<IoTDevice>result(cb -> devices.updateDeviceLabel(LAMP, "Desk lamp", new HashMap<>(Map.of(2, "Night")), cb));
        assertEquals("Desk lamp", lamp.getLabel());
        assertEquals("Night", lamp.getElementInfos().get(2).getLabel());
        assertEquals(3, lamp.getElementInfos().get(2).getDevType()); // the element's other fields stay
        assertTrue(events.contains("EDU:" + LAMP));
        assertEquals("404 not found", TestSdk.<IoTDevice>failure(cb -> devices.updateDeviceLabel("0bad", "x", null, cb)));
    }

    @Test @Order(3)
    void setDeviceGroupBothWays() throws Exception {
        // Both ways of moving succeed: LAMP with protocol 4 and SENSOR with protocol 7 both end in
        // ROOM_B. An unknown group or device fails with "-1 not found thid device".
        assertEquals(ROOM_B, ((Device) TestSdk.<IoTDevice>result(cb -> devices.setDeviceGroup(LAMP, ROOM_B, cb))).getGroupId()); // protocol 4: device api
        assertEquals(ROOM_B, ((Device) TestSdk.<IoTDevice>result(cb -> devices.setDeviceGroup(SENSOR, ROOM_B, cb))).getGroupId()); // moveDeviceToGroup
        assertEquals(Set.of(LAMP, SENSOR), uuids(devices.getByGroup(ROOM_B)));
        assertTrue(events.contains("EDU:" + SENSOR));
        assertEquals("-1 not found thid device", TestSdk.<IoTDevice>failure(cb -> devices.setDeviceGroup(LAMP, "0bad", cb)));
        assertEquals("-1 not found thid device", TestSdk.<IoTDevice>failure(cb -> devices.setDeviceGroup("0bad", ROOM_A, cb)));
        // AWAY is removed from the cloud only, so the stored copy still exists and the move fails
        // with "-1 failure" instead of the unknown-device text.
        TestSdk.request("device/remove", "{\"uuid\":\"" + AWAY + "\"}"); // gone from the cloud, still stored
        assertEquals("-1 failure", TestSdk.<IoTDevice>failure(cb -> devices.setDeviceGroup(AWAY, ROOM_A, cb)));
    }

    @Test @Order(4)
    void deleteElementDevice() throws Exception {
        // Removing element 2 leaves [1] in both the returned device and the stored one.
        Device gw = (Device) TestSdk.<IoTDevice>result(cb -> devices.deleteElementDevice(GW, 2, cb));
        assertArrayEquals(new int[]{1}, gw.getElementIds());
        assertArrayEquals(new int[]{1}, ((Device) devices.get(GW)).getElementIds());
        assertTrue(events.contains("EDU:" + GW));
        // AWAY has been gone from the cloud since the group test, so this fails with "404 not
        // found".
        assertEquals("404 not found", TestSdk.<IoTDevice>failure(cb -> devices.deleteElementDevice(AWAY, 1, cb)));
    }

    @Test @Order(5)
    void deleteAndForceDelete() throws Exception {
        // After the delete, get no longer finds the device, and a second delete fails with 404.
        assertEquals(true, TestSdk.<Boolean>result(cb -> devices.delete(LAMP, cb))); // no root: done once the cloud removed it
        assertNull(devices.get(LAMP));
        assertTrue(events.contains("EDD:" + LAMP));
        assertEquals("404 not found", TestSdk.<Boolean>failure(cb -> devices.delete(LAMP, cb)));

        // SENSOR has a root: the delete waits up to 5 s for the root's confirmation, which the cloud relays on <userKey>/devrm/<uuid>;
        // it is published until the delete answers, which must come within await's 2 s
        CompletableFuture<IoTDevice> forced = new CompletableFuture<>();
        devices.forceDelete(SENSOR, TestSdk.request(forced));
        IoTMqttHandler relay = new IoTMqttHandler();
        relay.connect("cloud", (topic, payload) -> { });
        String topic = SmartSdk.getUserInformation().get("userKey") + "/devrm/" + SENSOR;
        // Publishing inside the poll repeats the empty payload each round, so a payload sent
        // before the SDK listens does not stall the test.
        TestSdk.await(() -> {
            relay.publish(topic, new byte[0]);
            return forced.isDone();
        });
        relay.disconnect();
        // The forced delete answers with a null device, and SENSOR is no longer stored.
        assertNull(forced.get());
        assertNull(devices.get(SENSOR));
    }

    /**
     * Joins the uuid, the location and a raw fragment of further fields into one JSON object, so
     * the fragment must hold valid members without a leading comma.
     */
    static void device(String uuid, String location, String fields) throws Exception {
        TestSdk.request("device/add", "{\"uuid\":\"" + uuid + "\",\"locationId\":\"" + location + "\"," + fields + "}");
    }

    /**
     * Compares by uuid set, so neither order nor duplicates in the returned collections matter.
     */
    static Set<String> uuids(Collection<IoTDevice> list) {
        return list.stream().map(IoTDevice::getUuid).collect(Collectors.toSet());
    }
}
