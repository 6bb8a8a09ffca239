/*
 * Sets up a device reached over a direct wile link and registers it in the cloud.
 * connectAndIdentifyDevice opens the link and reports the device as identified when its factory
 * state is 0 or 2. The caller may then scan for or join Wi-Fi and call setupAndSyncDeviceToCloud,
 * which branches on the stored factory state. State 2 registers a cloud entry, pushes mesh keys
 * and waits for an acknowledgement keyed by the cloud uuid. Other states push cloud and mesh
 * configuration, get a network address, add the device to the cloud and start the join. The link,
 * the callbacks and the ids live in fields shared by these asynchronous steps, and cancel and
 * failSetup close the link.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SetupWileDirectDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDirectDeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class WileDirectDeviceConfigurator implements ConfigWileDirectDeviceHandler {
    /**
     * Factory state from the latest connect. setupAndSyncDeviceToCloud reads it to pick its path,
     * so a connect must come first.
     */
    int factoryState;

    private final String TAG = "ConfigWileDirectDeviceHandlerImpl";
    SmartService deviceService;

    /**
     * Current link. It is null before connect, after cancel, after failSetup and after a
     * successful state-2 acknowledgement. While it is null, the public methods that use it fail
     * with code -1.
     */
    private WileConfigHandler wileConnection;
    private IoTSmartDevice smartDevice;
    /**
     * Receives progress and failure for the current setup. failSetup sets it to null so that a
     * failure is reported once.
     */
    SetupWileDirectDeviceCallback setupCallback;
    /**
     * Lower-cased uuid returned by registerDevice. It is the key of the pending acknowledgement
     * and is used again by clearPendingAck to drop it.
     */
    String cloudUuid;
    /**
     * Non-null while an acknowledgement wait registered under cloudUuid may still be pending.
     */
    AckStatusCallback ackCallback;
    /**
     * Uuid read from the acknowledgement payload. It is reset by clearPendingAck at each connect
     * and cancel.
     */
    private String deviceUuid;
    private String wifiSsid;

    public WileDirectDeviceConfigurator(SmartService deviceService) {
        this.deviceService = deviceService;
    }

    @Override
    public void connectAndIdentifyDevice(IoTSmartDevice smartDevice, SetupWileDirectDeviceCallback setupCallback) {
        // Drops any acknowledgement left by an earlier state-2 setup before the fields are reused
        // for this device.
        clearPendingAck();
        this.smartDevice = smartDevice;
        this.setupCallback = setupCallback;
        // An earlier link is closed before it is replaced, so its events no longer reach this
        // instance through the field.
        if (wileConnection != null) {
            wileConnection.close();
        }
        this.setupCallback.onProgress(10, "connecting device");
        // Its overrides run after connect below, when the device answers or the link fails.
        wileConnection = new WileConfigHandler() {
            @Override
            protected void onWileConnectionReady(String deviceId, int factory, int wiledevid) {
                ILogR.D(TAG, "onWileConnectionReady:", factory, wiledevid);
                // Stored before the switch, so a rejected state is kept as well.
                factoryState = factory;
                switch (factory) {
                    // Only states 0 and 2 count as ready. For example, a state of 1 ends in
                    // failSetup with "Device is not reseted".
                    case 0:
                    case 2:
                        wileConnection.fetchNetworkConnectivity(new RequestCallback<Collection<IoTNetworkConnectivity>>() {
                            @Override
                            public void onSuccess(Collection<IoTNetworkConnectivity> values) {
                                // setupCallback is null after failSetup, and in that case nothing
                                // is reported.
                                if (WileDirectDeviceConfigurator.this.setupCallback != null) {
                                    WileDirectDeviceConfigurator.this.setupCallback.onDeviceIdentifiedAndReadySetup(ByteUtil.bytesToHex(wileConnection.getDeviceId()), values);
                                }
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                if (WileDirectDeviceConfigurator.this.setupCallback != null) {
                                    // When the query fails, the device is still reported ready,
                                    // with a one-entry list built from fixed values: interface
                                    // number 0, type 2 and status 4.
                                    ArrayList<IoTNetworkConnectivity> fallback = new ArrayList<>();
                                    IoTNetworkConnectivity connectivity = new IoTNetworkConnectivity();
                                    connectivity.setInfNo(0);
                                    connectivity.setInfType(2);
                                    connectivity.setStatus(4);
                                    fallback.add(connectivity);
                                    WileDirectDeviceConfigurator.this.setupCallback.onDeviceIdentifiedAndReadySetup(ByteUtil.bytesToHex(wileConnection.getDeviceId()), fallback);
                                }
                            }
                        });
                        break;
                    default:
                        failSetup(-1, "Device is not reseted");
                }
            }

            @Override
            protected void onNetworkInterfaceStatus(int infType, int infNo, int status) {
                ILogR.D(TAG, "onNetworkInterfaceStatus", infType, infNo, status);
            }

            @Override
            public void onConnectionFailure() {
                failSetup(-1, "Connection failure");
            }
        };
        // Starts the connection. All results arrive through the overrides above.
        wileConnection.connect(smartDevice);
    }

    @Override
    public void getNetworkConnectivityInfo(RequestCallback<Collection<IoTNetworkConnectivity>> callback) {
        ILogR.D(TAG, "checkNetworkConnectivityInfo");
        // Without a link, the caller gets failure -1 at once and no request is sent.
        if (wileConnection != null) {
            wileConnection.fetchNetworkConnectivity(callback);
        } else {
            callback.onFailure(-1, "device is not connect yet");
        }
    }

    @Override
    public void setupAndSyncDeviceToCloud(String label, String groupId, int subtype, RequestCallback<IoTDevice> callback) {
        ILogR.D(TAG, "completeSetupDevice", label, groupId, subtype);
        if (wileConnection != null) {
            // The model id comes from the device passed to connectAndIdentifyDevice, so that call
            // must have run first. It is read later, when the address arrives.
            String modelId = smartDevice.getProductModel().getModelId();
            // state 2: register a cloud config and push it to the device over the wile link
            if (factoryState == 2) {
                // A random three-byte mesh id. Its hex form, six characters, names the cloud
                // registration, and the raw bytes go to the device.
                final byte[] meshId = ByteUtil.randomBytes(3);
                final String meshIdHex = ByteUtil.bytesToHex(meshId);
                deviceService.registerDevice(meshIdHex, label, groupId, new RequestCallback<String>() {
                    @Override
                    public void onSuccess(String uuid) {
                        // Lower-cased so that the acknowledgement key and the later removal in
                        // clearPendingAck use the same string.
                        cloudUuid = uuid.toLowerCase();
                        setupCallback.onProgress(50, "create cloud config success");
                        // The uuid must be valid hex, because its bytes are sent to the device
                        // together with the mesh id.
                        wileConnection.sendMeshKeys(meshId, ByteUtil.hexToBytes(uuid), new SuccessStatusCallback() {
                            @Override
                            public void onSuccess() {
                                ILogR.D(TAG, "startSyncCloudConfigToDevice", uuid);
                                setupCallback.onProgress(60, "device accept request cloud config");
                                // Waits up to 60 * 1000 ms = 60 s for the device to answer under
                                // cloudUuid. The callback is also kept in ackCallback so that a
                                // later connect or cancel can drop it.
                                deviceService.putAckCallbackByKey(cloudUuid, ackCallback = new AckStatusCallback(60 * 1000) {
                                    @Override
                                    public void onStatus(int ackId, IoTAckStatus iotAckStatus, int result) {
                                        // On success, the payload is taken as the device's uuid,
                                        // the link is closed and the device is returned from the
                                        // cache by that uuid.
                                        if (iotAckStatus == IoTAckStatus.RepliedStatusSuccess) {
                                            deviceUuid = new String(ackCallback.getPayload());
                                            wileConnection.close();
                                            wileConnection = null;
                                            callback.onSuccess(DeviceCache.getInstance().getItem(Device.class,
                                                    IoTDevice.class, "uuid", deviceUuid));
                                        } else if (iotAckStatus == IoTAckStatus.Timeout) {
                                            // On timeout, success is still reported if a uuid was
                                            // stored earlier. Otherwise a timeout failure is
                                            // reported. Any other status reports nothing.
                                            if (deviceUuid != null) {
                                                callback.onSuccess(DeviceCache.getInstance().getItem(Device.class,
                                                        IoTDevice.class, "uuid", deviceUuid));
                                            } else {
                                                callback.onFailure(-1, "Sync CloudConfig To Device timeout");
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                failSetup(code, message);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // Unlike failSetup, this reports to setupCallback directly and leaves the
                        // link open and setupCallback set.
                        setupCallback.onSetupFailure(code, message);
                    }
                });
            } else {
                // Every state other than 2 needs the gateway's cached location and its mesh data,
                // whose key info is pushed to the device and merged into the new device.
                final Location location = DeviceCache.getInstance().getItem(Location.class, "uuid", deviceService.getGatewayId());
                if (location != null && location.getMeshData() != null) {
                    // Pushes the cloud host, the product key, the gateway and user ids, the app
                    // credentials, the region and the mesh key info. Each finished step comes back
                    // through onStepDone.
                    wileConnection.configureDevice("device.iot-cloud.example",
                            deviceService.getProductKey(),
                            deviceService.getGatewayId(),
                            deviceService.getUserId(),
                            AppPrefs.getAppKey(),
                            2,
                            AppPrefs.getAppId(),
                            AppPrefs.getAppSecretKey(),
                            AppPrefs.getPartnerKey(),
                            AppPrefs.getRegion(), location.getMeshData().getKeyInfo(), new WileConfigHandler.ConfigResultCallback() {
                                @Override
                                public void onStepDone(ConfigStep step) {
                                    // Steps map to progress 30, 40, 50 and 60 in that order. Any
                                    // other step reports no progress.
                                    switch (step) {
                                        case CONFIG_API_URL:
                                            setupCallback.onProgress(30, "sync cloud information success");
                                            break;
                                        case CONFIG_HTTPS_CERT:
                                            setupCallback.onProgress(40, "sync http cert success");
                                            break;
                                        case CONFIG_MQTT_URL:
                                            setupCallback.onProgress(50, "sync mqtt information success");
                                            break;
                                        case CONFIG_MQTT_CERT:
                                            setupCallback.onProgress(60, "sync mqtt cert success");
                                            break;
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                    // All configuration steps are done. Next, the gateway is asked
                                    // for a network address for the new device.
                                    setupCallback.onProgress(70, "sync mesh information success");
                                    deviceService.send(new NetworkAddressRequest(deviceService.getGatewayId()) {
                                        @Override
                                        protected void onAddressReceived(int allocatedAddr) {
                                            setupCallback.onProgress(80, "sync iot network address success");
                                            // Model event attributes are merged first, then the
                                            // location's mesh key info, into a device built from
                                            // the label given to this method.
                                            final IoTProductModel model = DeviceCache.getInstance().getItem(IoTProductModel.class,
                                                    "modelId", modelId);
                                            final Device newDevice = new Device(null, label, null,
                                                    new EventAttrs());
                                            newDevice.getEventAttrs().merge(model.getExtraInfo().getEventAttrs());
                                            newDevice.getEventAttrs().merge(location.getMeshData().getKeyInfo());
                                            newDevice.setGroupId(groupId);
                                            newDevice.setProductId(model.getModelId());
                                            newDevice.setMac(wileConnection.getMac());
                                            newDevice.setShortAddr(allocatedAddr);
                                            newDevice.setFeatures(model.getAttrs());
                                            newDevice.setProtocol(model.getProtocol());
                                            // A subtype of 0 means the model's default. For
                                            // example, 0 gives model.getDevSubType(), while 5
                                            // gives 5.
                                            newDevice.setProductInfos(new int[]{model.getManufacturer(),
                                                    model.getDevType(),
                                                    subtype != 0 ? subtype : model.getDevSubType()});
                                            newDevice.setCdev(CdevType.DEFAULT);
                                            // Element ids and infos are built from the single
                                            // allocated address and copied onto the new device.
                                            final Device childDevice = ElementBuilder.build(new int[]{allocatedAddr},
                                                    model);
                                            newDevice.setElementIds(childDevice.getElementIds());
                                            newDevice.setElementInfos(childDevice.getElementInfos());
                                            deviceService.addDevice(newDevice, 1, new RequestCallback<Device>() {
                                                @Override
                                                public void onSuccess(Device addedDevice) {
                                                    setupCallback.onProgress(90, "sync device information to cloud success");
                                                    // The group type goes to the join. It is 0 when the
                                                    // group is not in the cache.
                                                    Group group = DeviceCache.getInstance().getItem(Group.class, "uuid",
                                                            addedDevice.getGroupId());
                                                    wileConnection.startJoin(addedDevice, group != null ? group.getType() : 0,
                                                            true, new SuccessStatusCallback() {
                                                                @Override
                                                                public void onSuccess() {
                                                                    // This path reports success without closing the
                                                                    // link, unlike the state-2 path.
                                                                    callback.onSuccess(addedDevice);
                                                                }

                                                                @Override
                                                                public void onFailure(int code, String message) {
                                                                    failSetup(code, message);
                                                                }
                                                            });
                                                }

                                                @Override
                                                public void onFailure(int code, String message) {
                                                    failSetup(code, message);
                                                }
                                            });
                                        }

                                        @Override
                                        protected void onError(int code, String message) {
                                            failSetup(code, message);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(int code, String message) {
                                    failSetup(code, message);
                                }
                            });
                } else {
                    // Nothing has been sent to the device yet. failSetup closes the link and
                    // reports through setupCallback.
                    failSetup(-1, "location has no mesh information");
                }
            }
        } else {
            // Only the given callback hears this failure. setupCallback is not told.
            callback.onFailure(-1, "not init connect yet");
        }
    }

    @Override
    public void quickSetupAndSyncDeviceToCloud(String wifiSsid, String wifiPWD, final String label,
                                               final String groupId, final int subtype, final RequestCallback<IoTDevice> callback) {
        // Uses connect type 0 and waits for the device's Wi-Fi result, so the cloud setup starts
        // only after the device reports success.
        requestConnectWifiNetwork(0, wifiSsid, wifiPWD, true, new SuccessStatusCallback() {
            @Override
            public void onSuccess() {
                setupAndSyncDeviceToCloud(label, groupId, subtype, new RequestCallback<IoTDevice>() {
                    @Override
                    public void onSuccess(IoTDevice ioTDevice) {
                        callback.onSuccess(ioTDevice);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        callback.onFailure(code, message);
                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    @Override
    public void quickConnectAndSetupAndSyncDeviceToCloud(IoTSmartDevice smartDevice, final String ssid,
                                                         final String pwd, final String label, final String groupId, final int subtype, final QuickSetupDeviceCallback quickSetupDeviceCallback) {
        // Chains connect, Wi-Fi and cloud setup into one call. Progress and failures are forwarded
        // to the quick callback, and the connectivity list is not used.
        connectAndIdentifyDevice(smartDevice, new SetupWileDirectDeviceCallback() {
            @Override
            public void onProgress(int progress, String message) {
                quickSetupDeviceCallback.onSetupProgress(progress, message);
            }

            @Override
            public void onDeviceIdentifiedAndReadySetup(String deviceId, Collection<IoTNetworkConnectivity> connectivityInfo) {
                quickSetupAndSyncDeviceToCloud(ssid, pwd, label, groupId, subtype, new RequestCallback<IoTDevice>() {
                    @Override
                    public void onSuccess(IoTDevice ioTDevice) {
                        quickSetupDeviceCallback.onSuccess(ioTDevice);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        quickSetupDeviceCallback.onFailure(code, message);
                    }
                });
            }

            @Override
            public void onSetupFailure(int code, String message) {
                quickSetupDeviceCallback.onFailure(code, message);
            }
        });
    }

    @Override
    public void requestConnectWifiNetwork(int connectType, final String ssid, String password, boolean waitForResult, final SuccessStatusCallback callback) {
        ILogR.D(TAG, "setNetworkConnectWifi");
        if (wileConnection != null) {
            wifiSsid = ssid;
            // With waitForResult false, the request is sent with no callback and success is
            // reported at once, before the device answers.
            if (waitForResult) {
                wileConnection.connectWifi(connectType, ssid, password, callback);
            } else {
                wileConnection.connectWifi(connectType, ssid, password, null);
                callback.onSuccess();
            }
        } else {
            callback.onFailure(-1, "not init connect yet");
        }
    }

    @Override
    public void scanWifi(int timeoutSeconds, RequestCallback<Collection<IoTWifiInfo>> callback) {
        // Uses mode 0 when the caller gives none.
        scanWifi(0, timeoutSeconds, callback);
    }

    @Override
    public void scanWifi(int mode, int timeoutSeconds, RequestCallback<Collection<IoTWifiInfo>> callback) {
        ILogR.D(TAG, "scanWifi");
        if (wileConnection != null) {
            wileConnection.scanWifi(mode, timeoutSeconds, callback);
        } else {
            callback.onFailure(-1, "not init connect yet");
        }
    }

    @Override
    public void cancel() {
        // Drops any pending acknowledgement and closes the link. setupCallback is left as it is.
        clearPendingAck();
        if (wileConnection != null) {
            wileConnection.close();
            wileConnection = null;
        }
    }

    private void clearPendingAck() {
        if (ackCallback != null) {
            // kept by key, which removeAckCallback(id) misses
            deviceService.getAckManager().get(cloudUuid, AckStatusCallback.class, true);
            ackCallback = null;
        }
        // Reset even when no acknowledgement is pending, so a stale uuid never satisfies the
        // timeout branch of a later setup.
        deviceUuid = null;
    }

    private void failSetup(int code, String message) {
        if (wileConnection != null) {
            wileConnection.close();
            wileConnection = null;
        }
        if (setupCallback != null) {
            // setupCallback is cleared before the call, so a repeated failure reports nothing and
            // a connect started inside the callback keeps its own callback.
            SetupWileDirectDeviceCallback cb = setupCallback;
            setupCallback = null;
            cb.onSetupFailure(code, message);
        }
    }
}
