/*
 * Checks ControlHandler commands end to end. Each test sends a command for device DEV or group
 * GROUP, then reads what the LAN device recorded per element, what topics the observer saw
 * published, or how the callback answered. TestSdk.heard turns the callback into text such as
 * "RepliedStatusSuccess:0" or "Timeout:-1", so each check is a string compare. Before any test,
 * the setup puts a location, device, group and IR library in the cloud, connects the SDK to that
 * location and starts the LAN device.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.DIM;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.FAN_SPEED;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.HSV;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.KELVIN;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.LOCK;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.ON_OFF;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;
import standin.LanDeviceStandIn;

/** ControlHandler through the facade, against a LAN device stand-in, the cloud stand-in and the in-process broker. */
class ControlTest {
    /**
     * DEV is the device uuid and EID its numeric id. GROUP_EID is the id that group commands are
     * published under, as the topic check in the group test shows.
     */
    static final String LOC = "10ca7e01", DEV = "a1b2c3d4e5f6", GROUP = "9e0c1a55";
    static final int EID = 257, GROUP_EID = 49153;
    /**
     * The device has elements 1 and 2, productId "ir-01" and a cameraInfo block that the remote
     * and camera tests read back. Its locationId matches LOC, so connecting loads it.
     */
    static final String DEVICE = "{\"uuid\":\"" + DEV + "\",\"eid\":" + EID + ",\"elementIds\":[1,2],\"productId\":\"ir-01\","
            + "\"productInfos\":[7,3,5],\"features\":[1],\"locationId\":\"" + LOC + "\","
            + "\"cameraInfo\":{\"vendor\":\"acme\",\"cameraId\":\"cam-9\",\"streamUrl\":\"rtsp://cam-9\"}}";
    /**
     * Answers as DEV with id EID and elements 1 and 2. It keeps the last values each element
     * received, which getValues returns as the attribute followed by its values.
     */
    static final LanDeviceStandIn lan = new LanDeviceStandIn(DEV, EID, 1, 2);
    /**
     * A second broker client subscribed to every topic ("#"), recording only topic names for the
     * group, scenario and cloud-control checks.
     */
    static final IoTMqttHandler observer = new IoTMqttHandler();
    static final List<String> published = new CopyOnWriteArrayList<>();
    static ControlHandler control;

    @BeforeAll
    static void start() throws Exception {
        TestSdk.signedIn();
        TestSdk.request("location/add", "{\"uuid\":\"" + LOC + "\"}");
        TestSdk.request("device/add", DEVICE);
        TestSdk.request("group/add", "{\"uuid\":\"" + GROUP + "\",\"eid\":" + GROUP_EID + "}");
        TestSdk.request("irremote/add", "{\"id\":\"3/7/5\",\"library\":{\"2\":{\"protocol\":9,\"name\":\"TV 2\"},"
                + "\"1\":{\"protocol\":4,\"name\":\"TV\",\"codes\":[\"0a\",\"0b\"]}}}");
        // signed in: the start loads the location, device and group and connects the broker
        TestSdk.connect(LOC);
        control = SmartSdk.controlHandler();
        // Started after the SDK connects, on a name built from "rogo_" and the location uuid.
        lan.start("rogo_" + LOC);
        observer.connect("observer", (topic, payload) -> published.add(topic));
        observer.subscribe("#");
    }

    @AfterAll
    static void stop() throws Exception {
        observer.disconnect();
        lan.stop();
        TestSdk.stop();
    }

