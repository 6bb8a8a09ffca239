package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.utils.ByteUtil;

/**
 * The messaging half of the service: the cloud path (MQTT through the CloudController), replies
 * from devices, and the cloud records of devices.
 */
public abstract class BaseService extends RogoServiceCore {
    private static final String TAG = "BaseService";

    /** Publishes on the cloud broker; false when it is not connected. */
    @Override
    protected boolean sendToCloud(String topic, byte[] content) {
        IoTMqttHandler mqtt = getMqttHandler();
        // Nothing is queued: a message sent while the broker is down is lost, and only false tells
        // the caller.
        if (mqtt == null || !mqtt.isConnected()) {
            ILogR.D(TAG, "sendToCloud: broker not connected", topic);
            return false;
        }
        mqtt.publish(topic, content);
        return true;
    }

    /** What could not go over the local network goes over the cloud. */
    @Override
    protected boolean sendLocalFallback(String topic, byte[] content) {
        // So this is also false when the broker is down.
        return sendToCloud(topic, content);
    }

    /** True when cloud requests can be made (signed in); callers answer 23 "Cloud Message Not Ready" otherwise. */
    @Override
    public boolean isCloudReady() {
        return isSignedIn();
    }

    @Override
    protected IoTMqttHandler getMqttHandler() {
        return getCloudController() != null ? getCloudController().getMqttHandler() : null;
    }

    @Override
    public boolean isSharingActive() {
        return sharingSession != null;
    }

    /** The product key of the command topics: the partner id ("RG" unless the app set one). */
    @Override
    public String getProductKey() {
        // The same key as AppPrefs.PARTNER_ID; the two must stay equal.
        return AppPrefs.getInstance().getString("app_partner_id", "RG");
    }

    /**
     * A reply frame from a device: resolves the ack waiting under its sequence id (seqId). Error
     * code 0 is a success; the bytes after the sender id become the ack's payload.
     */
    @Override
    public void onRadioMessage(byte controlIndex, byte messageType, byte eventTarget, byte errorCode, String senderId,
                               byte[] data, int seqId, int dataStart) {
        // The wait is taken before anything is checked, so any reply under this id ends it, even a
        // failure, and its Timeout never fires.
        AckStatusCallback callback = getAckManager().remove(seqId);
        ILogR.D(TAG, "onRadioMessage", senderId, seqId, errorCode, callback != null);
        int kind = ByteUtil.getUShort(messageType, eventTarget);
        boolean report = kind == 0x0471 || kind == 0x0472;
        // State changes are cached and told before the ack's status, so a waiter reading
        // DeviceCache on success sees them. A self test's report comes after the status.
        if (errorCode == 0 && !report) {
            onReplyData(kind, senderId, values(data, dataStart), callback);
        }
        if (callback == null) {
            return;
        }
        // With no bytes after the sender id, the payload is left as it was.
        if (dataStart < data.length) {
            callback.setPayload(Arrays.copyOfRange(data, dataStart, data.length));
        }
        callback.onStatus(seqId, errorCode == 0 ? IoTAckStatus.RepliedStatusSuccess : IoTAckStatus.RepliedStatusFailure,
                errorCode & 0xff);
        if (errorCode == 0 && report) {
            onReplyData(kind, senderId, values(data, dataStart), callback);
        }
    }

    /**
     * What a reply of this kind (its bytes 1-2) carries, as int arrays: the state of the sender's
     * elements {element, attribute id, value...} after a state query (c0 01), a node query (f0 e0)
     * or a command (01 00, 0f 40), kept in DeviceCache and told to the listener: onStateUpdated
     * when it changed the state, else onStateNotify for a state query's answer; a self test's
     * (04 71, 04 72) the same, handed to the ack's onData as a SelfTestReport by element after the
     * ack's status; sensor log readings (01 05) {time, attribute id, value...}, kept in DeviceCache.
     */
    @SuppressWarnings("unchecked")
    private void onReplyData(int kind, String senderId, List<int[]> values, AckStatusCallback callback) {
        switch (kind) {
            case 0xc001: case 0xf0e0: case 0x0100: case 0x0f40:
                // Replies from devices not in DeviceCache change nothing.
                if (DeviceCache.findDevice(senderId) == null) {
                    break;
                }
                for (int[] v : values) {
                    // v[0] is the element, and the value starts at the attribute id.
                    int[] value = Arrays.copyOfRange(v, 1, v.length);
                    int[] merged = DeviceCache.cacheValue(senderId, v[0], value);
                    // A null merge tells the listener nothing, except for a state query's answer.
                    if (eventListener != null && merged != null) {
                        eventListener.onStateUpdated(senderId, v[0], merged);
                    } else if (eventListener != null && kind == 0xc001) {
                        eventListener.onStateNotify(senderId, v[0], value);
                    }
                }
                break;
            case 0x0471: case 0x0472:
                // Only an AckCallback wait gets the report. It must be typed for SelfTestReport,
                // since the cast is not checked.
                if (callback instanceof AckCallback) {
                    SelfTestReport report = new SelfTestReport();
                    for (int[] v : values) {
                        // Arrays of one element share its entry, keyed by the element id as text
                        // and then by attribute id. The stored value keeps the attribute id first.
                        report.getResults().computeIfAbsent(String.valueOf(v[0]), k -> new IoTSelfTestResult(v[0]))
                                .getStates().put(v[1], Arrays.copyOfRange(v, 1, v.length));
                    }
                    ((AckCallback<SelfTestReport>) callback).onData(report);
                }
                break;
            case 0x0105:
                DeviceCache.cacheSensorLog(senderId, values);
                break;
            default:
        }
    }

    /** The int arrays of two or more ints a reply carries after the sender id. */
    private static List<int[]> values(byte[] data, int start) {
        List<int[]> values = new ArrayList<>();
        MsgBlockParser parser = new MsgBlockParser();
        parser.parse(data, start);
        // Reading stops at the first array of fewer than two ints; anything after it is not read.
        for (int[] v = parser.getIntArray(); v.length >= 2; v = parser.getIntArray()) {
            values.add(v);
        }
        return values;
    }

    /** Loads the user's devices from the cloud into DeviceCache and hands each to the callback. */
    @Override
    public void fetchDevices(String userId, boolean force, RequestCallback<Device> callback) {
        getCloudController().send(new DeviceListApi() {
        }, new RequestCallback<ArrayList<Device>>() {
            @Override
            public void onSuccess(ArrayList<Device> devices) {
                // With no devices, the callback is told neither success nor failure.
                for (Device device : devices) {
                    callback.onSuccess(device);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    public abstract void deleteDevice(String uuid, boolean sendToDevice, RequestCallback<Device> callback);

    /** The cloud's word that a device is gone also confirms a deleteDevice waiting for it (keyed by its uuid). */
    @Override
    public void onDeviceRemoved(Device device, boolean isSelf) {
        // Removed here, so the wait's timeout will not fire after this confirmation.
        AckCallback<AckReply> wait = getAckManager().get(device.getUuid(), AckCallback.class, true);
        if (wait != null) {
            wait.onData(new AckReply(device.getUuid(), 0));
        }
        super.onDeviceRemoved(device, isSelf);
    }

    public int getCurrentSeqId() {
        return sequence;
    }

    public DeviceManager getDeviceManager() {
        // A new manager on every call.
        return new DeviceManager(getCloudController());
    }

    public String getLocationId() {
        return getCloudController().getLocationId();
    }
}
