/*
 * Checks two entity rules. The first is how IoTSmartDevice.addNext orders a linked list of found
 * devices by signal strength. The second is how IoTObjState decodes packed attribute words of an
 * element state block into firmware text and network connectivities, and how both answers depend
 * on the network address set on the state.
 */
package rogo.iot.module.rogocore.sdk.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import jalvelix.JsonCodec;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;

class EntityRulesTest {

    private static IoTSmartDevice found(String mac, int rssi) {
        // Every device built here has an empty byte payload and the same connect type, so rssi is
        // the only thing that sets its place in the list.
        return new IoTSmartDevice(mac, null, rssi, new byte[0], IoTSmartDevice.TypeConnect.WILEDIRECTBLE_ACTIVE);
    }

    @Test
    void addNextKeepsDescendingRssiWithTiesAfterEarlierArrivals() {
        // Traced: a goes in at -60, b at -50 goes before a, c at -50 ties with b and follows it, d
        // at -70 goes last, and e at -40 goes first, giving e b c a d.
        IoTSmartDevice head = found("head", 0);
        head.addNext(found("a", -60));
        head.addNext(found("b", -50));
        head.addNext(found("c", -50));
        head.addNext(found("d", -70));
        head.addNext(found("e", -40));
        List<String> order = new ArrayList<>();
        // The walk starts at head.getNext(), so head itself is not in the list.
        for (IoTSmartDevice d = head.getNext(); d != null; d = d.getNext()) {
            order.add(d.getMac());
        }
        assertEquals(List.of("e", "b", "c", "a", "d"), order);
    }

    @Test
    void objStateReadsNetworkInterfacesAndFirmwareFromAttributeWords() {
        IoTObjState state = new IoTObjState("dev-1");
        IoTElmStateBlock block = new IoTElmStateBlock(7);
        // attribute id, interface no, type, status, auth, strength, ssid length 5 ("home1"), ssid words, ip type 1, ip words
        block.putState(0xB010, new int[]{0xB010, 1, 2, 1, 3, 80, 5, ('h' << 8) | 'o', ('m' << 8) | 'e', '1' << 8, 1, (192 << 8) | 168, (1 << 8) | 20});
        block.putState(0xB011, new int[]{0xB011, 2, 1, 0, 0, 0, 0, 0});
        block.putState(0xB001, new int[]{0xB001, (1 << 8) | 2, (3 << 8) | 4});
        state.addIoTElementState(block);

        // Before the address is set, the state returns "..." with all four version parts empty.
        assertEquals("...", state.getFwVersionString());
        state.setNwkAddr(7);
        // Word (1 << 8) | 2 splits into its high and low bytes 1 and 2, and (3 << 8) | 4 into 3
        // and 4, which gives 1.2.3.4.
        assertEquals("1.2.3.4", state.getFwVersionString());
        Collection<IoTNetworkConnectivity> nets = state.getNetworkConnectivities();
        assertEquals(2, nets.size());
        // The assertions assume iteration yields interface 1, from attribute 0xB010, first.
        JSONObject wifi = new JSONObject(new JsonCodec().toJson(nets.iterator().next()));
        assertEquals(1, wifi.getInt("infNo"));
        assertEquals(80, wifi.getInt("strength"));
        // Each SSID word packs two characters, high byte first; the stated length 5 drops the zero
        // low byte of the last word, which leaves home1.
        JSONArray ssid = wifi.getJSONArray("data");
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < ssid.length(); i++) {
            name.append((char) ssid.getInt(i));
        }
        assertEquals("home1", name.toString());
        // The two ip words unpack to the bytes 192, 168, 1 and 20; as signed bytes, 192 and 168
        // read as -64 and -88.
        assertEquals(List.of(-64, -88, 1, 20), wifi.getJSONArray("ipV4").toList());

        state.setNwkAddr(9);
        // With address 9 instead of the block's 7, the state returns null rather than an empty
        // collection.
        assertNull(state.getNetworkConnectivities());
    }
}
