// Stand-in for a wile device nearby: advertises on the platform stand-in's in-process BLE medium, serves the wile GATT service and answers the wile protocol from the frames it gets.
package standin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.json.JSONObject;

import jalvelix.ApiConfig;
import jalvelix.BleUuids;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.ble.IoTBleConnection;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.utils.ByteUtil;

/**
 * Frames in: bytes 1-2 the message type and command, 3-4 two values, the items from byte 5 (int:
 * 4 bytes, big-endian; pair: two ints; text or bytes: a 2-byte length, then the bytes; int array:
 * a 2-byte count, then ints). Frames out: byte 0 is 13, then the same layout.
 * Answers, as notifications: its id and factory state; the
 * status of its wifi interface (type 2, number 0); one result per network it was given; an ack
 * (type 15, command 32, byte 4 the command) for each setting it takes; a status frame (14 done,
 * 15 refused) for the mesh keys and each join part, carrying the part's step. It joins a wifi it
 * was given (open, or a password of 8 or more characters). With the mesh keys it learns the id of
 * a cloud config; once it has a wifi it claims it: reads the config from the cloud stand-in, adds
 * itself as a device there, advertises as provisioned for the app that posted it and, standing in
 * for the cloud's push, publishes "<user key or location>/cfgack/<config id>" with its id on the
 * in-process broker. A finished join or claim ends its reset state (factory state 1). It runs firmware
 * 1.0.0; OTA mode turned on with a version makes it run that version (the download is not simulated),
 * and a firmware block request is answered with the block number and the version it runs.
 */
public class WilePeripheralStandIn implements IoTBleConnection.Peripheral {
    /** Factory states: 0 reset (full setup), 2 reset (cloud config), 1 configured. */
    public static final int RESET = 0, RESET_CLOUD_CONFIG = 2, CONFIGURED = 1;
    public static final int WIFI_CONNECTED = 1, WIFI_NOT_CONNECTED = 4;

    private final String mac;
    private final String deviceId;
    private final String modelId;
    private volatile int factoryState;
    private final Map<String, Integer> networks = new ConcurrentHashMap<>();
    private final Set<Integer> refused = ConcurrentHashMap.newKeySet();
    private final Map<String, String> held = new ConcurrentHashMap<>();
    private BlePeripheralStandIn advert;
    private boolean on;
    private volatile int links;

    /** deviceId: 12 bytes as hex, also its uuid in the cloud once it claims a cloud config. */
    public WilePeripheralStandIn(String mac, String deviceId, String modelId, int factoryState) {
        this.mac = mac;
        this.deviceId = deviceId;
        this.modelId = modelId;
        this.factoryState = factoryState;
        held.put("firmware", "1.0.0");
        advert = new BlePeripheralStandIn(mac, -60).serviceUuids(BleUuids.UNPROV_ACTIVE_SERVICE).name("RG_" + modelId + "_" + deviceId);
    }

    /** A network its wifi scan finds (authMode 0: open). */
    public WilePeripheralStandIn network(String ssid, int authMode) {
        networks.put(ssid, authMode);
        return this;
    }

    /** Refuses this command from now on: a failure status for the mesh keys and joins, no ack for the others. */
    public WilePeripheralStandIn refuse(int command) {
        refused.add(command);
        return this;
    }

    /** In range: advertising and connectable. */
    public synchronized void start() {
        on = true;
        advert.startAdvertising();
        IoTBleConnection.inRange(this);
    }

    public synchronized void stop() {
        on = false;
        advert.stopAdvertising();
        IoTBleConnection.outOfRange(this);
    }

