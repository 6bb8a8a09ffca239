package jalvelix;

import org.json.JSONObject;

import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;

/**
 * Label and group changes of a device in the cloud; the answer is kept in DeviceCache.
 */
public class DeviceApi {
    private final CloudController cloud;

    public DeviceApi(CloudController cloud) {
        this.cloud = cloud;
    }

    /**
     * values: element id -> element label, each set first with UpdateElementApi (null or empty leaves
     * the element labels as they are); then the device's label. The first failure ends it.
     */
    public void updateLabel(String uuid, String label, HashMap<Integer, String> values, EntityCallback<Device> cb) {
        if (values == null || values.isEmpty()) {
            cloud.postDevice("device/update", new JSONObject().put("uuid", uuid).put("label", label).toString(), cb);
            return;
        }
        // Works on a copy so the caller's map is left alone. Each step removes one entry and
        // passes on the rest until it is empty.
        HashMap<Integer, String> rest = new HashMap<>(values);
        // The element sent first is whichever key the HashMap yields first.
        int element = rest.keySet().iterator().next();
        String info = new JSONObject().put("label", rest.remove(element)).toString();
        cloud.send(new UpdateElementApi(uuid, element, info) {
        }, new RequestCallback<Device>() {
            @Override
            public void onSuccess(Device device) {
                // The next element is sent only after this one succeeds. The device label goes
                // last.
                updateLabel(uuid, label, rest, cb);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }

    public void setGroup(String deviceUuid, String groupUuid, EntityCallback<Device> cb) {
        cloud.postDevice("device/update", new JSONObject().put("uuid", deviceUuid).put("groupId", groupUuid).toString(), cb);
    }
}
