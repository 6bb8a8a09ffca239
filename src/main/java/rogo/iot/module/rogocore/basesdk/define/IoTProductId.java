package rogo.iot.module.rogocore.basesdk.define;

/**
 * Products the SDK treats specially, by model id; UNKNOWN for every other product.
 */
public enum IoTProductId {
    /**
     * getProductCode matches these names to productId exactly, case included.
     */
    DQASUB01000101, DQMTZB01000101, DQMTZB01000102, UNKNOWN
}