    @Test
    void attributeCommandsChangeTheDeviceAndReportItsReply() throws Exception {
        // Dim 0.5 and kelvin 1.0 arrive as 500 and 6500 on both elements, and the on flag sets
        // ON_OFF to 1.
        assertEquals("RepliedStatusSuccess:0", TestSdk.heard(a -> control.controlDimKelvin(DEV, true, 0.5f, 1f, a)));
        for (int element : new int[]{1, 2}) { // dim and kelvin control all channels
            assertArrayEquals(new int[]{DIM, 500}, lan.getValues(element, DIM));
            assertArrayEquals(new int[]{KELVIN, 6500}, lan.getValues(element, KELVIN));
            assertArrayEquals(new int[]{ON_OFF, 1}, lan.getValues(element, ON_OFF));
        }

        // Hue 120.4 reaches the device as 120 with no fraction, while saturation 50 and value 80
        // pass unchanged.
        assertEquals("RepliedStatusSuccess:0", TestSdk.heard(a -> control.controlLightHsv(DEV, true, new float[]{120.4f, 50, 80}, a)));
        assertArrayEquals(new int[]{HSV, 120, 50, 80}, lan.getValues(1, HSV));

        // Eleven values. The device records SETTING with EQUALIZER as its first value, and
        // afterward the cache's object state for EID holds the same array.
        int[] eq = {3, 1, 0, -2, 5, 1, 1, 1500, 1400, 1300, 1200};
        assertEquals("RepliedStatusSuccess:0", TestSdk.heard(a -> control.setEqualizerSetting(DEV, eq, a)));
        assertEquals(ControlHandlerImpl.EQUALIZER, lan.getValues(1, ControlHandlerImpl.SETTING)[1]);
        assertArrayEquals(eq, DeviceCache.getObjState(EID).getEqSetting()); // the SDK reads back what it sent
    }

    @Test
    void channelCommandsTargetTheirElements() throws Exception {
        // The array form switches elements 1 and 2 off. The single-element form then turns only
        // element 2 back on and leaves 1 at 0.
        assertEquals("RepliedStatusSuccess:0", TestSdk.heard(a -> control.controlDevicePower(DEV, new int[]{1, 2}, false, a)));
        assertArrayEquals(new int[]{ON_OFF, 0}, lan.getValues(2, ON_OFF));
        assertEquals("RepliedStatusSuccess:0", TestSdk.heard(a -> control.controlDevicePower(DEV, 2, true, a)));
        assertArrayEquals(new int[]{ON_OFF, 0}, lan.getValues(1, ON_OFF));
        assertArrayEquals(new int[]{ON_OFF, 1}, lan.getValues(2, ON_OFF));
        // sendAndroidKeyCode takes the cached device object rather than a uuid; key code 24 lands
        // as KEY_CODE on element 1.
        assertEquals("RepliedStatusSuccess:0", TestSdk.heard(a -> control.sendAndroidKeyCode(DeviceCache.findDevice(DEV), 24, a)));
        assertArrayEquals(new int[]{ControlHandlerImpl.KEY_CODE, 24}, lan.getValues(1, ControlHandlerImpl.KEY_CODE));
    }

    @Test
    void locateAndSelfTestsAskTheDevice() throws Exception {
        // Both locate calls target element 2. The four-argument call with 9 is refused, so its
        // callback gets false while the plain call gets true.
        CompletableFuture<Boolean> located = new CompletableFuture<>(), refused = new CompletableFuture<>();
        control.locatePositionDevice(DEV, 2, located::complete);
        control.locatePositionDevice(DEV, 2, 9, refused::complete);
        assertTrue(located.get(3, TimeUnit.SECONDS));
        assertFalse(refused.get(3, TimeUnit.SECONDS));

        // Sets LOCK to 1 on element 1 first, so the self-test report has a known state to check.
        TestSdk.heard(a -> control.controlLock(DEV, 1, a));
        List<HashMap<String, IoTSelfTestResult>> answers = new CopyOnWriteArrayList<>();
        control.requestSelfTestDevice(DEV, 0, 1, new RequestCallback<HashMap<String, IoTSelfTestResult>>() {
            public void onSuccess(HashMap<String, IoTSelfTestResult> r) {
                answers.add(r);
            }

            public void onFailure(int code, String message) {
            }
        });
        // The callback fires twice: first an empty map, then the report keyed by element id as a
        // string, where "1" holds LOCK 1.
        TestSdk.await(() -> answers.size() == 2);
        assertTrue(answers.get(0).isEmpty()); // the status, then the report
        assertArrayEquals(new int[]{LOCK, 1}, answers.get(1).get("1").getStates().get(LOCK));
        // The network form answers once, with a single entry for element 1.
        HashMap<String, IoTSelfTestResult> nwk = TestSdk.<HashMap<String, IoTSelfTestResult>>result(cb -> control.requestSelfTestDeviceNwk(DEV, 1, 1, cb));
        assertEquals(1, nwk.size());
        assertArrayEquals(new int[]{LOCK, 1}, nwk.get("1").getStates().get(LOCK)); // element 1's state as the device keeps it
    }

