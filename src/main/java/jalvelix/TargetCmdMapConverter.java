/*
 * Stores a map of target commands in a database column as JSON text and reads it back, passing
 * null through unchanged in both directions.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;

public class TargetCmdMapConverter implements DaoColumnConverter<HashMap<String, IoTTargetCmd>> {
    private static final JsonCodec gson = new JsonCodec();
    /**
     * The captured generic type lets the codec rebuild a HashMap of IoTTargetCmd values rather
     * than an untyped map.
     */
    private static final Type mapType = new TypeToken<HashMap<String, IoTTargetCmd>>() {}.getType();

    public String serialize(HashMap<String, IoTTargetCmd> map) {
        return map != null ? gson.toJson(map) : null;
    }

    public HashMap<String, IoTTargetCmd> deserialize(String json) {
        return json != null ? gson.fromJson(json, mapType) : null;
    }

    @Override
    public Object fromStringToOBj(String dbValue) {
        return deserialize(dbValue);
    }

    @Override
    public String fromObjToString(Object entityValue) {
        // Any value that is not a HashMap makes this cast throw ClassCastException.
        return serialize((HashMap<String, IoTTargetCmd>) entityValue);
    }
}
