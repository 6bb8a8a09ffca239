package jalvelix;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTRadioNwkProxyUsb;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.platform.entity.IoTUsbInfo;
import rogo.iot.module.utils.ByteUtil;

/**
 * Decodes attribute values into platform records. As IoTObjState reads them, data[0] is the
 * attribute id; a string is its byte length then its bytes two to a word (high octet first), like
 * the SSID of a network interface. A null value (attribute not reported) decodes to null.
 */
public class StateDecoder {

    /** data: id string, name string. */
    public IoTSpotifyServiceInfo decodeSpotifyServiceInfo(int[] data) {
        if (data == null) {
            return null;
        }
        // idx is a one-element array so readString can move the shared read position forward; it
        // starts at 1 to skip the attribute id in data[0].
        int[] idx = {1};
        IoTSpotifyServiceInfo info = new IoTSpotifyServiceInfo();
        info.setSpotifyId(readString(data, idx));
        info.setSpotifyName(readString(data, idx));
        return info;
    }

    /** data: mac, product id and product name strings, the radio network count, then their types. */
    public IoTAccessoryUsbDevice decodeAccessoryUsb(int[] data) {
        if (data == null) {
            return null;
        }
        int[] idx = {1};
        String mac = readString(data, idx);
        String productId = readString(data, idx);
        IoTUsbInfo usbInfo = new IoTUsbInfo(readString(data, idx));
        ArrayList<IoTRadioNwkProxyUsb> radios = new ArrayList<>();
        // A value that ends right after the strings has no radio list and decodes with an empty
        // one.
        int count = idx[0] < data.length ? data[idx[0]++] : 0;
        // Stops at the end of the data even when count claims more entries.
        for (int i = 0; i < count && idx[0] < data.length; i++) {
            radios.add(new IoTRadioNwkProxyUsb(data[idx[0]++]));
        }
        return new IoTAccessoryUsbDevice(mac, productId, usbInfo, radios);
    }

    /** Reads the string at idx[0] and moves idx[0] past it; null when the data ends first. */
    private static String readString(int[] data, int[] idx) {
        if (idx[0] >= data.length) {
            return null;
        }
        int length = data[idx[0]++];
        // Example: length 5 needs (5 + 1) / 2 = 3 words. If fewer remain, the result is null and
        // idx[0] stays just past the length word. Length 0 reads no words.
        if (idx[0] + (length + 1) / 2 > data.length) {
            return null;
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int word = data[idx[0] + i / 2];
            // Byte i comes from word i / 2: even i from getUShortB0, odd i from getUShortB1.
            bytes[i] = i % 2 == 0 ? ByteUtil.getUShortB0(word) : ByteUtil.getUShortB1(word);
        }
        idx[0] += (length + 1) / 2;
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
