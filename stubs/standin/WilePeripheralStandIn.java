// Stand-in for a wile device nearby: advertises on the platform stand-in's in-process BLE medium, serves the wile GATT service and answers the wile protocol from the frames it gets.
package standin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONObject;

import jalvelix.ApiConfig;
import jalvelix.BleUuids;
import jalvelix.MsgBlockBuilder;
import jalvelix.MsgBlockParser;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.ble.IoTBleConnection;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.utils.ByteUtil;

/**
 * Frames in: bytes 1-2 the message type and command, 3-4 two values, the items from byte 5 (as
 * MsgBlockBuilder.begin lays them out). Answers, as notifications: its id and factory state; the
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
    public void onWrite(UUID characteristic, byte[] v, BiConsumer<UUID, byte[]> notify) {
        if (!characteristic.equals(BleUuids.WRITE_CHARACTERISTIC) || v.length < 5) return;
        Consumer<MsgBlockBuilder> send = b -> notify.accept(BleUuids.NOTIFY_CHARACTERISTIC, b.finish());
        MsgBlockParser in = new MsgBlockParser();
        in.parse(v);
        int type = v[1], cmd = v[2];
        boolean refuse = refused.contains(cmd);
        if (type == 4 && (cmd == 4 || cmd == 5)) {
            int step = 0;
            if (cmd == 4) {
                byte[] appKey = key(ByteBuffer.wrap(v, 5, v.length - 5)); // then the key sums (less appKey: the mesh id)
                if (!refuse) held.put("cloudConfig", ByteUtil.bytesToHex(appKey));
            } else {
                step = in.getIntPair()[1];
                if (step == 2 && !refuse) {
                    in.getText();
                    held.put("uuid", in.getText());
                }
                if ((step == 8 || step == 9) && !refuse) factoryState = CONFIGURED;
            }
            notify.accept(BleUuids.NOTIFY_CHARACTERISTIC, new byte[]{(byte) (refuse ? 15 : 14), 4, (byte) cmd, 0, (byte) step});
            if (cmd == 4 && !refuse) claimWhenOnline();
            return;
        }
        if (refuse) return;
        MsgBlockBuilder out = new MsgBlockBuilder();
        if (type == 4 && cmd == -32) {
            out.begin((byte) 13, (byte) 4, (byte) -32);
            out.putString(deviceId);
            out.putPair(factoryState, 0);
            send.accept(out);
        } else if (type == 15 && cmd == 2) {
            out.begin((byte) 13, (byte) 15, (byte) 2).setValueBytes((byte) 2, (byte) 0);
            out.addIntArray(new int[]{held.containsKey("wifi") ? WIFI_CONNECTED : WIFI_NOT_CONNECTED});
            send.accept(out);
        } else if (type == 15 && cmd == 32) {
            networks.forEach((ssid, auth) -> {
                out.begin((byte) 13, (byte) 15, (byte) 33).setValueBytes((byte) 0, auth.byteValue());
                out.putString(ssid);
                send.accept(out);
            });
        } else if (type == 15 && cmd == -3) {
            out.begin((byte) 13, (byte) 15, (byte) -3).setValueBytes((byte) in.getIntPair()[0], (byte) 0);
            out.putBytes(held.get("firmware").getBytes(StandardCharsets.UTF_8));
            send.accept(out);
        } else if (type == 15 && take(cmd, in)) {
            out.begin((byte) 13, (byte) 15, (byte) 32).setValueBytes((byte) 0, (byte) cmd);
            send.accept(out);
            if (cmd == 34) claimWhenOnline();
        }
    }

    /** Keeps what a setting command carries; false for a command it does not know or a wifi it cannot join. */
    private boolean take(int cmd, MsgBlockParser in) {
        switch (cmd) {
            case 34:
                in.getIntPair();
                String ssid = in.getText(), pwd = in.getText();
                Integer auth = networks.get(ssid);
                if (auth == null || (auth != 0 && pwd.length() < 8)) return false;
                held.put("wifi", ssid);
                return true;
            case -128:
                held.put("cloudUrl", in.getText());
                return true;
            case -127:
            case -123:
                String name = cmd == -127 ? "httpCert" : "mqttCert";
                int part = in.getIntPair()[1];
                String data = new String(in.getBytes(), StandardCharsets.UTF_8);
                held.put(name, part == 1 ? data : held.getOrDefault(name, "") + data);
                return true;
            case -124:
                in.getIntPair();
                held.put("mqttHost", in.getText());
                return true;
            case -122:
                held.put("meshUuid", in.getText());
                return true;
            case -4:
                boolean on = in.getIntPair()[1] == 1;
                String version = in.getText();
                held.put("ota", on ? "on" : "off");
                if (on && !version.isEmpty()) held.put("firmware", version);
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
