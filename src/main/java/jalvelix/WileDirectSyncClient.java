/*
 * Turns the wile client's one-way replies into waits that end once with a result. A command
 * registers a SuccessStatus in pending under its command code (expect), arms a timer, then sends;
 * onAckReceived, the timer or failPending removes it and answers. The network-status query and the
 * wifi scan each keep one slot (connectivityCallback, wifiResults) that their timers compare by
 * identity, so a stale timer does not disturb a newer request. After connect, onReady asks for the
 * device info, and its reply stores deviceId and calls onWileConnectionReady, where a subclass
 * starts sending.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;
import rogo.iot.module.utils.ByteUtil;

/**
 * Request/answer layer over the wile client. A command waits for the device's ack of it (message
 * type 15, command 32, byte 2 the acked command); no ack within TIMEOUT_MS, a lost link or a
 * request made before the link is ready answers false.
 */
public abstract class WileDirectSyncClient extends WileDirectBleClient {
    private static final String TAG = "WileDirectSyncClient";
    /**
     * Shared by command acks and the network-status query; wifi scans use their own timeout.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Bytes per certificate part: a 400-byte certificate goes as 3 parts of 180, 180 and 40.
     */
    private static final int PART_SIZE = 180;
    /**
     * Written as signed byte values so the (byte) cast when sending keeps them; each is also the
     * pending key that only an ack carrying the same value ends.
     */
    private static final int CMD_CLOUD_INFO = -128, CMD_HTTP_CERT = -127, CMD_MQTT_URL = -124,
            CMD_MQTT_CERT = -123, CMD_MESH_KEYS = -122, CMD_WIFI_CONNECT = 34, CMD_OTA = -4;
    /**
     * At most one wait per command code; a second request for the same code ends the first with
     * false.
     */
    private final Map<Integer, SuccessStatus> pending = new ConcurrentHashMap<>();
    private RequestCallback<Collection<IoTNetworkConnectivity>> connectivityCallback;
    private List<IoTWifiInfo> wifiResults;
    private String deviceId;
    private String mac;
    /**
     * Starts at 0, so the first getSequence returns 1.
     */
    private int sequence;

    /** A link of its own from the platform's GATT client; a platform without one makes connect report a failure. */
    public WileDirectSyncClient() {
        super(IoTPlatform.facBleConnectionHandler());
    }

    protected abstract void onWileConnectionReady(String deviceId, int factory, int wiledevid);

    protected abstract void onNetworkInterfaceStatus(int infType, int infNo, int status);

    public abstract void onConnectionFailure();

    public void connect(IoTSmartDevice d) {
        // Stored before the check, so getMac answers even when the connection fails at once.
        mac = d.getMac();
        if (connection == null) {
            onConnectionFailure();
        } else {
            connect(new IoTBleDevice(mac));
        }
    }

    public void close() {
        // Waiting callbacks hear false before the link goes down.
        failPending();
        if (connection != null) {
            disconnect();
        }
    }

    public void send(byte[] data) {
        // Dropped silently when notifications are off; the sync methods have already failed their
        // callback through expect in that case.
        if (isNotifyEnabled()) {
            writeBytes(data);
        }
    }

    public int getSequence() {
        // Wraps at 16 bits: after 65535 comes 0.
        sequence = (sequence + 1) & 0xffff;
        return sequence;
    }

    /** The id the device reported as hex text, as bytes; null before it answered. */
    public byte[] getDeviceId() {
        return deviceId == null ? null : ByteUtil.hexToBytes(deviceId);
    }

    public String getMac() {
        return mac;
    }

    public void syncCloudInfo(String url, String product, String secret, String sign, SuccessStatus cb) {
        // The wait is registered before the request goes out, so an early ack still finds it.
        if (expect(CMD_CLOUD_INFO, cb)) {
            setCloudInfo(url, product, secret, sign);
        }
    }

    public void syncHttpCert(byte[] cert, SuccessStatus cb) {
        sendParts(CMD_HTTP_CERT, cert, 0, cb);
    }

