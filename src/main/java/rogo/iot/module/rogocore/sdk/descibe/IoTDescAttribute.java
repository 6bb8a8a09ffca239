package rogo.iot.module.rogocore.sdk.descibe;

import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * Description of an attribute type, as the cloud catalog (attribute/get) keeps it.
 */
public class IoTDescAttribute {
    /**
     * type is the key: one catalog entry per attribute type.
     */
    @DaoPrimary
    private int type;
    private String name;

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