    /**
     * Advertises as provisioned: the mesh provisioning service and manufacturer data of a key
     * byte and the 12 uuid bytes, each raised by the key byte plus the checksum of the app id.
     */
    public synchronized void provisioned(String uuidHex, String appIdHex) {
        byte[] id = ByteUtil.hexToBytes(uuidHex);
        byte[] data = new byte[13];
        data[0] = ByteUtil.randomBytes(1)[0];
        byte shift = (byte) (data[0] + ByteUtil.getCheckSum(ByteUtil.hexToBytes(appIdHex)));
        for (int i = 0; i < 12; i++) data[1 + i] = (byte) (id[i] + shift);
        advert.stopAdvertising();
        advert = new BlePeripheralStandIn(mac, -60).serviceUuids(BleUuids.PROV_SERVICE).add(0xff, data);
        if (on) advert.startAdvertising();
    }

    /** What it was given: cloudUrl, httpCert, mqttHost, mqttCert, meshUuid, wifi, cloudConfig, uuid (from the join), ota (on/off); firmware. */
    public String get(String name) {
        return held.get(name);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getFactoryState() {
        return factoryState;
    }

    public boolean isConnected() {
        return links > 0;
    }

    @Override
    public String getMac() {
        return mac;
    }

    @Override
    public boolean hasCharacteristic(UUID service, UUID characteristic) {
        return service.equals(BleUuids.SERVICE)
                && (characteristic.equals(BleUuids.WRITE_CHARACTERISTIC) || characteristic.equals(BleUuids.NOTIFY_CHARACTERISTIC));
    }

    @Override
    public synchronized void onLink(boolean up) {
        links += up ? 1 : -1;
    }

    @Override
    public void onWrite(UUID characteristic, byte[] frame, BiConsumer<UUID, byte[]> notify) {
        if (!characteristic.equals(BleUuids.WRITE_CHARACTERISTIC) || frame.length < 5) return;
        ByteBuffer in = ByteBuffer.wrap(frame, 5, frame.length - 5), out = ByteBuffer.allocate(512);
        Runnable send = () -> notify.accept(BleUuids.NOTIFY_CHARACTERISTIC, Arrays.copyOf(out.array(), out.position()));
        int type = frame[1], cmd = frame[2];
        boolean refuse = refused.contains(cmd);
        if (type == 4 && (cmd == 4 || cmd == 5)) {
            int step = 0;
            if (cmd == 4) {
                byte[] appKey = key(in); // then the key sums (less appKey: the mesh id)
                if (!refuse) held.put("cloudConfig", ByteUtil.bytesToHex(appKey));
            } else {
                in.getInt();
                step = in.getInt();
                if (step == 2 && !refuse) {
                    text(in);
                    held.put("uuid", text(in));
                }
                if ((step == 8 || step == 9) && !refuse) factoryState = CONFIGURED;
            }
            notify.accept(BleUuids.NOTIFY_CHARACTERISTIC, new byte[]{(byte) (refuse ? 15 : 14), 4, (byte) cmd, 0, (byte) step});
            if (cmd == 4 && !refuse) claimWhenOnline();
            return;
        }
        if (refuse) return;
        if (type == 4 && cmd == -32) {
            item(head(out, 4, -32, 0, 0), deviceId).putInt(factoryState).putInt(0);
            send.run();
        } else if (type == 15 && cmd == 2) {
            head(out, 15, 2, 2, 0).putShort((short) 1).putInt(held.containsKey("wifi") ? WIFI_CONNECTED : WIFI_NOT_CONNECTED);
            send.run();
        } else if (type == 15 && cmd == 32) {
            networks.forEach((ssid, auth) -> {
                item(head(out, 15, 33, 0, auth), ssid);
                send.run();
            });
        } else if (type == 15 && cmd == -3) {
            item(head(out, 15, -3, in.getInt(), 0), held.get("firmware"));
            send.run();
        } else if (type == 15 && take(cmd, in)) {
            head(out, 15, 32, 0, cmd);
            send.run();
            if (cmd == 34) claimWhenOnline();
        }
    }

    /** Keeps what a setting command carries; false for a command it does not know or a wifi it cannot join. */
    private boolean take(int cmd, ByteBuffer in) {
        switch (cmd) {
            case 34:
                in.getLong(); // the pair
                String ssid = text(in), pwd = text(in);
                Integer auth = networks.get(ssid);
                if (auth == null || (auth != 0 && pwd.length() < 8)) return false;
                held.put("wifi", ssid);
                return true;
            case -128:
                held.put("cloudUrl", text(in));
                return true;
            case -127:
            case -123:
                String name = cmd == -127 ? "httpCert" : "mqttCert";
                in.getInt();
                int part = in.getInt();
                String data = text(in);
                held.put(name, part == 1 ? data : held.getOrDefault(name, "") + data);
                return true;
            case -124:
                in.getLong(); // the pair
                held.put("mqttHost", text(in));
                return true;
            case -122:
                held.put("meshUuid", text(in));
                return true;
            case -4:
                in.getInt();
                boolean otaOn = in.getInt() == 1;
                // the version is sent only when the app gives one
                String version = in.hasRemaining() ? text(in) : "";
                held.put("ota", otaOn ? "on" : "off");
                if (otaOn && !version.isEmpty()) held.put("firmware", version);
                return true;
            default:
                return false;
        }
    }

    /** One key item: a type byte, a flag byte, a 2-byte length and the bytes. */
    private static byte[] key(ByteBuffer b) {
        b.get();
        b.get();
        byte[] k = new byte[b.getShort()];
        b.get(k);
        return k;
    }

    /** A text or bytes item: a 2-byte length, then the bytes (as UTF-8). */
    private static String text(ByteBuffer in) {
        byte[] b = new byte[in.getShort() & 0xffff];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Starts a notification in out: 13, the type, the command and the two values. */
    private static ByteBuffer head(ByteBuffer out, int type, int cmd, int v1, int v2) {
        return out.clear().put(new byte[]{13, (byte) type, (byte) cmd, (byte) v1, (byte) v2});
    }

    /** Adds a text item: a 2-byte length, then UTF-8. */
    private static ByteBuffer item(ByteBuffer out, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        return out.putShort((short) b.length).put(b);
    }

    private void claimWhenOnline() {
        String configId = held.get("cloudConfig");
        if (configId == null || !held.containsKey("wifi") || held.putIfAbsent("claimed", configId) != null) return;
        Thread t = new Thread(() -> {
            try {
                JSONObject config = new JSONObject(http("cloudconfig/get/" + configId, null)).getJSONObject("config");
                String key = config.getString("token");
                http("device/add?key=" + key, new JSONObject().put("uuid", deviceId).put("productId", modelId).put("mac", mac)
                        .put("locationId", config.opt("locationId")).put("label", config.opt("deviceLabel"))
                        .put("groupId", config.opt("deviceGroupId")).toString());
                factoryState = CONFIGURED;
                provisioned(deviceId, config.getString("fromId"));
                String prefix = config.getString("locationId");
                try {
                    prefix = new JSONObject(http("user/get?key=" + key, null)).optString("userKey", prefix);
                } catch (IOException noUserRecord) {
                    // the app's topics then start with the location, as CloudController.getTopicPrefix
                }
                IoTMqttHandler cloud = new IoTMqttHandler();
                cloud.connect("cloud", (topic, payload) -> { });
                cloud.publish(prefix + "/cfgack/" + configId, deviceId.getBytes(StandardCharsets.UTF_8));
                cloud.disconnect();
            } catch (IOException | RuntimeException e) {
                ILogR.E("WilePeripheralStandIn", "claim of cloud config failed", configId, e);
            }
        }, "WilePeripheralStandIn-claim");
        t.setDaemon(true);
        t.start();
    }

    private static String http(String pathAndQuery, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(ApiConfig.baseUrl + pathAndQuery).toURL().openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() / 100 != 2) throw new IOException(c.getResponseCode() + " for " + pathAndQuery);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