    public void syncMqttUrl(int mode, String host, String clientId, int port, SuccessStatus cb) {
        if (expect(CMD_MQTT_URL, cb)) {
            setMqttUrl(port, host, clientId, mode);
        }
    }

    public void syncMqttCert(byte[] cert, SuccessStatus cb) {
        sendParts(CMD_MQTT_CERT, cert, 0, cb);
    }

    public void syncMeshKeyInfo(String uuid, String networkKeys, String appKeys, SuccessStatus cb) {
        if (expect(CMD_MESH_KEYS, cb)) {
            MsgBlockBuilder b = new MsgBlockBuilder();
            b.begin((byte) 10, (byte) 15, (byte) CMD_MESH_KEYS);
            b.putString(uuid);
            b.putString(networkKeys);
            b.putString(appKeys);
            send(b.finish());
        }
    }

    /** OTA mode on or off, with the version getOtaVersion gives; cb hears the device's ack. */
    public void syncOtaEnabled(boolean on, SuccessStatus cb) {
        if (expect(CMD_OTA, cb)) {
            setOtaEnabled(on);
        }
    }

    public void connectWifi(int type, String ssid, String pwd, SuccessStatusCallback cb) {
        // Adapts the boolean ack to the callback's success and failure; a null callback is allowed
        // and hears nothing.
        if (expect(CMD_WIFI_CONNECT, ok -> {
            if (cb == null) return;
            if (ok) cb.onSuccess();
            else cb.onFailure(-1, "connect wifi failure");
        })) {
            setWifiConnect(type, ssid, pwd, true);
        }
    }

    /** Asks for the network status (type 15, command 2); the first answer completes cb. */
    public void fetchNetworkConnectivity(RequestCallback<Collection<IoTNetworkConnectivity>> cb) {
        if (!isNotifyEnabled()) {
            cb.onFailure(-1, "device is not connected");
            return;
        }
        connectivityCallback = cb;
        sendRawCommand((byte) 12, (byte) 15, (byte) 2, null);
        IoTPlatform.facRunnableHandler().postDelayed(() -> {
            // Fails only if this query is still the pending one; an answered query was cleared by
            // onNetworkStatus, so its timer stays silent.
            if (connectivityCallback == cb) {
                connectivityCallback = null;
                cb.onFailure(-1, "network status timeout");
            }
        }, TIMEOUT_MS);
    }

    /** Collects the scan results that arrive within timeoutSeconds. */
    public void scanWifi(int mode, int timeoutSeconds, RequestCallback<Collection<IoTWifiInfo>> cb) {
        if (!isNotifyEnabled()) {
            cb.onFailure(-1, "device is not connected");
            return;
        }
        // filled on the GATT thread
        final List<IoTWifiInfo> results = new CopyOnWriteArrayList<>();
        wifiResults = results;
        scanWifi(mode);
        IoTPlatform.facRunnableHandler().postDelayed(() -> {
            // Leaves a newer scan's list in place; this callback always succeeds, with an empty
            // list when nothing arrived. For example, 2 seconds waits 2000 ms.
            if (wifiResults == results) wifiResults = null;
            cb.onSuccess(results);
        }, timeoutSeconds * 1000);
    }

    @Override
    protected void onReady() {
        // Its answer arrives as onStringReply, which completes the connection for the subclass.
        requestDeviceInfo();
    }

    /** The answer to requestDeviceInfo: the id as hex text, the factory state and the wile id. */
    @Override
    protected void onStringReply(String reply, int result, int state) {
        // Stored before the subclass hears of it, so getDeviceId already works inside
        // onWileConnectionReady.
        deviceId = reply;
        onWileConnectionReady(reply, result, state);
    }

    @Override
    protected void onConnStateChanged(int state) {
        if (state == 4) {
            // Unlike onDisconnected, this ends the waits without reporting onConnectionFailure.
            failPending();
        }
    }

