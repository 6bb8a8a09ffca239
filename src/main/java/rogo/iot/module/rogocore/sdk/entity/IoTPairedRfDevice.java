package rogo.iot.module.rogocore.sdk.entity;

/**
 * An RF device paired to a gateway: its RF device id, the id (address) the gateway gave it, and its
 * product model (null when the SDK does not know the model the gateway named).
 */
public class IoTPairedRfDevice {
    protected String rfDeviceId;
    /**
     * The address the gateway gave the device; this is separate from rfDeviceId.
     */
    protected int rfId;
    protected IoTProductModel productModel;

    public IoTPairedRfDevice() {
    }

    public IoTPairedRfDevice(String rfDeviceId, int rfId, IoTProductModel productModel) {
        this.rfDeviceId = rfDeviceId;
        this.rfId = rfId;
        this.productModel = productModel;
    }

    public String getRfDeviceId() {
        return rfDeviceId;
    }

    public int getRfId() {
        return rfId;
    }

    /**
     * null when the SDK does not know the model; check before use.
     */
    public IoTProductModel getIoTProductModel() {
        return productModel;
    }
}
