/*
 * Holds what a BLE scan reported for one device: its MAC, raw scan record bytes, signal strength
 * and matched product model.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * A device seen by a BLE scan, with its scan record.
 */
public class IoTBleScanned {
    protected String mac;
    protected byte[] datas;
    protected int rssi;
    protected IoTProductModel productModel;

    public IoTBleScanned() {
    }

    public IoTBleScanned(String mac, byte[] datas, int rssi, IoTProductModel productModel) {
        this.mac = mac;
        // Keeps the caller's array itself, not a copy, so later changes to it show here.
        this.datas = datas;
        this.rssi = rssi;
        this.productModel = productModel;
    }

    public String getMac() {
        return mac;
    }

    public IoTProductModel getProductModel() {
        return productModel;
    }
}
