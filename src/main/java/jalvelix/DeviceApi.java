package jalvelix;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Label and group changes of a device in the cloud; the answer is kept in DeviceCache.
 */
public class DeviceApi {
    private final CloudController cloud;

    public DeviceApi(CloudController cloud) {
        this.cloud = cloud;
    }

    /** values: element id -> element label; null or empty leaves the element labels as they are. */
    public void updateLabel(String uuid, String label, HashMap<Integer, String> values, EntityCallback<Device> cb) {
        JSONObject body = new JSONObject().put("uuid", uuid).put("label", label);
        if (values != null && !values.isEmpty()) {
            body.put("elementLabels", new JSONObject(values));
        }
        cloud.postDevice("device/update", body.toString(), cb);
    }

    public void setGroup(String deviceUuid, String groupUuid, EntityCallback<Device> cb) {
        cloud.postDevice("device/update", new JSONObject().put("uuid", deviceUuid).put("groupId", groupUuid).toString(), cb);
    }
}
