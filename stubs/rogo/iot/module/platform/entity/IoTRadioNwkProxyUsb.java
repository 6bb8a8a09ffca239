// Stand-in for the host platform's USB radio network proxy entry (type 3 is zigbee).
package rogo.iot.module.platform.entity;

public class IoTRadioNwkProxyUsb {

    private final int radioNwkType;

    public IoTRadioNwkProxyUsb(int radioNwkType) {
        this.radioNwkType = radioNwkType;
    }

    public int getRadioNwkType() {
        return radioNwkType;
    }
}
