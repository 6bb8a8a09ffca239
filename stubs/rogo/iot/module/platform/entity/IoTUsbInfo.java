// Stand-in for the host platform's USB descriptor info.
package rogo.iot.module.platform.entity;

public class IoTUsbInfo {

    private final String productName;

    public IoTUsbInfo(String productName) {
        this.productName = productName;
    }

    public String getProductName() {
        return productName;
    }
}
