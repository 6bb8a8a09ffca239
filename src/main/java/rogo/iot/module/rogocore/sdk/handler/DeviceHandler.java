/*
 * Adds filtered views of the user's devices to the by-id and all-items reads, plus changes that
 * report their result through callbacks. In the tests, getAll holds only the current location's
 * devices, while getUserDevices holds those of every location. After a change succeeds, get
 * returns the changed or removed state.
 */
package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;

/**
 * Reads and changes the user's devices.
 */
public interface DeviceHandler extends BaseItemHandler<IoTDevice> {
    /**
     * The values map keys element ids to their new labels. An element's other fields are kept, and
     * an unknown uuid fails with 404.
     */
    void updateDeviceLabel(String deviceUuid, String label, HashMap<Integer, String> values, RequestCallback<IoTDevice> callback);

    Collection<IoTDevice> getUserDevices();

    Collection<IoTDevice> getByGroup(String groupUuid);

    Collection<IoTDevice> getByControlable();

    Collection<IoTDevice> getBySupportAutomation();

    /**
     * An unknown or already deleted uuid fails with "404 not found". Before the SDK has connected,
     * the call fails with "23 Cloud Message Not Ready".
     */
    void delete(String deviceUuid, RequestCallback<Boolean> callback);

    void checkNewFirmVersion(String deviceUuid, RequestCallback<Boolean> callback);

    void requestOta(String deviceUuid, RequestCallback<Boolean> callback);

    void forceDelete(String deviceUuid, RequestCallback<IoTDevice> callback);

    void deleteElementDevice(String deviceUuid, int idElement, RequestCallback<IoTDevice> callback);

    void setDeviceGroup(String deviceUuid, String groupUuid, RequestCallback<IoTDevice> callback);

    /**
     * For a gateway, gives the devices that name it as root, such as SENSOR under GW in the tests.
     */
    Collection<IoTDevice> getSubDevices(String deviceUuid);

    Collection<IoTDevice> getLinkedDevice(String deviceUuid);

    void setLinkedDevices(String deviceUuid, String[] uuidGroups, SuccessStatus callback);

    void startWileDirectDevice(String uuid, WileDirectDeviceCallback callback);

    void stopWileDirectDevice();
}
