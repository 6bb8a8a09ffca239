package jalvelix;

import org.json.JSONObject;

/**
 * Device records in the cloud, kept in step with DeviceCache.
 */
public class DeviceManager {
    private final CloudController cloud;

    public DeviceManager(CloudController cloud) {
        this.cloud = cloud;
    }

    public void updateDevice(String uuid, DeviceInfo info, EntityCallback<Device> cb) {
        // The info goes to a JSON string and is parsed back, so it nests as an object rather than
        // a quoted string.
        JSONObject body = new JSONObject().put("uuid", uuid).put("info", new JSONObject(new JsonCodec().toJson(info)));
        cloud.postDevice("device/update", body.toString(), cb);
    }

    /** Removes the device from the cloud, then from DeviceCache (postDevice); the callback gets the removed record. */
    public void removeDevice(String uuid, EntityCallback<Device> cb) {
        cloud.postDevice("device/remove", new JSONObject().put("uuid", uuid).toString(), cb);
    }
}
