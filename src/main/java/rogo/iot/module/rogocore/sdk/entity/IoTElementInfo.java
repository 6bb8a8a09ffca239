package rogo.iot.module.rogocore.sdk.entity;

/**
 * One element of a device: its type and the attributes it supports.
 */
public class IoTElementInfo {
    /**
     * 0 until setDevType is called.
     */
    protected int devType;
    /**
     * Ids of the attributes the element supports; null until setAttrs is called.
     */
    protected int[] attrs;
    /** The element's own label (DeviceHandler.updateDeviceLabel). */
    protected String label;

    public IoTElementInfo() {
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public int[] getAttrs() {
        return attrs;
    }

    public void setAttrs(int[] attrs) {
        this.attrs = attrs;
    }

    public String getLabel() {
        return label;
    }
}
