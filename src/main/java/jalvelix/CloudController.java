package jalvelix;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;

/**
 * The cloud side of the service: HTTP requests (the *Api classes, the access token as `key`), the
 * MQTT connection through the platform's IoTMqttHandler, and the ids the app works under.
 */
public class CloudController {
    private static final String TAG = "CloudController";
    private final CloudCallback callback;
    /**
     * One handler serves the controller's whole life. start connects it only when it is not
     * connected, and signOut disconnects it.
     */
    private final IoTMqttHandler mqtt = IoTPlatform.facMqttHandler();
    private final JsonCodec json = new JsonCodec();
    private String locationId;
    private String roleParams;

    public CloudController(CloudCallback callback) {
        this.callback = callback;
    }

    /** The location the app works in; after sign-in the user's first location when none was set. */
    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /** The app's devices hang under its location: the location is their root. */
    public String getRootId() {
        return locationId;
    }

    /** The location is also the gateway the app's devices are configured for. */
    public String getGatewayId() {
        return locationId;
    }

    public String getAppId() {
        return callback.getAppIdHex();
    }

    /** First topic level: the user key, or the gateway id when none is stored (as RogoServiceCore). */
    public String getTopicPrefix() {
        // With no user key and no location set, the prefix is null and start does not subscribe.
        String userKey = AppPrefs.getUserKey();
        return userKey != null ? userKey : getGatewayId();
    }

    public String getNotificationTopic() {
        // With prefix "k" and location "L", the topic is "k/loc/L/nfy".
        return getTopicPrefix() + "/loc/" + locationId + "/nfy";
    }

    /** The mDNS service type the location's LAN devices register under. */
    public String getLocationServiceName() {
        // String concatenation gives "rogo_null" when no location is set.
        return "rogo_" + locationId;
    }

    public void setRoleParams(String roleParams) {
        this.roleParams = roleParams;
    }

    IoTMqttHandler getMqttHandler() {
        return mqtt;
    }

    /** Connects to the broker as this app and subscribes to the user's topics once their prefix is known. */
    public void start() {
        if (!mqtt.isConnected()) {
            // Subscribing is outside the connect check, so it runs on every start.
            mqtt.connect(getAppId(), this::onMqttMessage);
        }
        if (getTopicPrefix() != null) {
            // "/#" matches every topic under the prefix, which includes the cfgack and devrm
            // topics handled in onMqttMessage.
            mqtt.subscribe(getTopicPrefix() + "/#");
        }
    }

    /**
     * "<prefix>/cfgack/<verify id>" with a device uuid: the cloud says that device took the cloud
     * config posted under that id. The device's record is loaded into DeviceCache (when the cloud
     * has it), then the config's ack is answered. "<prefix>/devrm/<uuid>": the cloud says the device's
     * root (its gateway) confirmed the device's removal (onDeviceRemoved). Other messages are only logged.
     */
    private void onMqttMessage(String topic, byte[] payload) {
        ILogR.D(TAG, "onMqttMessage", topic, payload.length);
        // "p/cfgack/v" splits into 3 parts. A prefix that contains '/' gives more parts, so such
        // messages are only logged.
        String[] t = topic.split("/");
        if (t.length == 3 && t[1].equals("cfgack")) {
            String uuid = new String(payload, java.nio.charset.StandardCharsets.UTF_8);
            // The ack is answered whether or not the record loads. On success, send has already
            // stored the device in DeviceCache.
            send(new DeviceGetApi(uuid) {
            }, new RequestCallback<Device>() {
                @Override
                public void onSuccess(Device device) {
                    callback.replyCloudConfigAck(uuid, t[2]);
                }

                @Override
                public void onFailure(int code, String message) {
                    callback.replyCloudConfigAck(uuid, t[2]);
                }
            });
        } else if (t.length == 3 && t[1].equals("devrm")) {
            // The Device carries only the uuid taken from the topic, and isSelf is false.
            callback.onDeviceRemoved(new Device(t[2], null, null, null), false);
        }
    }

    public void signOut() {
        if (mqtt.isConnected()) {
            mqtt.disconnect();
        }
    }

    public void reset() {
        signOut();
        // getRootId, getGatewayId and the notification topic then use a null location until one is
        // set again.
        locationId = null;
        roleParams = null;
    }

    public void sendMessage(CloudMessage message) {
        callback.provideCredentials(message);
    }

    public void requestToken(TokenCallback cb) {
        IoTAuthHandler.instance().getAccessToken(getAppId(), new GetTokenCallback() {
            @Override
            public void onAccessToken(String accessToken, String refreshToken) {
                cb.onToken(accessToken);
            }

            @Override
            public void onGetTokenFailure(int code, String message) {
                cb.onError(code, message);
            }
        });
    }

    /** Runs req with the access token; devices, groups and locations it returns are kept in DeviceCache. */
    <T> void send(GetApiRequest<T> req, RequestCallback<T> cb) {
        requestToken(new TokenCallback() {
            @Override
            protected void onToken(String token) {
                // With a null cb there is no wrapper, so store never runs and nothing goes into
                // DeviceCache.
                req.execute(token, cb == null ? null : new RequestCallback<T>() {
                    @Override
                    public void onSuccess(T result) {
                        // The result is stored before cb hears, so cb can already find it in
                        // DeviceCache.
                        store(result);
                        cb.onSuccess(result);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        cb.onFailure(code, message);
                    }
                });
            }

            @Override
            protected void onError(int httpCode, String message) {
                // A token failure is routed through req.fail, which also receives a null cb.
                req.fail(cb, httpCode, message);
            }
        });
    }

