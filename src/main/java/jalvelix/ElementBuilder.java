package jalvelix;

import java.util.HashMap;

import rogo.iot.module.rogocore.sdk.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

/**
 * Builds the elements of a new device from its product model.
 */
public class ElementBuilder {

    /**
     * One element per button of the model's switch layout (one when it has none), each with the
     * model's type and attributes. Element i gets addrs[i], or the first address plus i when addrs
     * is shorter; with no addresses the ids count from 1. Only the elements are set on the result.
     */
    public static Device build(int[] addrs, IoTProductModel model) {
        int count = 0;
        if (model.getExtraInfo() != null && model.getSwitchLayout() != null) {
            for (int[] row : model.getSwitchLayout()) {
                // Null rows count as having no buttons.
                count += row != null ? row.length : 0;
            }
        }
        // A model with no layout, or only empty rows, still gets one element.
        count = Math.max(count, 1);
        int base = addrs != null && addrs.length > 0 ? addrs[0] : 1;
        int[] ids = new int[count];
        HashMap<Integer, IoTElementInfo> infos = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // Example: addrs {10} with three buttons gives ids 10, 11, 12. Null addrs with two
            // buttons gives 1, 2.
            ids[i] = addrs != null && i < addrs.length ? addrs[i] : base + i;
            IoTElementInfo info = new IoTElementInfo();
            info.setDevType(model.getDevType());
            // Attributes are set only when the model has extra info, as in DeviceMapper.
            info.setAttrs(model.getExtraInfo() != null ? model.getAttrs() : new int[0]);
            infos.put(ids[i], info);
        }
        Device device = new Device();
        device.setElementIds(ids);
        device.setElementInfos(infos);
        return device;
    }
}