    @Test
    void groupAndScenarioArePublishedOnTheLocationTopics() throws Exception {
        // No group member answers, so the call ends in a timeout after 300 ms. Meanwhile exactly
        // two publishes reach the group command topic built from LOC and GROUP_EID.
        assertEquals("Timeout:-1", TestSdk.heard(300, a -> control.controlGroupPower(GROUP, true, 300, a)));
        assertEquals(2, published.stream().filter(t -> t.endsWith("/RG/loc/" + LOC + "/" + GROUP_EID + "/cmd")).count());
        // The scenario is published on the location command topic under id 49152, and its call
        // also ends in a timeout.
        assertEquals("Timeout:-1", TestSdk.heard(300, a -> control.activeScenario("movie-night", a)));
        assertTrue(published.stream().anyMatch(t -> t.endsWith("/RG/loc/" + LOC + "/49152/cmd")));
    }

    @Test
    void refusedUnknownAndMismatchedCommandsFail() throws Exception {
        // Element 9 is not one of the device's elements; the device replies with REFUSED, and the
        // SDK passes that code on as RepliedStatusFailure.
        assertEquals("RepliedStatusFailure:" + LanDeviceStandIn.REFUSED, TestSdk.heard(a -> control.controlDevicePower(DEV, 9, true, a)));
        // An unknown uuid fails with input code 10; two element ids against one value fail with
        // code 2.
        assertEquals("FailureByInput:10", TestSdk.heard(a -> control.controlMode("no-such-device", 1, a)));
        assertEquals("FailureByInput:2", TestSdk.heard(a -> control.controlDeviceAttribute(DEV, new int[]{1, 2}, new int[]{1}, a)));
    }

    @Test
    void silentDeviceEndsInTimeout() throws Exception {
        // Muted, the device still records commands but sends no reply. The finally unmutes it so
        // the other tests, which share this device, get answers.
        lan.setMute(true);
        try {
            assertEquals("Timeout:-1", TestSdk.heard(300, a -> control.controlLock(DEV, 7, a)));
            assertArrayEquals(new int[]{LOCK, 7}, lan.getValues(1, LOCK)); // received, not answered
        } finally {
            lan.setMute(false);
        }
    }

    @Test
    void withLocalControlDisabledTheFrameGoesToTheCloud() throws Exception {
        // Undone by setting LocalControlConfig.enabled back to true in the finally, so the tests
        // that follow use the LAN path again.
        SmartSdk.disableLocalControl();
        try {
            assertEquals("Timeout:-1", TestSdk.heard(300, a -> control.controlFanSpeed(DEV, 4, a)));
        } finally {
            LocalControlConfig.enabled = true;
        }
        // The command appears on the device command topic built from LOC and EID, and the LAN
        // device never recorded FAN_SPEED 4.
        assertTrue(published.stream().anyMatch(t -> t.endsWith("/RG/dev/" + LOC + "/" + EID + "/cmd")));
        assertFalse(lan.getValues(1, FAN_SPEED) != null && lan.getValues(1, FAN_SPEED)[1] == 4);
    }

    @Test
    void remoteAndCameraInfoComeFromTheCloud() throws Exception {
        // The library lists entry "2" before "1", yet the remote returned is entry 1, "TV", with
        // its two codes.
        IoTIrRemote remote = TestSdk.<IoTIrRemote>result(cb -> control.getDeviceRemote(DEV, cb));
        assertEquals("TV", remote.getName()); // the library's lowest id
        assertArrayEquals(new String[]{"0a", "0b"}, remote.getCodes());
        // The camera id comes from the cameraInfo in DEVICE; an unknown uuid fails with a message
        // starting "404".
        assertEquals("cam-9", TestSdk.<IoT3rdCameraInfo>result(cb -> control.get3rdCameraInfo(DEV, cb)).getCameraId());
        assertTrue(TestSdk.<IoT3rdCameraInfo>failure(cb -> control.get3rdCameraInfo("no-such-device", cb)).startsWith("404"));
    }
}
