package rogo.iot.module.rogocore.sdk.entity;

import rogo.iot.module.platform.dao.DaoPrimary;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;

/**
 * A device of the user's home. The cloud entity jalvelix.Device extends it.
 */
public class IoTDevice {
    @DaoPrimary
    protected String uuid;
    protected String rootUuid;
    /** Model id of the device's product (IoTProductModel.modelId). */
    protected String productId;
    /** {manufacturer, devType, subType}. */
    protected int[] productInfos;
    protected int[] features;

    public IoTDevice() {
    }

    public String getUuid() {
        return uuid;
    }

    public String getRootUuid() {
        return rootUuid;
    }

    public void setRootUuid(String rootUuid) {
        this.rootUuid = rootUuid;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int[] getProductInfos() {
        return productInfos;
    }

    public void setProductInfos(int[] productInfos) {
        this.productInfos = productInfos;
    }

    public int[] getFeatures() {
        return features;
    }

    public void setFeatures(int[] features) {
        this.features = features;
    }

    /** A device can be controlled when it has at least one feature. */
    public boolean isControlable() {
        // null and an empty array both mean the device cannot be controlled.
        return features != null && features.length > 0;
    }

    public int getDevType() {
        // devType is the second entry of productInfos; it is 0 when productInfos is null or has
        // fewer than two entries. For example, {5, 12, 1} gives 12.
        return productInfos != null && productInfos.length >= 2 ? productInfos[1] : 0;
    }

    /** The product id as a known product, UNKNOWN when it is none of them. */
    public IoTProductId getProductCode() {
        // name().equals never matches a null productId, so null gives UNKNOWN.
        for (IoTProductId id : IoTProductId.values()) {
            if (id.name().equals(productId)) {
                return id;
            }
        }
        return IoTProductId.UNKNOWN;
    }
}
