/*
 * Holds a zigbee device that joined a gateway: its IEEE address as text, its product model and the
 * network address the gateway reported.
 */
package rogo.iot.module.rogocore.sdk.entity;

/**
 * A zigbee device that has just joined a gateway's network.
 */
public class IoTPairedZigbeeDevice {
    protected String mac;
    protected IoTProductModel productModel;
    protected int nwkAddr;

    public IoTPairedZigbeeDevice() {
    }

    public IoTPairedZigbeeDevice(String ieee, IoTProductModel productModel, int nwkAddr) {
        // The IEEE address is stored in the mac field, so getMac returns it.
        this.mac = ieee;
        this.productModel = productModel;
        this.nwkAddr = nwkAddr;
    }

    public String getMac() {
        return mac;
    }

    public IoTProductModel getIoTProductModel() {
        return productModel;
    }

    public int getNwkAddr() {
        return nwkAddr;
    }
}
