package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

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
        return sendToCloud(topic, content);
    }

    /** True when cloud requests can be made (signed in); callers answer 23 "Cloud Message Not Ready" otherwise. */
    @Override
    public boolean isDeviceBusy() {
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
        return AppPrefs.getInstance().getString("app_partner_id", "RG");
    }

    /**
     * A reply frame from a device: resolves the ack waiting under its sequence id (nextPos). Error
     * code 0 is a success; the bytes after the sender id become the ack's payload.
     */
    @Override
    public void onRadioMessage(byte controlIndex, byte messageType, byte eventTarget, byte errorCode, String senderId,
                               byte[] data, int nextPos, int dataStart) {
        AckStatusCallback callback = getAckManager().remove(nextPos);
        ILogR.D(TAG, "onRadioMessage", senderId, nextPos, errorCode, callback != null);
        if (callback == null) {
            return;
        }
        if (dataStart < data.length) {
            callback.setPayload(Arrays.copyOfRange(data, dataStart, data.length));
        }
        callback.onStatus(nextPos, errorCode == 0 ? IoTAckStatus.RepliedStatusSuccess : IoTAckStatus.RepliedStatusFailure,
                errorCode & 0xff);
    }

    /** Loads the user's devices from the cloud into DeviceCache and hands each to the callback. */
    @Override
    public void fetchDevices(String userId, boolean force, RequestCallback<Device> callback) {
        getCloudController().send(new DeviceListApi() {
        }, new RequestCallback<ArrayList<Device>>() {
            @Override
            public void onSuccess(ArrayList<Device> devices) {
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

    public int getCurrentSeqId() {
        return sequence;
    }

    public DeviceManager getDeviceManager() {
        return new DeviceManager(getCloudController());
    }

    public String getLocationId() {
        return getCloudController().getLocationId();
    }
}
