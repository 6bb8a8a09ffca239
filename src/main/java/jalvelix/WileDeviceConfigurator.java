package jalvelix;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.DiscoveryIoTWileCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupDeviceWileCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupWileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTBleScanned;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTWileScanned;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDeviceHandler;

/**
 * Wile device setup on the wile-direct layers: a scan for unprovisioned wile devices, then one link
 * at a time through a WileDirectDeviceConfigurator of its own (connect, identify, wifi scan and
 * join, cloud sync). scanWifi and setWifiPwd answer through the SetupDeviceWileCallback of the
 * running setup; the app names the device and its room afterwards (completeAddDevice). An OTA keeps
 * a second link, to the device it updates, until closeConnection.
 */
public class WileDeviceConfigurator implements ConfigWileDeviceHandler {
    /** How long a wifi scan collects the networks the device reports. */
    static final int WIFI_SCAN_SECONDS = 2;
    /**
     * How long an OTA waits for firmware block 0 after the device acks OTA mode; after that it
     * reports false.
     */
    private static final int OTA_TIMEOUT_MS = 10000;
    private final SmartService service;
    private final WileDirectDeviceConfigurator direct;
    /**
     * Holds the macs reported in the current discovery. It is read by the scan callback without
     * the lock.
     */
    private final Map<String, IoTWileScanned> found = new ConcurrentHashMap<>();
    private IoTBleScanHandler scanner;
    /**
     * Both volatile fields are read from callbacks that run outside the lock.
     */
    private volatile DiscoveryIoTWileCallback discovery;
    private volatile SetupDeviceWileCallback setup;
    private WileConfigHandler ota;

    public WileDeviceConfigurator(SmartService service) {
        this.service = service;
        direct = new WileDirectDeviceConfigurator(service);
    }

