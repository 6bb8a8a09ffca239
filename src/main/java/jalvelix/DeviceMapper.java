package jalvelix;

import rogo.iot.module.platform.entity.IoTDeviceSpecInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

/**
 * Builds a cloud device record from the host device's own description.
 */
public class DeviceMapper {

    /**
     * The mac, model, name (as label) and firmware of the host device, plus the product data of
     * its model when that model is stored. No uuid yet: the cloud gives it.
     */
    public static Device fromSpecInfo(IoTDeviceSpecInfo spec) {
        Device device = new Device(spec.getMac());
        // The model id goes in productId, and getModelId reads it back.
        device.setProductId(spec.getModelId());
        device.setLabel(spec.getName());
        device.setFirmwareVersion(spec.getFirmwareVersion());
        IoTProductModel model = DeviceCache.getProductModel(spec.getModelId());
        if (model != null) {
            device.setProtocol(model.getProtocol());
            // Order matters: Device.getManufacturer reads slot 0.
            device.setProductInfos(new int[]{model.getManufacturer(), model.getDevType(), model.getDevSubType()});
            // Attributes are copied only when the model has extra info. ElementBuilder follows the
            // same rule.
            if (model.getExtraInfo() != null) {
                device.setFeatures(model.getAttrs());
            }
        }
        return device;
    }
}