    @Override
    protected void onDisconnected() {
        failPending();
        onConnectionFailure();
    }

    @Override
    protected void onWifiScanResult(String ssid, int error, int authenMode) {
        // Read once into a local, since the scan timer may clear the field meanwhile.
        List<IoTWifiInfo> results = wifiResults;
        if (results != null) {
            results.add(new IoTWifiInfo(ssid, authenMode, error));
        }
    }

    @Override
    protected void onAckReceived(int cmdType) {
        // Removing the entry makes the later timer's remove(cmd, cb) fail, so the callback is not
        // told false as well; an ack with no wait is ignored.
        SuccessStatus cb = pending.remove(cmdType);
        if (cb != null) {
            cb.onStatus(true);
        }
    }

    @Override
    protected void onWifiStatus(int wifiStat, int cloudStat, int url1, int url2, int[] apis) {
        ILogR.D(TAG, "onWifiStatus", wifiStat, cloudStat, url1, url2, Arrays.toString(apis));
    }

    @Override
    protected void onNetworkStatus(int status, int state, int wifiStatus) {
        // The subclass hears every status; only the first one after a query completes that query.
        onNetworkInterfaceStatus(status, state, wifiStatus);
        RequestCallback<Collection<IoTNetworkConnectivity>> cb = connectivityCallback;
        connectivityCallback = null;
        if (cb != null) {
            IoTNetworkConnectivity c = new IoTNetworkConnectivity();
            c.setInfType(status);
            c.setInfNo(state);
            c.setStatus(wifiStatus);
            List<IoTNetworkConnectivity> list = new ArrayList<>();
            list.add(c);
            cb.onSuccess(list);
        }
    }

    /** Sends data in parts of PART_SIZE (numbered from 1), each after the ack of the one before. */
    private void sendParts(int cmd, byte[] data, int index, SuccessStatus cb) {
        // Ceiling division, at least 1, so empty data still sends one empty part: 400 bytes gives
        // (400 + 179) / 180 = 3 parts, the last covering bytes 360 to 400.
        int total = Math.max(1, (data.length + PART_SIZE - 1) / PART_SIZE);
        byte[] part = Arrays.copyOfRange(data, index * PART_SIZE, Math.min(data.length, (index + 1) * PART_SIZE));
        // Each ack sends the next part; a failure or the last part's ack goes to cb, so cb hears
        // once for the whole transfer.
        if (expect(cmd, ok -> {
            if (ok && index + 1 < total) sendParts(cmd, data, index + 1, cb);
            else cb.onStatus(ok);
        })) {
            // Parts are numbered from 1 on the wire.
            if (cmd == CMD_HTTP_CERT) setHttpCerts(part, total, index + 1);
            else setMqttCert(part, total, index + 1);
        }
    }

    private boolean expect(int cmd, SuccessStatus cb) {
        // False means cb already heard false, and the caller must not send.
        if (!isNotifyEnabled()) {
            cb.onStatus(false);
            return false;
        }
        SuccessStatus replaced = pending.put(cmd, cb);
        // a repeated command ends the earlier wait
        if (replaced != null) replaced.onStatus(false);
        IoTPlatform.facRunnableHandler().postDelayed(() -> {
            // remove(cmd, cb) succeeds only while this same wait is still pending, so an acked or
            // replaced wait's timer stays silent.
            if (pending.remove(cmd, cb)) cb.onStatus(false);
        }, TIMEOUT_MS);
        return true;
    }

    private void failPending() {
        RequestCallback<Collection<IoTNetworkConnectivity>> c = connectivityCallback;
        connectivityCallback = null;
        if (c != null) c.onFailure(-1, "device is not connected");
        for (Integer cmd : pending.keySet()) {
            // Each entry is removed before it is answered, so when an ack races this loop, only
            // one of them calls the callback.
            SuccessStatus cb = pending.remove(cmd);
            if (cb != null) cb.onStatus(false);
        }
    }
}