    /** Reports each device advertising UNPROV_ACTIVE_SERVICE whose product the store knows, once per call. */
    @Override
    public synchronized void discoveryWileDevice(DiscoveryIoTWileCallback callback) {
        // One scanner and one scan callback serve the object's whole life; later calls only reset
        // found and the callback.
        if (scanner == null) {
            scanner = IoTPlatform.facBleScanHandler();
            scanner.addCallback(new IoTBleScanCallback() {
                @Override
                public void onBleDeviceFound(String mac, String name, int rssi, byte[] record) {
                    // Read once per event. After stopDiscovery it is null, so late results are
                    // dropped.
                    DiscoveryIoTWileCallback cb = discovery;
                    if (cb == null || found.containsKey(mac) || !AdvertisementParser.parseServiceUuids(record).contains(BleUuids.UNPROV_ACTIVE_SERVICE)) return;
                    String productId = AdvertisementParser.parseProductIdFromName(name);
                    // The product id comes from the name first, with the advertisement record as
                    // the fallback.
                    if (productId == null) productId = AdvertisementParser.parseProductIdFromRecord(record);
                    IoTProductModel model = productId == null ? null : DeviceCache.getProductModel(productId);
                    IoTWileScanned device = new IoTWileScanned(mac, record, rssi, model);
                    // putIfAbsent reports each mac at most once. A device of unknown product is
                    // never recorded, so it is checked again on every advertisement.
                    if (model != null && found.putIfAbsent(mac, device) == null) cb.onWileDeviceFound(device);
                }

                @Override
                public void onBleDeviceFound(String mac, String name, int rssi, List<UUID> uuids, Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturerData) {
                }

                @Override
                public void onScanStop() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }
        // Cleared before the new callback is set, so that callback hears every device again.
        found.clear();
        discovery = callback;
        scanner.scan();
    }

    @Override
    public synchronized void stopDiscovery() {
        discovery = null;
        if (scanner != null) scanner.stop();
    }

    /** Connects and reads the device's id and factory state: true when it is reset (ready for setup). The link is closed after. */
    @Override
    public void identifyDevice(IoTWileScanned iot, SuccessStatus callback) {
        // Clearing setup silences the running setup's callback, because report requires cb ==
        // setup.
        setup = null;
        direct.connectAndIdentifyDevice(smartDevice(iot), new SetupWileDirectDeviceCallback() {
            @Override
            public void onProgress(int progress, String message) {
            }

            @Override
            public void onDeviceIdentifiedAndReadySetup(String deviceId, Collection<IoTNetworkConnectivity> connectivityInfo) {
                // The link is closed before true is reported. The failure path leaves the link to
                // direct.
                direct.cancel();
                callback.onStatus(true);
            }

            @Override
            public void onSetupFailure(int code, String message) {
                callback.onStatus(false);
            }
        });
    }

    /** The networks the device finds within WIFI_SCAN_SECONDS, to onWifiScanned. */
    @Override
    public void scanWifi() {
        // The setup's callback is captured now. If the setup is cancelled or replaced before the
        // scan ends, report drops the result.
        SetupDeviceWileCallback cb = setup;
        direct.scanWifi(WIFI_SCAN_SECONDS, new RequestCallback<Collection<IoTWifiInfo>>() {
            @Override
            public void onSuccess(Collection<IoTWifiInfo> networks) {
                report(cb, c -> c.onWifiScanned(networks));
            }

            @Override
            public void onFailure(int code, String message) {
                report(cb, c -> c.onSetupFailure(code, message));
            }
        });
    }

    /**
     * Gives the device a network (networkSec: its security, as the scan reported it), then syncs the
     * device to the cloud (onSetupSuccess). wep is the wile-direct requestConnectWifiNetwork's flag of
     * that place: true waits for the device to join first (a refused network is an onSetupFailure,
     * the link stays open for another try); false goes on at once.
     */
    @Override
    public void setWifiPwd(int networkSec, String ssid, String password, boolean wep) {
        // Captured now, so a result that arrives after a cancel or a new setup is dropped.
        SetupDeviceWileCallback cb = setup;
        direct.requestConnectWifiNetwork(networkSec, ssid, password, wep, new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                direct.setupAndSyncDeviceToCloud(null, null, 0, new RequestCallback<IoTDevice>() {
                    @Override
                    public void onSuccess(IoTDevice device) {
                        report(cb, c -> c.onSetupSuccess(device));
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        report(cb, c -> c.onSetupFailure(code, message));
                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
                report(cb, c -> c.onSetupFailure(code, message));
            }
        });
    }

    @Override
    public void setWifiPwd(int networkSec, String ssid, String password) {
        // wep false means the setup goes on without waiting for the device to join.
        setWifiPwd(networkSec, ssid, password, false);
    }

    /** Connects and identifies (onDeviceReady); a device of no known product or not reset fails the setup. */
    @Override
    public void setupWileDevice(IoTBleScanned device, SetupDeviceWileCallback callback) {
        // Set before the product check, because report only delivers to the callback held in
        // setup.
        setup = callback;
        if (device.getProductModel() == null) {
            report(callback, c -> c.onSetupFailure(-1, "unknown product"));
            return;
        }
        direct.connectAndIdentifyDevice(smartDevice(device), new SetupWileDirectDeviceCallback() {
            @Override
            public void onProgress(int progress, String message) {
                report(callback, c -> c.onProgress(progress, message));
            }

            @Override
            public void onDeviceIdentifiedAndReadySetup(String deviceId, Collection<IoTNetworkConnectivity> connectivityInfo) {
                report(callback, c -> c.onDeviceReady(deviceId));
            }

            @Override
            public void onSetupFailure(int code, String message) {
                report(callback, c -> c.onSetupFailure(code, message));
            }
        });
    }

    /** Names the device and puts it in the room (the group whose eid is roomId) at the cloud; the answer is kept in the store. */
    @Override
    public void completeAddDevice(String deviceId, String name, int roomId, RequestCallback<IoTDevice> callback) {
        // The room is the group whose eid equals roomId; the cloud receives that group's uuid.
        Group room = DeviceCache.getInstance().getItem(Group.class, "eid", roomId);
        if (room == null) {
            callback.onFailure(-1, "no room " + roomId);
            return;
        }
        service.getCloudController().updateDevice(deviceId, name, null, room.getUuid(), new DeviceAddCallback<Device>() {
            @Override
            public void onSuccess(Device device) {
                callback.onSuccess(device);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    /** Drops the setup: its pending cloud ack and link, and its callback hears nothing more. */
    @Override
    public void cancelSetupWileDevice() {
        // Cleared first, so any event the cancel causes no longer reaches the old callback.
        setup = null;
        direct.cancel();
    }

    /**
     * Connects to the device by its mac, turns its OTA mode on with the version the device's record
     * names, then reads firmware block 0 (the version it runs): true when that is the version asked
     * for (any, without one); false when unreachable, refused or not answered.
     */
    @Override
    public synchronized void startOTAProgress(Device device, SuccessStatus callback) {
        // Only one OTA link exists at a time; starting a new one closes the earlier link.
        closeOta();
        String target = device.getFirmwareVersion();
        AtomicBoolean done = new AtomicBoolean();
        // The block reply, the timer and a connection failure can all fire, but only the first
        // reaches callback. Example: a block at 3 s reports its result, and the timer firing at 10
        // s is ignored.
        SuccessStatus once = ok -> {
            if (!done.getAndSet(true)) callback.onStatus(ok);
        };
        if (device.getMac() == null) {
            once.onStatus(false);
            return;
        }
        ota = new WileConfigHandler() {
            @Override
            protected String getOtaVersion() {
                return target;
            }

            @Override
            protected void onWileConnectionReady(String deviceId, int factory, int wiledevid) {
                syncOtaEnabled(true, ok -> {
                    if (!ok) {
                        once.onStatus(false);
                        return;
                    }
                    requestFirmwareBlock(0);
                    // The timer runs even after an answer has come; done keeps it from reporting a
                    // second time.
                    IoTPlatform.facRunnableHandler().postDelayed(() -> once.onStatus(false), OTA_TIMEOUT_MS);
                });
            }

            @Override
            protected void onBlockReceived(int index, byte[] data) {
                // With no target version, any answer counts as success. Otherwise the block's
                // UTF-8 text must equal the target exactly.
                once.onStatus(target == null || target.equals(new String(data, StandardCharsets.UTF_8)));
            }

            @Override
            protected void onNetworkInterfaceStatus(int infType, int infNo, int status) {
            }

            @Override
            public void onConnectionFailure() {
                once.onStatus(false);
            }
        };
        ota.connect(new IoTSmartDevice(device.getMac()));
    }

    /** Closes the OTA link and the setup's (cancelling the setup). */
    @Override
    public synchronized void closeConnection() {
        closeOta();
        cancelSetupWileDevice();
    }

    private void closeOta() {
        // Called only from synchronized methods, which guard ota.
        if (ota != null) ota.close();
        ota = null;
    }

    /** Only the running setup's callback hears its events. */
    private void report(SetupDeviceWileCallback cb, Consumer<SetupDeviceWileCallback> event) {
        // An identity check, so a callback captured for an earlier setup hears nothing.
        if (cb != null && cb == setup) event.accept(cb);
    }

    private static IoTSmartDevice smartDevice(IoTBleScanned d) {
        return new IoTSmartDevice(d.getMac(), d.getProductModel(), IoTSmartDevice.TypeConnect.WILEDIRECTBLE_ACTIVE);
    }
}
