/*
 * Runs a BLE session with a device and translates between notification frames and subclass
 * callbacks. connect starts a sequence driven by the connection callback. State 2 asks for an MTU,
 * and the MTU reply starts service discovery. State 11 fetches the write characteristic and
 * enables the notify descriptor, and the confirmed descriptor write marks the client ready and
 * calls onReady. Incoming frames are parsed under readLock and routed by first byte, then message
 * type and command, to abstract hooks. Outgoing requests are built in one shared builder and are
 * dropped without error until the client is ready.
 */
package jalvelix;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.ble.callback.IoTBleConnectionCallback;
import rogo.iot.module.platform.ble.gatt.IoTBleGattCharacteristic;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.entity.IoTBleDevice;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.utils.ByteUtil;

public abstract class WileDirectBleClient {
    private final String TAG = "WileDirectBleClient";
    /**
     * Becomes true only after the notify descriptor write is confirmed; the request methods check
     * it through isNotifyEnabled.
     */
    private boolean connected = false;
    private IoTBleDevice device;
    private MsgBlockBuilder cmdBuilder;
    private MsgBlockParser msgParser;
    private IoTBleGattCharacteristic writeCharacteristic;

    /**
     * readLock keeps parsing in the shared parser to one frame at a time, and writeLock does the
     * same for the shared builder.
     */
    private Object readLock = new Object();
    private Object writeLock = new Object();

