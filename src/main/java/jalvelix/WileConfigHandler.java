/*
 * Drives device configuration and the join handshake over the direct link. configureDevice chains
 * five sync calls, each started from the previous one's result, reports each finished step and
 * stops at the first failure. startJoin stores the device, a UTC value, the auto flag and a
 * callback, then sends the first join part. onStatusNotify answers each acknowledged step by
 * sending the next part, so the join advances only as status notifications arrive. sendMeshKeys
 * and the join share one command builder and one callback field.
 */
package jalvelix;

import java.util.Arrays;
import java.util.Date;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.utils.TimeUtil;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTElementInfo;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.utils.ByteUtil;

public abstract class WileConfigHandler extends WileDirectSyncClient {
    private final String TAG = "WileConfigHandler";
    /**
     * Step values written after utcTime in each join part; onStatusNotify matches the second
     * status data byte against them.
     */
    private final int CMD_PART2 = 2;
    private final int CMD_PART3 = 3;
    private final int CMD_DONE_MANUAL = 8;
    private final int CMD_DONE_AUTO = 9;
    private MsgBlockBuilder cmdBuilder;
    /**
     * Set by startJoin and sendMeshKeys; a later call replaces a pending callback.
     */
    private SuccessStatusCallback callback;
    private byte[] certBytes;

    public WileConfigHandler() {
        cmdBuilder = new MsgBlockBuilder();
    }

    @Override
    protected void onMsgReceived(byte msgType, byte msgCmd, MsgBlockParser parser) {

    }

    /**
     * Đọc các trạng thái cấu hình từ thiết bị
     */
    @Override
    protected void onStatusNotify(byte msgType, byte msgCmd, boolean success, byte data0, byte data1) {
        ILogR.D("ConfigWileHandlerImpl", "onStatusNotify", "section",
                String.format("%02x", msgType),
                "sectionExtra", String.format("%02x", msgCmd),
                "sucesss", success,
                "msgData1", String.format("%02x", data0),
                "msgData2", String.format("%02x", data1));
        switch (msgType) {
            case 4:
                if (msgCmd == 5) {
                    if (success) {
                        // Read as unsigned so values above 127 stay positive. Steps 2 and 3 send
                        // the next part, 8 and 9 finish the join, and any other value is ignored.
                        int step = ByteUtil.getUByte2Int(data1);
                        ILogR.D("ConfigWileHandlerImpl device dev join ", step);
                        switch (step) {
                            case CMD_PART2:
                                cmdBuilder.begin((byte) 10, (byte) 4, (byte) 5);
                                cmdBuilder.putPair(utcTime, CMD_PART3);
                                // device is set only by startJoin, so this needs a join in
                                // progress. Element IDs with no entry in the info map are skipped,
                                // and an element type of 0 falls back to the device's own type.
                                for (int id : device.getElementIds()) {
                                    IoTElementInfo element = device.getElementInfos().get(id);
                                    if (element != null) {
                                        int devType = element.getDevType();
                                        int[] config = element.getAttrs();
                                        ILogR.D("ConfigWileHandlerImpl getElementIds ", id, element.getDevType(), Arrays.toString(element.getAttrs()));
                                        cmdBuilder.putElement(id,devType != 0? devType : device.getDevType(),config);
                                    }
                                }
                                ILogR.D("ConfigWileHandlerImpl build part 2 ", step);
                                send(cmdBuilder.finish());
                                break;
                            case CMD_PART3:
                                cmdBuilder.begin((byte) 10, (byte) 4, (byte) 5);
                                // The final part's step value records whether the join was
                                // automatic (9) or manual (8).
                                if (autoJoin) {
                                    cmdBuilder.putPair(utcTime, CMD_DONE_AUTO);
                                } else {
                                    cmdBuilder.putPair(utcTime, CMD_DONE_MANUAL);
                                }

                                cmdBuilder.putTimestamp(new Date().getTime());
                                send(cmdBuilder.finish());
                                break;
                            case CMD_DONE_MANUAL:
                            case CMD_DONE_AUTO:
                                if(callback != null) callback.onSuccess();
                                break;
                        }
                    } else {
                        // Any failed status for msgCmd 5 ends the join with code -1, whatever step
                        // it belonged to.
                        if(callback != null) callback.onFailure(-1, "sync device information failure");
                    }
                } else if(msgCmd == 0x03){

                } else if (msgCmd == 0x04) {
                    if(callback != null) {
                        // The field is cleared before the call, so a repeated notification cannot
                        // report the same reply twice, and the callback may start a new request.
                        SuccessStatusCallback cb = callback;
                        callback = null;
                        if(success)  cb.onSuccess();
                        else cb.onFailure(-1, "reply failure");
                    }
                }
                break;
        }
    }

    @Override
    protected void onUtcReceived(long utc) {

    }

    @Override
    protected void onBlockReceived(int type, byte[] data) {

    }