    private static void store(Object result) {
        // Collections are walked recursively, so nested lists are stored item by item. Every other
        // type is ignored.
        if (result instanceof Collection) {
            for (Object o : (Collection<?>) result) {
                store(o);
            }
        } else if (result instanceof IoTDevice || result instanceof IoTGroup || result instanceof IoTLocation) {
            DeviceCache.getInstance().save(result);
        }
    }

    public void postConfig(CloudConfigRequest request) {
        // No callback is passed, so the cloud's answer is never stored in DeviceCache.
        send(request, null);
    }

    /**
     * POSTs body to `<path>?key=..` and decodes the answer as the Device it concerns; a device/update
     * or device/remove is then an entity event (sendDevice).
     */
    void postDevice(String path, String body, RequestCallback<Device> cb) {
        // The path picks the event: "device/update" gives EDU, "device/remove" gives EDD, and
        // anything else (such as "device/add") gives none.
        sendDevice(path.equals("device/update") ? IoTEventNotify.EDU : path.equals("device/remove") ? IoTEventNotify.EDD : null,
                new PostApiRequest<Device>(body) {
            @Override
            protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
                // Unlike CloudConfigRequest, this URL appends ApiConfig.buildQuery with the base
                // URL and the tz and dst offsets.
                return String.format(ApiConfig.baseUrl + path + "?key=%s", key) + ApiConfig.buildQuery(baseUrl, tzOffset, dstOffset);
            }

            @Override
            protected void onResult(String result) {
                setResult(json.fromJson(result, Device.class));
            }
        }, cb);
    }

    /**
     * Runs req, whose answer is the device it changed (kept in DeviceCache by send). With an event,
     * a removed device then leaves DeviceCache and the service hears the event (EDU/EDD, the device
     * uuid as its name) before cb.
     */
    void sendDevice(IoTEventNotify event, GetApiRequest<Device> req, RequestCallback<Device> cb) {
        send(req, new RequestCallback<Device>() {
            @Override
            public void onSuccess(Device device) {
                if (event == IoTEventNotify.EDD) {
                    // send's wrapper has stored the device just before this runs. Removing it here
                    // keeps a deleted device out of DeviceCache.
                    DeviceCache.getInstance().remove(Device.class, device.getUuid());
                }
                if (event != null) {
                    callback.onEventNotify(device.getUuid(), event, device);
                }
                cb.onSuccess(device);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }

    /** timeout is not applied: the HTTP request runs with the platform defaults. */
    public void addDevice(Device device, int timeout, EntityCallback<Device> cb) {
        postDevice("device/add", json.toJson(device), cb);
    }

    public void addDevice(Device device, DeviceAddCallback<Device> cb) {
        postDevice("device/add", json.toJson(device), cb);
    }

    /** Null values are left out, so they keep what the cloud has. */
    public void updateDevice(String uuid, String label, String desc, String groupId, DeviceAddCallback<Device> cb) {
        // org.json drops a key whose value is put as null, so a null argument is simply absent
        // from the body.
        postDevice("device/update", new JSONObject().put("uuid", uuid).put("label", label).put("desc", desc)
                .put("groupId", groupId).toString(), cb);
    }

    /** Loads the user's locations into DeviceCache and takes the first one when none is set. */
    private void loadLocations(RequestCallback<ArrayList<Location>> cb) {
        send(new GetApiRequest<ArrayList<Location>>() {
            @Override
            protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
                return String.format(ApiConfig.baseUrl + "location/get?key=%s", key);
            }

            @Override
            protected void onResult(String result) {
                setResult(json.fromJson(result, new TypeToken<ArrayList<Location>>() {}.getType()));
            }
        }, new RequestCallback<ArrayList<Location>>() {
            @Override
            public void onSuccess(ArrayList<Location> locations) {
                // A location already set wins. An empty or null list leaves locationId null.
                if (locationId == null && locations != null && !locations.isEmpty()) {
                    locationId = locations.get(0).getUuid();
                }
                cb.onSuccess(locations);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }

    /** After sign-in: loads the locations, then connects to the broker. */
    public void initialize(SuccessStatusCallback cb) {
        loadLocations(new RequestCallback<ArrayList<Location>>() {
            @Override
            public void onSuccess(ArrayList<Location> locations) {
                // start runs only after locations load, because the topic prefix falls back to the
                // location id.
                start();
                cb.onSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }

    /**
     * A signed-in start: loads the user's record (its user key), then initializes as after a sign-in,
     * and always asks for a sync; force and partial are not used.
     */
    public void checkSync(SyncCallback cb, boolean force, boolean partial) {
        AppPrefs.fetchUserInfo(new RequestCallback<UserInfo>() {
            @Override
            public void onSuccess(UserInfo user) {
                // User info is fetched first so that start, via initialize, can subscribe under
                // the user key.
                initialize(new SuccessStatusCallback() {
                    @Override
                    public void onSuccess() {
                        // This always reports that a sync is needed.
                        cb.onSyncChecked(true);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        cb.onFailure(code, message);
                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }

    /** What the service answers for the cloud. */
    public interface CloudCallback {
        void onEventNotify(String eventName, IoTEventNotify eventType, Object payload);

        void onDeviceRemoved(Device device, boolean isSelf);

        void replyCloudConfigAck(String deviceId, String ackKey);

        void provideCredentials(CloudMessage message);

        boolean isSignedIn();

        String getAppIdHex();
    }

    public interface SyncCallback {
        void onSyncChecked(boolean isNeedSyncDataFromCloud);

        void onFailure(int httpCode, String message);
    }
}
