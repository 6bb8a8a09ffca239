package jalvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.DIM;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.HUMID;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.KELVIN;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.ON_OFF;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.TEMP;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.handler.StateHandler;
import standin.LanDeviceStandIn;

/** StateHandler through the facade against a LAN device stand-in whose elements are 3 and 4 (so nwkAddr matters). */
class StateTest {
    static final String LOC = "57a7e10c", DEV = "5ea7e0a1b2c3";
    static final int EID = 770;
    /**
     * Serves elements 3 and 4 only, so a value lands on the right element only when the SDK
     * addresses it by nwkAddr. It is started last in start, after the SDK has connected.
     */
    static final LanDeviceStandIn lan = new LanDeviceStandIn(DEV, EID, 3, 4);
    /**
     * One recorder per state callback, each entry "device:element:value[0]=value[1]". They are
     * copy-on-write because callbacks add to them on SDK threads while the test reads them.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>(), heard2 = new CopyOnWriteArrayList<>();
    static StateHandler state;

    @BeforeAll
    static void start() throws Exception {
        TestSdk.signedIn();
        TestSdk.request("device/add", "{\"uuid\":\"" + DEV + "\",\"eid\":" + EID + ",\"elementIds\":[3,4]}");
        TestSdk.connect(LOC);
        SmartSdk.registerDeviceStateCallback((dev, elm, value) -> heard.add(dev + ":" + elm + ":" + value[0] + "=" + value[1]));
        // A second callback, so the tests can check that every registered callback hears the same
        // updates, not only the first.
        SmartSdk.registerDeviceStateCallback((dev, elm, value) -> heard2.add(dev + ":" + elm + ":" + value[0] + "=" + value[1]));
        state = SmartSdk.stateHandler();
        lan.start("rogo_" + LOC);
    }

    @AfterAll
    static void stop() throws Exception {
        lan.stop();
        TestSdk.stop();
    }

    @BeforeEach
    void forget() {
        heard.clear();
        heard2.clear();
    }

    @Test
    void pingWithCallbackUpdatesTheElementsAndEveryStateCallback() throws Exception {
        lan.setValues(3, ON_OFF, 1);
        lan.setValues(3, DIM, 420);
        lan.setValues(3, KELVIN, 3100);
        lan.setValues(3, 0xB001, 0x0102, 0x0304);
        lan.setValues(4, TEMP, 23);
        IoTObjState s = ping();
        // The callback hands over the cached object itself, so the cache and the result are the
        // same instance.
        assertSame(s, state.getObjState(DEV));
        assertTrue(s.isOn());
        assertEquals(420, s.getDim()); // element 3: nwkAddr, not the element 1/2 fallback
        assertEquals(3100, s.getKelvin());
        assertEquals("1.2.3.4", s.getFwVersionString());
        assertEquals(23f, s.getElementState(4).getTemp());
        // As set above, dim on element 3 is heard as key 2 and temperature on element 4 as key 7.
        assertTrue(heard.containsAll(List.of(DEV + ":3:2=420", DEV + ":4:7=23")));
        // Compared as sets, so neither the order of the calls nor duplicates matter, only that
        // both callbacks heard the same entries.
        assertEquals(new HashSet<>(heard), new HashSet<>(heard2));

        heard.clear();
        lan.setValues(4, HUMID, 61);
        // With no callback to wait on, the result shows only in the recorders, which TestSdk.await
        // polls for up to 2 s; humidity arrives as key 8.
        state.pingDeviceState(DEV);
        // without a callback too; an unchanged value is still told
        TestSdk.await(() -> heard.containsAll(List.of(DEV + ":3:2=420", DEV + ":4:8=61")));
    }

    @Test
    void silentOrUnknownDeviceEndsInFailure() throws Exception {
        lan.setMute(true);
        try {
            assertEquals("20 Timeout", TestSdk.<IoTObjState>failure(cb -> state.pingDeviceState(DEV, cb)));
        } finally {
            lan.setMute(false);
        }
        // A uuid the SDK never learned fails with code 10 and leaves nothing cached.
        assertEquals("10 Caching not found", TestSdk.<IoTObjState>failure(cb -> state.pingDeviceState("no-such-device", cb)));
        assertNull(state.getObjState("no-such-device"));
    }

    @Test
    void controlReplyCarriesTheDeviceState() throws Exception {
        lan.setValues(3, ON_OFF, 0);
        // A ping first, so the cache holds "off" before the command turns it on.
        assertFalse(ping().isOn());
        lan.setValues(3, DIM, 777); // changed on the device: the SDK learns it from the command's reply
        // The command is acked as RepliedStatusSuccess with result 0. Its reply, not a ping, is
        // what updates the cache and the callbacks checked below.
        assertEquals("RepliedStatusSuccess:0", TestSdk.heard(a -> SmartSdk.controlHandler().controlDevicePower(DEV, 3, true, a)));
        assertTrue(state.getObjState(DEV).isOn());
        assertEquals(777, state.getObjState(DEV).getDim());
        assertTrue(heard.contains(DEV + ":3:2=777"));
    }

    @Test
    void logPingKeepsTheReadingsOfTheRange() throws Exception {
        // Readings at times 100, 200 and 300; time 200 has both a temperature and a humidity.
        lan.addReading(100, TEMP, 21);
        lan.addReading(200, TEMP, 22);
        lan.addReading(200, HUMID, 50);
        lan.addReading(300, TEMP, 23);
        // Only the time-200 readings fall in 150 to 250. The answer comes back asynchronously, so
        // the test waits for getSensorLog to return non-null.
        state.pingLogSensorDevice(DEV, 150, 250);
        TestSdk.await(() -> state.getSensorLog(DEV, 150, 250) != null);
        assertEquals("200,7,22 200,8,50", readings(state.getSensorLog(DEV, 150, 250)));
        assertNull(state.getSensorLog(DEV, 0, 150)); // not asked for yet

        // The whole range again, this time for TEMP only.
        state.pingLogSensorDevice(DEV, 0, 1000, TEMP);
        TestSdk.await(() -> state.getSensorLog(DEV, 0, 100) != null); // 100 is kept once the answer is in
        assertEquals("100,7,21 200,7,22 300,7,23", readings(state.getSensorLog(DEV, 0, 1000, TEMP)));
        // Humidity was asked for only by the earlier 150 to 250 request, yet it is expected back
        // for 0 to 1000. So a later answer adds to the kept readings instead of replacing them.
        assertEquals("200,8,50", readings(state.getSensorLog(DEV, 0, 1000, HUMID)));
    }

    @Test
    void stateDecoderReadsSpotifyAndAccessoryUsbAttributes() throws Exception {
        // Each string becomes its byte count followed by its packed words; "sp-42" gives 5 and
        // then three words, the last one padded with a zero low octet.
        lan.setValues(3, words(0xB1B1, "sp-42", "Kitchen"));
        // The trailing ints go in as single words; the test then expects two radio proxies, with
        // types 3 and 1.
        lan.setValues(3, words(0xB402, "aa:bb:cc", "dongle-3", "Zig", 2, 3, 1));
        IoTObjState s = ping();
        assertEquals("{\"spotifyId\":\"sp-42\",\"spotifyName\":\"Kitchen\"}", new JsonCodec().toJson(s.getSpotifyServiceInfo()));
        IoTAccessoryUsbDevice usb = s.getAccessoryUsbs().iterator().next();
        assertEquals(List.of("aa:bb:cc", "dongle-3", "Zig", 3, 1), List.of(usb.getMac(), usb.getProductId(),
                usb.getUsbInfo().getProductName(), usb.getRadioNwkProxyUsbs().get(0).getRadioNwkType(), usb.getRadioNwkProxyUsbs().get(1).getRadioNwkType()));
        assertEquals(1, s.getAccessoryUsbs().size());
    }

    /**
     * Pings with a callback and returns the state it receives; a failure comes back as an
     * AssertionError "code message".
     */
    static IoTObjState ping() throws Exception {
        return TestSdk.<IoTObjState>result(cb -> state.pingDeviceState(DEV, cb));
    }

