// Stand-in for the host device service (wall panel, TV); getDevIoT() is null unless a stand-in device is set.
package rogo.iot.module.platform.service;

import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTDeviceSpecInfo;

public abstract class IoTServiceDevice {

    private static volatile IoTServiceDevice devIoT;

    public static IoTServiceDevice getDevIoT() {
        return devIoT;
    }

    /** The stand-in's entry point: makes d the host device service (null for an app). */
    public static void setDevIoT(IoTServiceDevice d) {
        devIoT = d;
    }

    public abstract void setDeviceApp(IoTDeviceApp app);

    public abstract String getLocalDevMac();

    public abstract void startAuthenticatedMode(String deviceUuid, String locationId, String groupId, int eid, String baseUrl,
                                                String userId, String token, String meshUuid, String networkKeys, String appKeys,
                                                SuccessStatus cb);

    public abstract void startNonAuthenticatedMode();

    public abstract boolean hasEidDevice(int eid);

    public abstract void signOut();

    public abstract void controlDevice(int endPointId, int targetAddr, int[] elementIds, int[] values);

    public abstract void controlLocation(int[] values, int entityType);

    public abstract void controlGroup(int groupAddr, int[] values, int entityType);

    public abstract IoTDeviceSpecInfo getDeviceSpecInfo();
}
