package jalvelix;

import org.json.JSONObject;

import rogo.iot.module.platform.callback.RequestCallback;

/**
 * Device records in the cloud, kept in step with DeviceCache.
 */
public class DeviceManager {
    private final CloudController cloud;

    public DeviceManager(CloudController cloud) {
        this.cloud = cloud;
    }

    public void updateDevice(String uuid, DeviceInfo info, EntityCallback<Device> cb) {
        JSONObject body = new JSONObject().put("uuid", uuid).put("info", new JSONObject(new JsonCodec().toJson(info)));
        cloud.postDevice("device/update", body.toString(), cb);
    }

    /** Removes the device from the cloud, then from DeviceCache; the callback gets the removed record. */
    public void removeDevice(String uuid, EntityCallback<Device> cb) {
        Device cached = DeviceCache.findDevice(uuid);
        cloud.postDevice("device/remove", new JSONObject().put("uuid", uuid).toString(), new RequestCallback<Device>() {
            @Override
            public void onSuccess(Device removed) {
                DeviceCache.getInstance().remove(Device.class, uuid);
                cb.onSuccess(removed != null ? removed : cached);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }
}
