package rogo.iot.module.rogocore.sdk.entity;

/**
 * A wile device found by a scan: what setupWileDevice takes.
 */
public class IoTWileScanned extends IoTBleScanned {
    /**
     * Adds nothing to IoTBleScanned; the type marks a scan result that setupWileDevice accepts.
     */
    public IoTWileScanned(String mac, byte[] datas, int rssi, IoTProductModel productModel) {
        super(mac, datas, rssi, productModel);
    }
}
