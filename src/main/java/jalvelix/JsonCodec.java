package jalvelix;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;

/**
 * JSON through gson (Gson is final, so it is wrapped rather than extended).
 */
public class JsonCodec implements IJSONUtil {
    /**
     * Each JsonCodec builds its own Gson.
     */
    private final Gson gson = new Gson();

    public String toJson(Object o) {
        return gson.toJson(o);
    }

    public <T> T fromJson(String json, Class<T> c) {
        return gson.fromJson(json, c);
    }

    /**
     * For generic types, such as a TypeToken's type, which a Class cannot carry.
     */
    public <T> T fromJson(String json, Type t) {
        return gson.fromJson(json, t);
    }
}
