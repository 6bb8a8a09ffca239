/*
 * Finds unprovisioned smart devices in two ways. Passively, the constructor sets up a BLE GATT
 * server and discoveryBleWileDirectPassive advertises its service. A central that enables the
 * notify characteristic becomes pendingDevice, and its later write starting with 0 carries a
 * product id. That id is resolved against the cached product models and reported to
 * passiveCallback. Actively, discovery scans advertisements, resolves product ids the same way and
 * keeps one IoTSmartDevice per MAC in foundDevices. It also replays and listens for devices the
 * service found over LAN. The stop methods null the callbacks, which the handlers check before
 * reporting.
 */
package jalvelix;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class SmartDeviceDiscoveryImpl implements DiscoverySmartDeviceHandler {
    private final String tag = "DiscoverySmartDeviceHandler";
    private SmartService homeManager;
    /**
     * Refreshed from the current time, as bytes, at every passive discovery start.
     */
    byte[] discoveryToken;
    /**
     * Null means passive discovery is stopped; the write handler then reports nothing.
     */
    DiscoverySmartDeviceCallback passiveCallback;
    /**
     * Null means active discovery is stopped; the scan callback then ignores every advertisement.
     */
    DiscoverySmartDeviceCallback activeCallback;
    /**
     * Keyed by MAC and shared by BLE scan results and LAN reports; cleared only when discovery
     * creates its scanner.
     */
    private final HashMap<String, IoTSmartDevice> foundDevices;

    /**
     * Null when the platform offers no BLE server, in which case both passive methods do nothing.
     */
    private IoTBleServerHandler serverHandler;

    public SmartDeviceDiscoveryImpl(SmartService service) {
        homeManager = service;
        foundDevices = new HashMap<>();
        serverHandler = IoTPlatform.facBleServerHandler();
        if (serverHandler != null) {
            serverHandler.createServiceBuilder(BleUuids.PASSIVE_SERVICE, true)
                    .addCharacteristic(BleUuids.WRITE_CHARACTERISTIC, 8, 16)
                    .addCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC, 18, 1)
                    .addDescriptor(BleUuids.CONFIG_DESCRIPTOR, 17);

            serverHandler.addCallback(new IoTBleServerCallback() {
                @Override
                public byte[] getResponseReadRequest(UUID characteristicUuid, int requestId, byte[] offset) {
                    ILogR.D(tag, "getResponseReadRequest", ByteUtil.bytesToHex(offset));
                    // Read requests on any characteristic are answered with an empty payload.
                    return new byte[0];
                }

                @Override
                public boolean onWriteRequestStatus(UUID characteristicUuid, int requestId, byte[] value) {
                    ILogR.D(tag, "onWriteRequestStatus", characteristicUuid, ByteUtil.bytesToHex(value));
                    // Needs a prior notification enable so pendingDevice exists; the remaining
                    // bytes become an uppercase hex product id, e.g. {0x00, 0xAB, 0x01} gives
                    // "AB01".
                    if (value[0] == 0 && passiveCallback != null && pendingDevice != null) {
                        String productId = "";
                        for (int i = 1; i < value.length; i++) {
                            productId += String.format("%02X", value[i]);
                        }
                        ILogR.D(tag, "onDevice request ready config", productId);
                        IoTProductModel productModel = DeviceCache.getProductModel(productId);
                        // An unknown product id is silently dropped and the central still gets a
                        // positive write response.
                        if (productModel != null) {
                            pendingDevice.setTypeConnect(IoTSmartDevice.TypeConnect.WILEDIRECTBLE_PASSIVE);
                            pendingDevice.setProductModel(productModel);
                            passiveCallback.onSmartDeviceFound(pendingDevice);
                        }
                    }

                    return true;
                }

                @Override
                public void onNotificationEnableStatus(String mac, UUID characteristicUuid, boolean enable) {
                    ILogR.D(tag, "onNotificationEnableStatus", mac, characteristicUuid, enable);
                    // Subscribing to the notify characteristic starts a new pending device for
                    // that central's MAC.
                    if (characteristicUuid.equals(BleUuids.NOTIFY_CHARACTERISTIC)) {
                        pendingDevice = new IoTSmartDevice(mac);
                    }
                }

                @Override
                public void onConnecting(String mac) {
                    ILogR.D(tag, "onConnecting", mac);
                    // Advertising stops as soon as a central begins to connect.
                    serverHandler.stopAdvertise();
                }

                @Override
                public void onConnected(String mac) {
                    ILogR.D(tag, "onConnected", mac);
                }

                @Override
                public void onDisconnecting(String mac) {
                    ILogR.D(tag, "onDisconnecting", mac);
                }

                @Override
                public void onDisconnected(String mac) {
                    ILogR.D(tag, "onDisconnected", mac);
                    // the next central must enable notifications itself
                    pendingDevice = null;
                    // Advertising is stopped and restarted after each disconnect so the service is
                    // discoverable again for another central.
                    serverHandler.stopAdvertise();
                    serverHandler.startAdvertise(new UUID[]{BleUuids.PASSIVE_SERVICE});

                }

                @Override
                public void onNotificationSent() {
                    ILogR.D(tag, "onNotificationSent");
                }
            });
        }
    }

    @Override
    public void discoveryBleWileDirectPassive(DiscoverySmartDeviceCallback discoveryCallback) {
        if (serverHandler != null) {
            serverHandler.stopAdvertise();
            // Advertising is restarted from a stopped state so a repeated call does not stack
            // advertisements.
            discoveryToken = ByteUtil.longToBytes(new Date().getTime());
            serverHandler.startAdvertise(new UUID[]{BleUuids.PASSIVE_SERVICE});
            passiveCallback = discoveryCallback;
        }
    }

    @Override
    public void stopDiscoveryBleWileDirectPassive() {
        // Clearing the callback first means a write arriving during shutdown is no longer
        // reported.
        passiveCallback = null;
        if (serverHandler != null) {
            serverHandler.stopAdvertise();
        }
    }

    @Override
    public IoTBleServerHandler getWileDirectPassiveConnection() {
        return serverHandler;
    }

    private IoTBleScanHandler scanHandler;
    /**
     * The central currently subscribed to notifications; set on notification enable and cleared on
     * disconnect.
     */
    private IoTSmartDevice pendingDevice;

    @Override
    public void discovery(DiscoverySmartDeviceCallback callback) {
        // Replaced on every call; the scan callback reads this field, so a later call redirects
        // all reports.
        activeCallback = callback;
        // The scanner and its callback are built once and reused; later calls keep foundDevices as
        // they are.
        if (scanHandler == null) {
            foundDevices.clear();
            scanHandler = IoTPlatform.facBleScanHandler();
            scanHandler.addCallback(new IoTBleScanCallback() {
                @Override
                public void onScanStop() {
                }

                @Override
                public void onBleDeviceFound(String mac, String name, int rssi, List<UUID> serviceUuids, Map<String, byte[]> serviceData, Map<Integer, byte[]> manufacturerData) {

                }

                @Override
                public void onBleDeviceFound(String mac, String name, int rssi, byte[] scanRecord) {
                    if (activeCallback == null) {
                        return;
                    }
                    if (AdvertisementParser.parseServiceUuids(scanRecord).contains(BleUuids.UNPROV_ACTIVE_SERVICE)) {
                        // The product id is taken from the advertised name first and from the scan
                        // record only when the name yields none.
                        String productId = AdvertisementParser.parseProductIdFromName(name);
                        ILogR.D(tag, "found UUID_WILEDIRECT_SERVICE_UNPROV_ACTIVE", mac, name);
                        if (productId == null) {
                            productId = AdvertisementParser.parseProductIdFromRecord(scanRecord);
                        }
                        if (productId != null) {
                            IoTProductModel productModel = DeviceCache.getProductModel(productId);
                            if (productModel == null)
                                return;
                            // Only protocol 20 is accepted for the unprovisioned active service;
                            // other protocols are ignored.
                            switch (productModel.getProtocol()) {
                                case 20:
                                    // A known BLE entry just gets its RSSI updated, while an entry
                                    // first found over LAN is replaced by a BLE one; every
                                    // advertisement is reported, so the caller sees repeats.
                                    if (foundDevices.containsKey(mac)) {
                                        if (foundDevices.get(mac).getTypeConnect() != IoTSmartDevice.TypeConnect.WILEDIRECTLAN) {
                                            foundDevices.get(mac).setRssi(rssi);
                                        } else {
                                            foundDevices.put(mac, new IoTSmartDevice(mac, productModel, rssi, scanRecord, IoTSmartDevice.TypeConnect.WILEDIRECTBLE_ACTIVE));
                                        }
                                    } else
                                        foundDevices.put(mac, new IoTSmartDevice(mac, productModel, rssi, scanRecord, IoTSmartDevice.TypeConnect.WILEDIRECTBLE_ACTIVE));
                                    ILogR.D(tag, "onSmartConfigDeviceFound", name);
                                    activeCallback.onSmartDeviceFound(foundDevices.get(mac));
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            ILogR.D(tag, "not found smart config for name ", name);
                        }
                    } else {
                        // Advertisements without that service are tried as mesh devices, with the
                        // product id from name and record.
                        String productId = AdvertisementParser.parseMeshProductId(name, scanRecord);
                        if (productId != null) {
                            IoTProductModel productModel = DeviceCache.getProductModel(productId);
                            if (productModel == null)
                                return;
                            switch (productModel.getProtocol()) {
                                // Protocols 30 to 33 are tracked as MESH entries, again updating
                                // RSSI on repeats and reporting each time.
                                case 30:
                                case 31:
                                case 32:
                                case 33:
                                    if (foundDevices.containsKey(mac)) {
                                        foundDevices.get(mac).setRssi(rssi);
                                    } else
                                        foundDevices.put(mac, new IoTSmartDevice(mac, productModel, rssi, scanRecord, IoTSmartDevice.TypeConnect.MESH));
                                    activeCallback.onSmartDeviceFound(foundDevices.get(mac));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });

        }
        // Devices the service already knows over LAN are replayed first, then a listener reports
        // new ones as they appear.
        for (IoTSmartDevice device : homeManager.getSmartDevices().values()) {
            reportDevice(device, activeCallback);
        }
        homeManager.setDiscoverySmartDeviceCallback(device -> reportDevice(device, activeCallback));

        scanHandler.scan();


    }

    /**
     * A new MAC is stored and reported; an existing LAN entry is reported again but not replaced;
     * an existing BLE or mesh entry suppresses the LAN report.
     */
    private void reportDevice(IoTSmartDevice device, DiscoverySmartDeviceCallback callback) {
        ILogR.D(tag, "smartConfigDevice over lan found", device.getProductModel().getName());
        IoTSmartDevice foundDevice = foundDevices.get(device.getMac());
        if (foundDevice == null) {
            foundDevices.put(device.getMac(), device);
            callback.onSmartDeviceFound(device);
        } else if (foundDevice.getTypeConnect() == IoTSmartDevice.TypeConnect.WILEDIRECTLAN) {
            callback.onSmartDeviceFound(device);
        }
    }

    @Override
    public void stopDiscovery() {
        ILogR.D(tag, "stopDiscovery");
        // Clears the callback and LAN listener and stops scanning, but keeps the scanner and
        // foundDevices for the next discovery call.
        activeCallback = null;
        homeManager.setDiscoverySmartDeviceCallback(null);
        if (scanHandler != null)
            scanHandler.stop();
    }

}