    /**
     * Joins each reading's ints with commas and the readings with spaces; for example, {200,7,22}
     * and {200,8,50} give "200,7,22 200,8,50".
     */
    static String readings(IoTLogSensor log) {
        return log.getReadings().stream().map(r -> Arrays.stream(r).mapToObj(String::valueOf)
                .collect(Collectors.joining(","))).collect(Collectors.joining(" "));
    }

    /** {attribute, items...}: a string as its byte length and its bytes two to a word (high octet first), an int as is. */
    static int[] words(int attribute, Object... items) {
        List<Integer> w = new ArrayList<>(List.of(attribute));
        for (Object item : items) {
            // An Integer goes in as one word, with no length word before it.
            if (item instanceof Integer) {
                w.add((Integer) item);
                continue;
            }
            // Encoded as UTF-8, so the length word counts bytes, not characters.
            byte[] b = ((String) item).getBytes(StandardCharsets.UTF_8);
            w.add(b.length);
            // Two bytes per word, high octet first; an odd last byte gets a zero low octet, so
            // "abc" gives 3, 0x6162, 0x6300.
            for (int i = 0; i < b.length; i += 2) w.add((b[i] & 0xff) << 8 | (i + 1 < b.length ? b[i + 1] & 0xff : 0));
        }
        return w.stream().mapToInt(Integer::intValue).toArray();
    }
}
