package rogo.iot.module.rogocore.sdk.entity.smart;

import java.util.HashMap;

import jalvelix.TargetCmdMapConverter;
import rogo.iot.module.platform.dao.DaoFieldConverter;
import rogo.iot.module.platform.dao.DaoPrimary;

/**
 * The commands a smart sends to one device.
 */
public class IoTSmartCmd {
    @DaoPrimary
    protected String id;
    protected String smartId;
    protected String deviceId;
    /** Channel index (as text, the map's JSON key) -> command; one stored column. */
    @DaoFieldConverter(TargetCmdMapConverter.class)
    protected HashMap<String, IoTTargetCmd> targetCmds;

    public String getId() {
        return id;
    }

    public String getSmartId() {
        return smartId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public IoTTargetCmd getTargetCmd(int channel) {
        // Keys are text, so channel 2 is looked up as "2"; this gives null when there are no
        // commands or none for that channel.
        return targetCmds == null ? null : targetCmds.get(String.valueOf(channel));
    }
}