    /**
     * Set by startJoin from the app UTC clock and written into every later part of the same join.
     */
    private int utcTime = 0;
    private boolean autoJoin;

    public void configureDevice(final String cloudUrl, String cloudProduct, String cloudSecret, String cloudSign,
                                final String httpCert,
                                final int mqttMode,
                                final String mqttHost,
                                final String mqttClientId,
                                final int mqttPort,
                                final String mqttCert,
                                MeshKeyInfo info,
                                ConfigResultCallback callback) {

        // Each step starts inside the previous step's result callback, so the order is cloud info,
        // HTTP cert, MQTT URL, MQTT cert, mesh keys. onStepDone fires after each of the first
        // four, and onSuccess after the last.
        syncCloudInfo(cloudUrl, cloudProduct, cloudSecret, cloudSign, ok -> {
            if (ok) {
                callback.onStepDone(ConfigStep.CONFIG_API_URL);
                // Removes the PEM header and footer lines and the surrounding whitespace, then
                // encodes the rest with the platform default charset. A null httpCert throws here,
                // after the first step has already succeeded.
                byte[] certBytes = httpCert.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "").trim().getBytes();
                syncHttpCert(certBytes, ok1 -> {
                    if (ok1) {
                        callback.onStepDone(ConfigStep.CONFIG_HTTPS_CERT);
                        syncMqttUrl(mqttMode, mqttHost, mqttClientId, mqttPort, ok2 -> {
                            if (ok2) {
                                callback.onStepDone(ConfigStep.CONFIG_MQTT_URL);
                                syncMqttCert(mqttCert.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "").trim().getBytes(), ok3 -> {
                                    if (ok3) {
                                        callback.onStepDone(ConfigStep.CONFIG_MQTT_CERT);
                                        // info is first dereferenced here, so a null MeshKeyInfo
                                        // fails only after four steps have been sent.
                                        syncMeshKeyInfo(info.getUuid(), info.getNetworkKeys(), info.getAppKeys(), ok4 -> {
                                            if (ok4) {
                                                callback.onSuccess();
                                            } else {
                                                callback.onFailure(-1, "sync mesh key info failure");
                                            }
                                        });
                                    } else callback.onFailure(-1, "sync mqtt cert failure");
                                });
                            } else {
                                callback.onFailure(-1, "sync mqtt info failure");
                            }
                        });
                    } else {
                        callback.onFailure(-1, "sync http cert failure");
                    }
                });
            } else callback.onFailure(-1, "sync cloud info failure");
        });
    }
    private Device device;
    /**
     * Must run before the device sends a step-2 status, because onStatusNotify reads the stored
     * device to build the element list.
     */
    public void startJoin(Device device, int code, boolean auto, SuccessStatusCallback callback) {
        this.device = device;
        utcTime = TimeUtil.getAppUtc();
        this.autoJoin = auto;
        this.callback = callback;
        cmdBuilder.begin((byte) 10, (byte) 4, (byte) 5);
        cmdBuilder.putPair(utcTime, CMD_PART2);
        cmdBuilder.putName("");
        cmdBuilder.putText(device.getUuid());
        String mac = device.getMac();
        // A MAC containing dashes is sent as text. Otherwise the colons are removed and the rest
        // is sent as hex, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
        if (mac.contains("-"))
            cmdBuilder.putMacString(mac);
        else
            cmdBuilder.putMacHex(mac.replace(":", ""));
        cmdBuilder.putDeviceInfo(device.getEid(), device.getEid(), device.getModelId(), device.getFirmwareVersion(),
                device.getManufacturer(), device.getDevType(), device.getElementIds().length, code);
        send(cmdBuilder.finish());
    }

    public void sendMeshKeys(byte[] networkKey, byte[] appKey, SuccessStatusCallback callback) {
        this.callback = callback;
        // Each flag byte is the byte sum of the two keys at that position, truncated, so 0x80 +
        // 0x90 = 0x110 becomes 0x10. appKey must be at least as long as networkKey, or the loop
        // throws ArrayIndexOutOfBoundsException.
        byte[] flags = new byte[networkKey.length];
        for (int i = 0; i < networkKey.length; i++) {
            flags[i] = (byte) (networkKey[i] + appKey[i]);
        }

        // A status notification with msgCmd 4 resolves the callback stored above.
        cmdBuilder.beginWithFlag((byte) 10, (byte) 4, (byte) 4, getSequence());
        cmdBuilder.putKey((byte) 1, true, appKey);
        cmdBuilder.putKey((byte) 1, true, flags);
        send(cmdBuilder.finish());

    }

    /**
     * Progress sink for configureDevice: onStepDone for each completed step, then onSuccess or
     * onFailure.
     */
    public interface ConfigResultCallback {
        void onStepDone(ConfigStep step);

        void onSuccess();

        void onFailure(int errorcode, String msg);

    }
}
