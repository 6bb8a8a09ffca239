// Stand-in for the host platform's USB accessory record.
package rogo.iot.module.platform.entity;

import java.util.List;

public class IoTAccessoryUsbDevice {

    private final String mac;
    private final String productId;
    private final IoTUsbInfo usbInfo;
    private final List<IoTRadioNwkProxyUsb> radioNwkProxyUsbs;

    public IoTAccessoryUsbDevice(String mac, String productId, IoTUsbInfo usbInfo, List<IoTRadioNwkProxyUsb> radioNwkProxyUsbs) {
        this.mac = mac;
        this.productId = productId;
        this.usbInfo = usbInfo;
        this.radioNwkProxyUsbs = radioNwkProxyUsbs;
    }

    public String getMac() {
        return mac;
    }

    public String getProductId() {
        return productId;
    }

    public IoTUsbInfo getUsbInfo() {
        return usbInfo;
    }

    public List<IoTRadioNwkProxyUsb> getRadioNwkProxyUsbs() {
        return radioNwkProxyUsbs;
    }
}
