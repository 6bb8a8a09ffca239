package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.dao.IoTDaoStore;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTReverseOnOff;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartAirConditioner;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartCmd;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartMotionNotDetected;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartNotification;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartSchedule;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartStairSwitch;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;

/**
 * One request on a smart resource, `<resource>/<verb>?key=..` (GET without a body, POST with one),
 * the answer decoded as the given type. Each smart entity class has its resource (see resource).
 */
public class SmartApi<T> extends PostApiRequest<T> {
    /** The entity classes the sync loads, each from its resource. */
    static final List<Class<?>> KINDS = List.of(IoTSmart.class, IoTSmartCmd.class, IoTSmartSchedule.class, IoTSmartTrigger.class,
            IoTSmartStairSwitch.class, IoTSmartAirConditioner.class, IoTSmartNotification.class, IoTSmartMotionNotDetected.class,
            IoTReverseOnOff.class);
    private static final String TAG = "SmartApi";
    private final String path;
    private final Type type;

    public SmartApi(String path, String jsonBody, Type type) {
        super(jsonBody);
        this.path = path;
        this.type = type;
    }

    @Override
    protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
        // path is part of the format string, so it must hold no '%'. The host comes from
        // ApiConfig.baseUrl; the baseUrl argument only goes to buildQuery.
        return String.format(ApiConfig.baseUrl + path + "?key=%s", key) + ApiConfig.buildQuery(baseUrl, tzOffset, dstOffset);
    }

    @Override
    protected void onResult(String result) {
        // The answer is decoded to the constructor's type, e.g. ArrayList<IoTSmartCmd> for the
        // sync.
        setResult(new JsonCodec().fromJson(result, type));
    }

    /** "smart" for IoTSmart, else "smart" + the class name without IoT/IoTSmart, lower case: smartcmd, smartreverseonoff, ... */
    static String resource(Class<?> kind) {
        // Only a leading IoT or IoTSmart is stripped, so IoTReverseOnOff gives smartreverseonoff.
        return "smart" + kind.getSimpleName().replaceFirst("^IoT(Smart)?", "").toLowerCase();
    }

    /** The entity's id (every smart entity keeps it in its field `id`). */
    static String idOf(Object entity) {
        try {
            // getDeclaredField looks only in the entity's own class. An id declared in a
            // superclass ends in IllegalArgumentException.
            Field f = entity.getClass().getDeclaredField("id");
            f.setAccessible(true);
            return (String) f.get(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Replaces the stored entities of the kinds named in names (resource names, in any list form:
     * "smart,smartcmd" or a JSON array; null or empty: every kind) with the cloud's; answered runs
     * once per kind, when the cloud has answered for it.
     */
    static void sync(CloudController cloud, String names, Runnable answered) {
        // The split is on non-word characters, so "smart, smartcmd" and ["smart","smartcmd"] give
        // the same set. A leading bracket yields an empty token, removed below.
        Set<String> named = new HashSet<>(List.of(names == null ? new String[0] : names.toLowerCase().split("\\W+")));
        named.remove("");
        for (Class<?> kind : KINDS) {
            // Unknown names are skipped. If only unknown names are given, nothing loads and
            // answered never runs.
            if (named.isEmpty() || named.contains(resource(kind))) {
                load(cloud, kind, answered);
            }
        }
    }

    private static <E> void load(CloudController cloud, Class<E> kind, Runnable answered) {
        cloud.send(new SmartApi<ArrayList<E>>(resource(kind) + "/get", null, TypeToken.getParameterized(ArrayList.class, kind).getType()),
                new RequestCallback<ArrayList<E>>() {
                    @Override
                    public void onSuccess(ArrayList<E> items) {
                        IoTDaoStore store = DeviceCache.getInstance();
                        // The lock keeps this replacement from interleaving with other code
                        // locking the store.
                        synchronized (store) {
                            for (E old : store.getAll(kind, kind)) {
                                store.remove(kind, idOf(old));
                            }
                            // Entities are saved in the cloud's order, which
                            // getNewestSmartSchedule relies on.
                            items.forEach(store::save);
                        }
                        answered.run();
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        ILogR.D(TAG, "sync failure", resource(kind), code, message);
                        // answered runs on failure too, so every requested kind is answered. The
                        // stored entities then stay as they were.
                        answered.run();
                    }
                });
    }
}
