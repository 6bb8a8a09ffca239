/*
 * Converts a product model's IoTModelExtraInfo to and from a JSON text column of the platform
 * store; null passes through as null both ways.
 */
package jalvelix;

import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.rogocore.sdk.entity.IoTModelExtraInfo;

/**
 * Stores a product model's IoTModelExtraInfo as one JSON column.
 */
public class ExtraInfoConverter implements DaoColumnConverter<IoTModelExtraInfo> {
    /**
     * One codec shared by every converter instance.
     */
    private static final JsonCodec gson = new JsonCodec();

    @Override
    public Object fromStringToOBj(String dbValue) {
        return dbValue != null ? gson.fromJson(dbValue, IoTModelExtraInfo.class) : null;
    }

    @Override
    public String fromObjToString(Object entityValue) {
        return entityValue != null ? gson.toJson(entityValue) : null;
    }
}