    private IoTBleConnectionCallback connectCallback = new IoTBleConnectionCallback() {

        @Override
        public void onDataReceived(UUID uuid, int handler, byte[] data) {
            if (data == null || data.length == 0) {
                return;
            }
            ILogR.D(TAG, "onDataReceived: ", uuid.toString(), ByteUtil.bytesToHex(data));
            synchronized (readLock) {
                // First byte 14 is a successful status and 15 a failed one, both needing at least
                // five bytes; 13 is a full message for the parser; anything else is dropped.
                switch (data[0]) {
                    case 14:
                        if (data.length >= 5) {
                            onStatusNotify(data[1], data[2], true, data[3], data[4]);
                        }
                        break;
                    case 15:
                        if (data.length >= 5) {
                            onStatusNotify(data[1], data[2], false, data[3], data[4]);
                        }
                        break;
                    case 13:
                        // The parser is reused for every frame, which is why this runs inside
                        // readLock.
                        msgParser.parse(data);
                        final byte msgType = msgParser.getMsgType();
                        final byte msgCmd = msgParser.getMsgCmd();
                        ILogR.D(TAG, "MsgCmdType.NOTIFY_MSG ", ByteUtil.byteToHex(msgType), ByteUtil.byteToHex(msgCmd));
                        switch (msgType) {
                            case 15:
                                switch (msgCmd) {
                                    case 33:
                                        ILogR.D(TAG, "CONFIG___WIFI_SCAN_RESULT: ", msgParser.getLength());
                                        byte reason = msgParser.getByte1();
                                        byte status = msgParser.getByte2();
                                        String ssid = msgParser.getText();
                                        onWifiScanResult(ssid, reason, status);
                                        break;
                                    case 2:
                                        byte ntStat = msgParser.getByte1();
                                        byte wifiStatus = msgParser.getByte2();
                                        int[] wifiStatusInfo = msgParser.getIntArray();
                                        ILogR.D(TAG, "SETTING_NETWORK_STATUS: ", (int) ntStat, (int) wifiStatus, Arrays.toString(wifiStatusInfo));

                                        // Only the first value of the status array is passed on; a
                                        // null or empty array gives 0.
                                        onNetworkStatus(ntStat,wifiStatus, wifiStatusInfo !=null && wifiStatusInfo.length >=1? wifiStatusInfo[0] : 0);
                                        break;
                                    case 1:
                                        int wifiStatV,cloudStatusV;
                                        wifiStatV = msgParser.getInt1();
                                        cloudStatusV  = msgParser.getInt2();
                                        // getIntPair must return at least two values, because both
                                        // slots are read.
                                        int[] array = msgParser.getIntPair();
                                        int reserved= array[0];
                                        int rsv2= array[1];
                                        int[] apis = msgParser.getIntArray();
                                        onWifiStatus(wifiStatV,cloudStatusV,reserved,rsv2,apis);
                                        break;
                                    // Negative cases are bytes at or above 0x80 seen as signed
                                    // Java bytes: -31 is 0xE1 and -3 is 0xFD.
                                    case -31:
                                        long utc = msgParser.getUtc();
                                        onUtcReceived(utc);
                                        break;
                                    case -3:
                                        byte message = msgParser.getByte1();
                                        byte[] ver = msgParser.getBytes();
                                        ILogR.D("checkFirmwareVersion: ", Arrays.toString(ver), Arrays.toString(data), new String(data));
                                        onBlockReceived(message, ver);
                                        break;
                                    case 32:
                                        // The acknowledged command is taken from the second byte
                                        // of the block.
                                        int ackMsgCmd = msgParser.getByte2();
                                        onAckReceived(ackMsgCmd);
                                        break;
                                }
                                break;
                            case 4:
                                switch (msgCmd) {
                                    case -32:
                                        onStringReply(msgParser.getReplyText(), msgParser.getInt1(), msgParser.getInt2());
                                        break;
                                    case -22:
                                        byte index = msgParser.getByte1();
                                        byte[] blockData = msgParser.getBytes();
                                        onBlockReceived(index, blockData);
                                        break;
                                    default:
                                        onMsgReceived(msgType, msgCmd, msgParser);
                                        break;
                                }
                                break;
                            // Any other message type, like unhandled type-4 commands, goes to
                            // onMsgReceived with the parser so the subclass can read the payload.
                            default:
                                onMsgReceived(msgType, msgCmd, msgParser);
                                break;

                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onCharacteristicChanged(UUID uuid, int handler) {

        }

        @Override
        public void onDescriptorWritten(UUID uuid, byte[] data) {
            // Only 01 00, the standard value that enables notifications on a client configuration
            // descriptor, finishes the handshake; other descriptor writes are ignored.
            if (data != null && data.length == 2 && data[0] == 0x01 && data[1] == 0x00) {
                connection.enableCharacteristicNotify(BleUuids.SERVICE, BleUuids.NOTIFY_CHARACTERISTIC, true);
                connected = true;
                onReady();
            }
        }

        @Override
        public void onDataSent(UUID uuid, int handler, byte[] data) {

        }

        @Override
        public void onConnectionStateChange(int state) {
            ILogR.D(TAG, "onConnectionStatus", state);
            switch (state) {
                // Acted on only while connecting, so a repeated state 2 does not request the MTU
                // twice.
                case 2:
                    if (connState == 1) {
                        setConnState(2);
                        connection.requestMtu(517);
                    }
                    break;
                case 4:
                    // Reports 4 to the subclass, then resets connState to 0 without a second
                    // report, so connect() accepts a new call.
                    connected = false;
                    setConnState(4);
                    connState = 0;
                    break;
                case 11:
                    setConnState(11);
                    // Fetched at each discovery; writeBytes passes it to every write.
                    writeCharacteristic = connection
                            .getBleCharacteristics(BleUuids.SERVICE, BleUuids.WRITE_CHARACTERISTIC);
                    connection.enableDescriptor(BleUuids.SERVICE, BleUuids.NOTIFY_CHARACTERISTIC, BleUuids.NOTIFY_DESCRIPTOR, true);
                    break;
                case 20:
                case 21:
                    // Only connect() resets the count, so failures 1 to 4 reconnect and the fifth
                    // reports state 4, returns to idle and calls onDisconnected.
                    retryCount++;
                    connection.close();
                    if (retryCount < 5) {
                        // back to connecting, so the next link-up asks for the MTU again
                        setConnState(1);
                        connection.connect(device, connectCallback);
                    } else {
                        setConnState(4);
                        connState = 0;
                        onDisconnected();
                    }
                    break;
            }
        }

        @Override
        public void onMtuSize(int size) {
            // Ignored unless the client is waiting in state 2, so a late or repeated size report
            // cannot restart discovery.
            if (connState == 2) {
                mtu = size;
                setConnState(10);
                connection.discoveryService();
            }
        }
    };
    protected IoTBleConnectionHandler connection;
    /**
     * Values set here: 0 idle, 1 connecting, 2 waiting for the MTU, 10 discovering services, 11
     * services found, 4 disconnected (reported, then reset to 0).
     */
    private int connState = 0;
    private int retryCount = 0;
    /**
     * Stays 0 until the MTU reply arrives in state 2, and keeps its last value after a disconnect.
     */
    private int mtu = 0;

    public int getMtu() {
        return mtu;
    }

    /**
     * The parser and builder are created once and reused for every frame.
     */
    public WileDirectBleClient(IoTBleConnectionHandler connection) {
        this.connection = connection;
        msgParser = new MsgBlockParser();
        cmdBuilder = new MsgBlockBuilder();
    }

    public void connect(IoTBleDevice device) {
        // Ignored unless idle, so a second call during a session does nothing; the retry counter
        // restarts for the new device.
        if (connState == 0) {
            setConnState(1);
            retryCount = 0;
            this.device = device;
            connection.connect(device, connectCallback);
        }
    }

    public boolean disconnect() {
        // True when the client was already idle before this call.
        final boolean disconnected = connState == 0;
        // later requests fail at once instead of writing to a closed link
        connected = false;
        connection.close();
        setConnState(0);
        return disconnected;
    }

    protected boolean isNotifyEnabled() {
        return connected;
    }

    protected abstract void onStatusNotify(byte msgType, byte msgCmd, boolean success, byte data0, byte data1);

    protected abstract void onStringReply(String reply, int result, int state);

    protected abstract void onConnStateChanged(int reply);

    protected abstract void onReady();

    protected abstract void onDisconnected();

    protected abstract void onWifiScanResult(String ssid, int error, int authenMode);

    protected abstract void onAckReceived(int cmdType);



    public void requestDeviceInfo() {
        // Sends a header-only request with no payload, and only when ready.
        sendRawCommand((byte) 12, (byte) 4, (byte) -32, null);
    }

    public void requestStatusIndex(int index) {
        if (isNotifyEnabled()) {
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 12, (byte) 4, (byte) -22);
                cmdBuilder.putPair(index, 0);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    public void requestUtcTime() {
        if (isNotifyEnabled()) {
            synchronized (writeLock) {
                // begin returns the builder, so a header-only frame is built and finished in one
                // expression.
                writeBytes(cmdBuilder.begin((byte) 12, (byte) 15, (byte) -31).finish());
            }
        }
    }

    public void sendRawCommand(byte section, byte sectionCmd, byte cmd, byte[] payload) {
        if (isNotifyEnabled()) {
            cmdBuilder.begin(section, sectionCmd, cmd);
            if (payload != null)
                cmdBuilder.putRaw(payload);
            writeBytes(cmdBuilder.finish());
        }
    }

    public void requestFirmwareBlock(int ver) {
        if (isNotifyEnabled()) {
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 12, (byte) 15, (byte) -3);
                cmdBuilder.putPair(ver, 0);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    public void syncTime() {
        if (isNotifyEnabled()) {
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 10, (byte) 15, (byte) -31);
                // Sends both the app UTC value and the local wall-clock time in milliseconds.
                cmdBuilder.putPair(TimeUtil.getAppUtc(), 0);
                cmdBuilder.putTimestamp(new Date().getTime());
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    public void setDeviceToken(String token) {
        if (isNotifyEnabled()) {
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 10, (byte) 4, (byte) 4);
                cmdBuilder.putText(token);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    public void setDeviceMode(int type) {
        if (isNotifyEnabled()) {
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 10, (byte) 4, (byte) 3);
                cmdBuilder.putPair(type, 0);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    public void setOtaEnabled(boolean status) {
        if (isNotifyEnabled()) {
            // getOtaVersion returns null here, so the version string is sent only by subclasses
            // that override it.
            final String version = getOtaVersion();
            ILogR.D(TAG, "setOTAInfo", status, version);
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 10, (byte) 15, (byte) -4);
                // The status goes in the second pair slot as 1 or 0, with 0 in the first.
                cmdBuilder.putPair(0, status ? 1 : 0);
                if (version != null) cmdBuilder.putString(version);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    /**
     * Sends the given index in the first pair slot; the no-argument form below sends 0.
     */
    public void scanWifi(int indexs) {
        if (isNotifyEnabled()) {
            ILogR.D(TAG, "scanWifi");
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 10, (byte) 15, (byte) 32);
                cmdBuilder.putPair(indexs, 0);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    public void scanWifi() {
        if (isNotifyEnabled()) {
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 10, (byte) 15, (byte) 32);
                cmdBuilder.putPair(0, 0);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    public void setWifiConnect(int atr, String ssid, String password, boolean dhcp) {
        if (isNotifyEnabled()) {
            // Logs null in place of the password, so the password is not written to the log.
            ILogR.D(TAG, "setWifiConnect: ", ssid, null, dhcp);
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 10, (byte) 15, (byte) 34);
                // The DHCP flag goes first as 1 or 0, then atr, then the SSID and password
                // strings.
                cmdBuilder.putPair(dhcp ? 1 : 0, atr);
                cmdBuilder.putString(ssid);
                cmdBuilder.putString(password);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    public void requestWifiStatus() {
        if (isNotifyEnabled()) {
            synchronized (writeLock) {
                writeBytes(cmdBuilder.begin((byte) 12, (byte) 15, (byte) 1).finish());

            }
        }
    }

    protected abstract void onWifiStatus(int wifiStat, int cloudStat, int url1, int url2, int[] apis);

    protected abstract void onNetworkStatus(int status, int state, int wifiStatus);

    public void setCloudInfo(String mqtt, String productKey, String withSecret, String region) {
        if (isNotifyEnabled()) {
            // The secret is logged as null, and it is sent with putText rather than putString,
            // unlike the other three fields.
            ILogR.D(TAG, "setCloudInfo: ", mqtt, productKey, null, region);
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 10, (byte) 15, (byte) -128);
                cmdBuilder.putString(mqtt);
                cmdBuilder.putString(productKey);
                cmdBuilder.putText(withSecret);
                cmdBuilder.putString(region);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    protected String getOtaVersion() {
        return null;
    }
    /**
     * Sends one part of a certificate. Splitting into parts is up to the caller, which passes the
     * total and the current index. certs must be non-null when the client is ready, because its
     * length is logged.
     */
    protected void setHttpCerts(byte[] certs, int totalPart, int currentPart) {
        if(isNotifyEnabled()) {
            ILogR.D(TAG, "setHttpCerts", certs.length, "totatPart", totalPart, "currentPart", currentPart);
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 10, (byte) 15, (byte) -127);
                cmdBuilder.putPair(totalPart, currentPart);
                cmdBuilder.putBytes(certs);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    public void setMqttUrl(int port, String key, String secret, int region) {
        if(isNotifyEnabled()) {
            // The secret is left out of the log line.
            ILogR.D(TAG, "setMqttUrl: ", port, key, region);
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 10, (byte) 15, (byte) -124);
                // The port goes in the first pair slot, and the region goes last as a plain int.
                cmdBuilder.putPair(port,0);
                cmdBuilder.putString(key);
                cmdBuilder.putString(secret);
                cmdBuilder.putInt(region);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    /**
     * Same framing as setHttpCerts under a different command.
     */
    protected void setMqttCert(byte[] certs, int totalPart, int currentPart) {
        if(isNotifyEnabled()) {
            ILogR.D(TAG, "setMqttCert", certs.length, "totatPart", totalPart, "currentPart", currentPart);
            synchronized (writeLock) {
                cmdBuilder.begin((byte) 10, (byte) 15, (byte) -123);
                cmdBuilder.putPair(totalPart, currentPart);
                cmdBuilder.putBytes(certs);
                writeBytes(cmdBuilder.finish());
            }
        }
    }

    private final Runnable pendingWrite = this::onDisconnected;

    /**
     * Writes without checking readiness; callers gate it with isNotifyEnabled, since the
     * characteristic is set only during discovery.
     */
    protected void writeBytes(byte[] data) {
        connection.write(writeCharacteristic, data);
    }

    /**
     * Every state change is also reported to the subclass through onConnStateChanged.
     */
    private void setConnState(int stt) {
        connState = stt;
        onConnStateChanged(stt);

    }

    protected abstract void onBlockReceived(int index, byte[] result);

    protected abstract void onUtcReceived(long utc);

    protected abstract void onMsgReceived(byte msgType, byte msgCmd, MsgBlockParser msgParser);
}
