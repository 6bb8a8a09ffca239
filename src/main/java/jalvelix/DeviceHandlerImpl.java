/*
 * Adapts the SDK device interface onto a SmartService and the shared DeviceCache. Queries filter
 * cached Device records on one field (uuid, locationId, groupId or rootUuid) and return them as
 * IoTDevice. Changes go through the service or its device api and usually answer the caller by
 * re-reading the device from the cache. The direct BLE link is split across startWileDirectDevice,
 * a scan callback and stopWileDirectDevice. Start stores the target uuid, a checksum and the
 * callback, then scans. The scan callback decodes each provisioning advertisement and connects on
 * a match. Stop clears the target and scanner and closes the connection.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.WileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTWileDirectDeviceStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class DeviceHandlerImpl implements DeviceHandler {
    private final String tag = "DeviceHandler";
    /**
     * Set once in the constructor; every change request and the current location id come from this
     * service.
     */
    private SmartService homeManager;

    public DeviceHandlerImpl(SmartService rogoSmartService) {
        homeManager = rogoSmartService;
    }


    @Override
    public void updateDeviceLabel(String deviceUuid, String label, HashMap<Integer, String> values, RequestCallback<IoTDevice> callback) {
        homeManager.getDeviceApi().updateLabel(deviceUuid, label, values, new EntityCallback<Device>() {
            @Override
            public void onSuccess(Device device) {
                // Answers with the cached copy looked up by the returned uuid rather than the
                // returned Device, so the caller sees what the cache holds after the update.
                callback.onSuccess(findDevice(device.getUuid()));
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    @Override
    public IoTDevice get(String deviceUuid) {
        return findDevice(deviceUuid);
    }

    /**
     * Looks up the cached Device whose "uuid" field matches and converts it to IoTDevice; callers
     * such as startWileDirectDevice treat a null result as not found.
     */
    public IoTDevice findDevice(String deviceUuid) {
        return DeviceCache.getInstance().getItem(Device.class, IoTDevice.class, "uuid", deviceUuid);
    }

    @Override
    public Collection<IoTDevice> getAll() {
        ILogR.D("DeviceHandler", "getAll", homeManager.getLocationId());
        // Scoped to the service's current location, so devices of other locations are left out;
        // getUserDevices is the unscoped variant.
        return DeviceCache.getInstance().getItems(Device.class, IoTDevice.class, "locationId", homeManager.getLocationId());
    }

    @Override
    public Collection<IoTDevice> getUserDevices() {
        return DeviceCache.getInstance().getAll(Device.class, IoTDevice.class);
    }

    @Override
    public Collection<IoTDevice> getByGroup(String groupUuid) {
        ILogR.D("DeviceHandler", "getByGroup", groupUuid);
        return DeviceCache.getInstance().getItems(Device.class, IoTDevice.class, "groupId", groupUuid);
    }

    @Override
    public Collection<IoTDevice> getByControlable() {
        // Builds on getAll, so only controllable devices of the current location are returned.
        Collection<IoTDevice> list = new ArrayList<>();
        for (IoTDevice device : getAll()) {
            if (device.isControlable()) {
                list.add(device);
            }
        }
        return list;
    }

    @Override
    public Collection<IoTDevice> getBySupportAutomation() {
        Collection<IoTDevice> list = new ArrayList<>();
        for (IoTDevice device : getAll()) {

            // A device whose type is in this set is added directly; any other type falls back to
            // its feature list, e.g. type 7 with features {37} is added because 37 is accepted
            // only as a feature.
            switch (device.getDevType()) {
                case 3:
                case 4:
                case 21:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                    list.add(device);
                    break;
                default:
                    if (supportsAutomation(device.getFeatures()))
                        list.add(device);
                    break;
            }
        }
        return list;
    }

    /**
     * Returns true at the first feature in the accepted set, which is the device-type set plus 37;
     * a null or empty array gives false.
     */
    private boolean supportsAutomation(int[] features) {
        if (features == null)
            return false;
        for (int feature: features) {
            switch (feature) {
                case 3:
                case 4:
                case 21:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 37:
                    return true;
            }
        }
        return false;
    }

    @Override
    public void delete(String deviceUuid, RequestCallback<Boolean> callback) {
        // delete and forceDelete send the same request and differ only in what success passes on:
        // true here, null there.
        homeManager.deleteDevice(deviceUuid, false, new RequestCallback<Device>() {
            @Override
            public void onSuccess(Device cloudDevice) {
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    @Override
    public void checkNewFirmVersion(String deviceUuid, RequestCallback<Boolean> callback) {

    }

    @Override
    public void requestOta(String deviceUuid, RequestCallback<Boolean> callback) {

    }

    @Override
    public void forceDelete(String deviceUuid, RequestCallback<IoTDevice> callback) {
        homeManager.deleteDevice(deviceUuid, false, new RequestCallback<Device>() {
            @Override
            public void onSuccess(Device cloudDevice) {
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    @Override
    public void deleteElementDevice(String deviceUuid, int idElement, RequestCallback<IoTDevice> callback) {
        // The raw Device is fetched, not an IoTDevice, because deleteDeviceElement takes the
        // cached entity.
        Device device = DeviceCache.getInstance().getItem(Device.class, "uuid", deviceUuid);
        // When no stored device matches, the caller gets a failure.
        if (device == null) {
            callback.onFailure(-1, "not found this device");
        } else
            homeManager.deleteDeviceElement(device, idElement, new RequestCallback<Device>() {
                @Override
                public void onSuccess(Device cloudDevice) {
                    // Unlike the other success paths, this forwards the returned Device itself
                    // instead of re-reading the cache.
                    callback.onSuccess(cloudDevice);
                }

                @Override
                public void onFailure(int code, String message) {
                    callback.onFailure(code, message);
                }
            });
    }

    @Override
    public void setDeviceGroup(String deviceUuid, String groupUuid, RequestCallback<IoTDevice> callback) {
        Device device = DeviceCache.getInstance().getItem(Device.class, "uuid", deviceUuid);
        Group deviceGroup = DeviceCache.getInstance().getItem(Group.class, "uuid", groupUuid);
        // Both the device and the group must be cached; if either is missing the caller gets code
        // -1 and no request is sent.
        if (device == null || deviceGroup == null) {
            callback.onFailure(-1, "not found thid device");
        } else {
            // these protocols change the group through the device api, the others locally
            switch (device.getProtocolCode()) {
                case 4:
                case 5:
                case 0x21:
                case 0xef:
                case 0xf0:
                case 0xf1:
                    homeManager.getDeviceApi().setGroup(device.getUuid(), deviceGroup.getUuid(), new EntityCallback<Device>() {
                        @Override
                        public void onSuccess(Device entity) {
                            callback.onSuccess(findDevice(entity.getUuid()));
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            callback.onFailure(code, message);
                        }
                    });
                    break;
                default:
                    // The service reports only a boolean, so success re-reads the device by the
                    // captured uuid and failure becomes a generic -1.
                    homeManager.moveDeviceToGroup(device, deviceGroup, (SuccessStatus) successStatus -> {
                        if (successStatus) {
                            callback.onSuccess(findDevice(device.getUuid()));
                        } else {
                            callback.onFailure(-1, "failure");
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public Collection<IoTDevice> getSubDevices(String deviceUuid) {
        // Returns the cached devices whose rootUuid equals the given uuid, i.e. the children of
        // that root.
        return DeviceCache.getInstance().getItems(Device.class, IoTDevice.class, "rootUuid", deviceUuid);
    }

    @Override
    public Collection<IoTDevice> getLinkedDevice(String deviceUuid) {
        return null;
    }

    @Override
    public void setLinkedDevices(String deviceUuid, String[] uuidGroups, SuccessStatus callback) {
    }

    private int bleOffset;
    /**
     * Target uuid compared with each decoded advertisement; null after stop, so no decoded uuid
     * can match.
     */
    private String wileDirectUuid;
    /**
     * Receives the BLE status once the matched device connects.
     */
    private WileDirectDeviceCallback wileDirectCallback;
    /**
     * Derived from the app id at each start and added to the advertisement's first byte to form
     * the decode key.
     */
    private byte checksum;

    @Override
    public void startWileDirectDevice(String uuid, WileDirectDeviceCallback callback) {
        ILogR.D("DeviceHandler", "startWileDirectConnect", uuid);
        // An unknown uuid does nothing at all: no scan starts and the callback is never called.
        IoTDevice device = findDevice(uuid);
        if (device != null) {
            // A sub-device is reached through its root, whose uuid the advertisement carries, so the
            // scan matches the root-or-own uuid.
            String advertisedUuid = device.getRootUuid() == null ? device.getUuid() : device.getRootUuid();
            // The app id hex string is turned into bytes so its checksum can seed the decode key
            // used by the scan callback.
            byte[] hexConfig = ByteUtil.hexToBytes(homeManager.getAppIdHex());
            checksum = ByteUtil.getCheckSum(hexConfig);
            wileDirectCallback = callback;
            wileDirectUuid = advertisedUuid;
            // The scanner is created lazily and kept across starts until stopWileDirectDevice
            // drops it.
            if (scanHandler == null) {
                scanHandler = IoTPlatform.facBleScanHandler();
            }
            scanHandler.addCallback(scanCallback);
            scanHandler.scan();
        }
    }

    @Override
    public void stopWileDirectDevice() {
        ILogR.D("DeviceHandler", "stopWileDirectConnect", wileDirectUuid);
        // Cleared before the scanner stops so a late advertisement can no longer match.
        wileDirectUuid = null;
        if (scanHandler != null) {
            scanHandler.stop();
        }
        // Dropping the handler makes the next start create a fresh scanner.
        scanHandler = null;
        homeManager.closeWileDirectConnection();
    }


    private IoTBleScanCallback scanCallback = new IoTBleScanCallback() {
        @Override
        public void onScanStop() {
        }

        @Override
        public void onBleDeviceFound(String mac, String name, int rssi, byte[] scanRecord) {
            // Only advertisements that list the provisioning service are decoded.
            if (!AdvertisementParser.parseServiceUuids(scanRecord).contains(BleUuids.PROV_SERVICE)) {
                return;
            }
            byte[] manufacData = AdvertisementParser.parseManufacturerData(scanRecord);
            // At least 13 bytes are needed: byte 0 for the key and bytes 1..12 for the uuid.
            if (manufacData == null || manufacData.length <= 12) {
                return;
            }
            // bytes 1..12 hold the device uuid, shifted by the first byte plus the checksum
            byte keyDecode = (byte) (manufacData[0] + checksum);


            // The result is 24 lowercase hex characters, so it can equal wileDirectUuid only when
            // the stored uuid has exactly that form.
            String deviceUuid = "";
            for (int i = 1; i < 13; i++) {
                byte b = manufacData[i];
                deviceUuid += String.format("%02x", (byte) (b - keyDecode));
            }
            if (manufacData.length == 15) {
                ByteUtil.getUShort(manufacData[13],
                        manufacData[14]);
            }
            if (deviceUuid.equals(wileDirectUuid)) {
                // A match must also still be in the cache before a connection is tried.
                if (DeviceCache.findDevice(deviceUuid) == null) {
                    return;
                }

                // Scanning stops before connecting so further advertisements from the same device
                // start no second connect.
                scanHandler.stop();
                ILogR.D("DeviceHandler", "found UUID_WILEDIRECT_SERVICE_PROV FOUND DEVICE", deviceUuid);
                // Only a successful connection reaches the caller, as the BLE status; a failed one
                // reports nothing to wileDirectCallback.
                homeManager.connectWileDirectBle(mac, success -> {
                    if (success) {
                        if (wileDirectCallback != null) {
                            wileDirectCallback.onStatus(IoTWileDirectDeviceStatus.BLE);
                        }
                    } else if (scanHandler != null) {
                        // stopWileDirectDevice may have dropped the scanner meanwhile
                        scanHandler.stop();
                    }
                });
            }
        }

        @Override
        public void onBleDeviceFound(String s, String s1, int i, List<UUID> list, Map<String, byte[]> map, Map<Integer, byte[]> map1) {

        }

        @Override
        public void onError(int errorCode, String errorMessage) {

        }
    };

    /**
     * Shared by start, stop and the scan callback; null until the first start and after each stop.
     */
    private IoTBleScanHandler scanHandler;

}
