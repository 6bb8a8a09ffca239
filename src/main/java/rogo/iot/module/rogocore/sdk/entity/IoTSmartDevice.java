/*
 * Represents one discovered device with its MAC, optional product model, RSSI, raw data, IP and
 * port, and connection type. addNext chains further candidates through next into a singly linked
 * list ordered by descending RSSI. getBleScanned repackages the MAC, data, RSSI and model into an
 * IoTBleScanned.
 */
package rogo.iot.module.rogocore.sdk.entity;

public class IoTSmartDevice {
    private String mac;
    private IoTProductModel productModel;
    private int rssi;
    private byte[] datas;
    private String ip;
    private int port;
    private TypeConnect typeConnect;
    /**
     * Head of the chain of alternative candidates kept behind this device. addNext keeps it in
     * descending RSSI order.
     */
    private IoTSmartDevice next;

    public enum TypeConnect{
        MESH, WILEDIRECTBLE_ACTIVE,WILEDIRECTBLE_PASSIVE, WILEDIRECTLAN
    }

    public IoTSmartDevice(String mac) {
        this.mac = mac;
    }

    public IoTSmartDevice(String mac, TypeConnect typeConnect) {
        this.mac = mac;
        this.typeConnect = typeConnect;
    }

    public IoTSmartDevice(String mac, IoTProductModel productModel, TypeConnect typeConnect) {
        this.mac = mac;
        this.productModel = productModel;
        this.typeConnect = typeConnect;
    }

    public IoTSmartDevice(String mac, IoTProductModel productModel, int rssi, byte[] datas , TypeConnect typeConnect) {
        this.mac = mac;
        this.productModel = productModel;
        this.rssi = rssi;
        this.datas = datas;
        this.typeConnect = typeConnect;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public IoTProductModel getProductModel() {
        return productModel;
    }

    public void setProductModel(IoTProductModel productModel) {
        this.productModel = productModel;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public byte[] getDatas() {
        return datas;
    }

    public void setDatas(byte[] datas) {
        this.datas = datas;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public TypeConnect getTypeConnect() {
        return typeConnect;
    }

    public void setTypeConnect(TypeConnect typeConnect) {
        this.typeConnect = typeConnect;
    }

    public IoTBleScanned getBleScanned() {
        return new IoTBleScanned(mac, datas, rssi, productModel);
    }


    /**
     * Recursive insertion. A newcomer with a stronger RSSI takes this.next, and the displaced node
     * is reinserted further down. On a tie the newcomer keeps moving down, so equal RSSI keeps
     * arrival order. Example: with next at -60, adding -50 makes -50 the next node and -60 follows
     * it. The head itself is never compared, and recursion depth grows with chain length.
     */
    public void addNext(IoTSmartDevice next) {
        if (this.next == null) {
            this.next = next;
        } else {
            if (this.next.getRssi() < next.getRssi()) {
                IoTSmartDevice temp = this.next;
                this.next = next;
                this.next.addNext(temp);
            }else{
                this.next.addNext(next);
            }

        }
    }

    public IoTSmartDevice getNext() {
        return next;
    }

    public void resetNext(){
        // Drops only the direct link. The detached nodes remain linked to each other.
        next = null;
    }

}
