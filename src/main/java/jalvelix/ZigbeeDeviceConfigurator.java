/*
 * Sets up Zigbee devices through a gateway. It checks whether gateways are available, runs timed
 * pairing, and adds a paired device or a USB dongle to the cloud. Requests go through SmartService
 * as timed acknowledgement tasks. The fields hold the current pairing task and its callback, and
 * the current gateway-check task and its callback. Handlers compare themselves with the pairing
 * field, so events from a replaced pairing task are ignored, and the cancel methods can withdraw
 * tasks. A pairing reports at most one outcome: a paired device, an unknown device, a timeout or a
 * start failure. quickPairZigbeeAndSyncDeviceToCloud chains pairing, stop and cloud add.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTZigbeeDevice;
import rogo.iot.module.rogocore.basesdk.define.IoTProductId;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairZigbeeDeviceCallback;
import rogo.iot.module.rogocore.sdk.callback.QuickSetupDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedZigbeeDevice;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import rogo.iot.module.utils.ByteUtil;

public class ZigbeeDeviceConfigurator implements ConfigZigbeeDeviceHandler {
    SmartService deviceService;

    private final String TAG = "ConfigZigbeeHandlerImpl";
    /**
     * Id from the latest status of the current pairing task. stopPairZigbeeDevice cancels with it,
     * and it stays 0 until a status arrives.
     */
    int pairingId;
    /**
     * Callback of the current pairing. It is null once an outcome has been reported or the pairing
     * was stopped.
     */
    PairZigbeeDeviceCallback pairCallback;
    /**
     * Current pairing task. Its handlers check this field against themselves to ignore a task that
     * has been replaced.
     */
    TimedAckCallback pairingTask;
    private CheckListDeviceAvailableCallback checkListCallback;
    private AbstractDeviceTracker checkListTask;

    public ZigbeeDeviceConfigurator(SmartService deviceService) {
        this.deviceService = deviceService;
    }

    @Override
    public void checkZigbeeGatewayAvailable(final CheckDeviceAvailableCallback callback) {
        // Waits 5000 ms. Only a result reaches the caller, because onStatus only logs, so a
        // timeout reports nothing.
        deviceService.send(new TimedAckCallback<PingResponse>(5000, 0) {
            @Override
            public void onResult(PingResponse response) {
                ILogR.D(TAG, "checkNetworkAvailable", response.getAvailable());
                callback.onDeviceAvailable(response.getAvailable());
            }

            @Override
            public void onStatus(int id, IoTAckStatus status, int statusCode) {
                ILogR.D(TAG, "pingZigbeeNetworkStatus:onStatus", status, "statusCode", statusCode);
            }
        });
    }

    @Override
    public void checkGatewayAvailable(int timeoutSeconds, final CheckListDeviceAvailableCallback callback) {
        checkListCallback = callback;
        // An earlier check is withdrawn first so that its timeout cannot report to the new
        // callback.
        if (checkListTask != null) {
            deviceService.removeAckCallback(checkListTask);
        }
        // Seconds are turned into milliseconds, for example 10 gives 10000 ms. The devices
        // gathered by then are delivered on timeout.
        checkListTask = new AbstractDeviceTracker(timeoutSeconds * 1000, 0) {

            @Override
            protected void onDevicesTimeout(Collection<IoTDevice> values) {
                // Both fields are cleared before the call, so a check started inside the callback
                // keeps its own task and callback.
                CheckListDeviceAvailableCallback cb = checkListCallback;
                checkListCallback = null;
                checkListTask = null;
                cb.onDeviceAvailable(values);
            }
        };
        deviceService.send(checkListTask);
    }

    @Override
    public void cancelCheckZigbeeGatewayAvailable() {
        if (checkListTask != null) {
            deviceService.removeAckCallback(checkListTask);
            checkListTask = null;
        }
    }

    @Override
    public Collection<Integer> getListIotProductSupport(String uuid) {
        // Only one product code yields a non-empty list. An unknown uuid or any other product
        // gives an empty list.
        ArrayList<Integer> productCodes = new ArrayList<>();
        IoTDevice device = DeviceCache.getInstance().getItem(Device.class, "uuid", uuid);
        if (device != null) {
            switch (device.getProductCode()) {
                case DQASUB01000101:
                    productCodes.add(21);
                    productCodes.add(31);
                    productCodes.add(33);
                    productCodes.add(3);
                    productCodes.add(4);
                    productCodes.add(19);
                    productCodes.add(6);
            }
        }
        return productCodes;
    }

    @Override
    public void startPairZigbeeDevice(final String networkUuid, int timeoutSeconds, int modeType, final PairZigbeeDeviceCallback callback) {
        pairCallback = callback;
        boolean success = deviceService.startPairing(networkUuid, 3, timeoutSeconds, modeType,
                pairingTask = new TimedAckCallback<ZigbeeEvent>(timeoutSeconds * 1000L, 0) {
                    @Override
                    public void onResult(ZigbeeEvent zigbeeEvent) {
                        // pairCallback is null once a result, a timeout or a stop has been
                        // delivered, so at most one outcome is reported; a pairing replaced by a
                        // newer one reports nothing more.
                        if (pairCallback == null || pairingTask != this) {
                            return;
                        }
                        // Any event, known or not, ends the pairing from the caller's point of
                        // view. Cleared before the call, so a pairing the callback starts keeps its
                        // own callback.
                        PairZigbeeDeviceCallback ended = pairCallback;
                        pairCallback = null;
                        if (zigbeeEvent instanceof PairedEvent) {
                            PairedEvent pairedEvent = (PairedEvent) zigbeeEvent;
                            IoTProductModel productModel = DeviceCache.getInstance().getItem(IoTProductModel.class, "modelId", pairedEvent.getModelId());
                            ILogR.D(TAG, "ZIGBEE_NEW_DEVICE_PRODUCT_PAIRED: ", pairedEvent.getModelId(), pairedEvent.getShortAddr(), new JsonCodec().toJson(productModel));
                            ended.onPairedDevice(new IoTPairedZigbeeDevice(pairedEvent.getIeee(), productModel, pairedEvent.getShortAddr()));
                        } else if (zigbeeEvent instanceof UnknownDeviceEvent) {
                            UnknownDeviceEvent unknownDeviceEvent = (UnknownDeviceEvent) zigbeeEvent;
                            IoTZigbeeDevice zigbeeDevice = unknownDeviceEvent.getDevice();

                            // Uses the callback captured for this call, the one the field held
                            // until this event.
                            callback.onPairedUnknownDevice(ByteUtil.bytesToHex(zigbeeDevice.getIeeeAddr()), zigbeeDevice.getName(), zigbeeDevice.getManufacturer());
                        }
                    }

                    @Override
                    public void onStatus(int id, IoTAckStatus status, int statusCode) {
                        ILogR.D(TAG, "startPairingMode:onStatus", status, "statusCode", statusCode);
                        // Status from a replaced pairing task is ignored.
                        if (pairingTask != this) {
                            return;
                        }
                        // Recorded even after an outcome, so stopPairZigbeeDevice can still cancel
                        // with the latest id.
                        pairingId = id;
                        if (pairCallback == null) {
                            return;
                        }
                        // A timeout ends the pairing with onNotDevicePaired, reported once because
                        // the field is cleared first.
                        if (status == IoTAckStatus.Timeout) {
                            PairZigbeeDeviceCallback ended = pairCallback;
                            pairCallback = null;
                            ended.onNotDevicePaired();
                        } else if (status == IoTAckStatus.RepliedStatusSuccess) {
                            // Codes 1, 2 and 3 are forwarded as progress, and the pairing stays
                            // open. Other codes are dropped.
                            switch (statusCode) {
                                case 1:
                                case 2:
                                case 3:
                                    pairCallback.onPairingStatus(statusCode);
                                    break;
                            }
                        }
                    }
                });
        // no such network device: nothing was sent, no timeout will come
        if (!success) {
            // Cleared so that any later event from this task reports nothing more.
            pairCallback = null;
            callback.onNotDevicePaired();
        }
    }

    @Override
    public void stopPairZigbeeDevice(String networkUuid) {
        // Cleared first, so events that arrive after the stop report nothing. The cancel uses the
        // latest pairingId.
        pairCallback = null;
        deviceService.cancelPairing(pairingId, networkUuid);
    }

    @Override
    public void syncDeviceToCloud(String networkUuid, IoTPairedZigbeeDevice ioTPairedZigbeeDevice, String label,
                                  String groupId, int subtype, RequestCallback<IoTDevice> requestCallback) {
        ILogR.D(TAG, "addZigbeeDevice", networkUuid);
        // Looks up the cached model by the id of the paired device's model and fails at once when
        // it is missing.
        IoTProductModel model = DeviceCache.getInstance().getItem(IoTProductModel.class,
                "modelId", ioTPairedZigbeeDevice.getIoTProductModel().getModelId());
        if (model == null) {
            requestCallback.onFailure(-1, "not found model");
            return;
        }

        Device iotDevice = new Device(ioTPairedZigbeeDevice.getMac());
        iotDevice.setRootUuid(networkUuid);
        iotDevice.setProductId(model.getModelId());
        iotDevice.setGroupId(groupId);
        iotDevice.setLabel(label);
        iotDevice.setFeatures(model.getAttrs());
        iotDevice.setLocationId(deviceService.getGatewayId());
        iotDevice.setPartnerId(AppPrefs.getInstance().getString("app_partner_id", "RG"));
        iotDevice.setProtocol(model.getProtocol());
        // The caller's subtype is used only when the product code is one of the two listed. Any
        // other product gets the model's default subtype.
        iotDevice.setProductInfos(new int[]{model.getManufacturer(),
                model.getDevType(),
                (iotDevice.getProductCode() == IoTProductId.DQMTZB01000101
                        || iotDevice.getProductCode() == IoTProductId.DQMTZB01000102)
                        ? subtype : model.getDevSubType()});
        EventAttrs eventAttrs = new EventAttrs();
        eventAttrs.merge(model.getEventAttrs());
        iotDevice.setShortAddr(ioTPairedZigbeeDevice.getNwkAddr());
        // The network address is stored both as a number and in the short hex form from ByteUtil.
        iotDevice.setNwkAddr(ByteUtil.getShortHex(ioTPairedZigbeeDevice.getNwkAddr()));
        iotDevice.setCdev(CdevType.DEFAULT);
        // Element ids and infos are built with no address array and copied onto the device.
        final Device childDevice = ElementBuilder.build(null, model);
        iotDevice.setElementIds(childDevice.getElementIds());
        iotDevice.setElementInfos(childDevice.getElementInfos());
        iotDevice.setEventAttrs(eventAttrs);
        deviceService.addDevice(iotDevice, 1, new RequestCallback<Device>() {


            @Override
            public void onSuccess(Device device) {
                requestCallback.onSuccess(device);
            }

            @Override
            public void onFailure(int code, String message) {
                requestCallback.onFailure(code, message);
            }
        });
    }

    @Override
    public void cancelSetupDevice() {
        // Withdraws the gateway check and the pairing task. Later events from the withdrawn task
        // cannot reach a caller, because pairingTask no longer matches.
        cancelCheckZigbeeGatewayAvailable();
        if (pairingTask != null) {
            deviceService.removeAckCallback(pairingTask);
            pairingTask = null;
        }
    }

    @Override
    public void quickPairZigbeeAndSyncDeviceToCloud(String networkUuid, int pairType, int timeSeconds, final String label,
                                                    final String groupId, final int subType, final QuickSetupDeviceCallback quickSetupDeviceCallback) {
        // The first device that pairs closes the pairing and is added to the cloud.
        startPairZigbeeDevice(networkUuid, timeSeconds, pairType, new PairZigbeeDeviceCallback() {
            @Override
            public void onPairingStatus(int status) {
                quickSetupDeviceCallback.onSetupProgress(status, "pairing");
            }

            @Override
            public void onNotDevicePaired() {
                quickSetupDeviceCallback.onFailure(-1, "no device paired");
            }

            @Override
            public void onPairedUnknownDevice(String ieeeHex, String name, String manufacturer) {
                // An unknown device also stops the pairing and ends the quick setup as a failure
                // that carries its IEEE hex.
                stopPairZigbeeDevice(networkUuid);
                quickSetupDeviceCallback.onFailure(-1, "unknown device " + ieeeHex);
            }

            @Override
            public void onPairedDevice(IoTPairedZigbeeDevice device) {
                // Pairing is stopped before the cloud add, so no further device pairs during it.
                stopPairZigbeeDevice(networkUuid);
                syncDeviceToCloud(networkUuid, device, label, groupId, subType, new RequestCallback<IoTDevice>() {
                    @Override
                    public void onSuccess(IoTDevice added) {
                        quickSetupDeviceCallback.onSuccess(added);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        quickSetupDeviceCallback.onFailure(code, message);
                    }
                });
            }
        });
    }


    @Override
    public void addUsbDongleZigbeeDevice(String usbNetworkUuid, IoTAccessoryUsbDevice iotZigbeeUsbDongle, RequestCallback<IoTDevice> callback) {
        // Both the host device and the dongle's model must be cached, or the call fails with code
        // -1.
        Device networkDevice = DeviceCache.getInstance().getItem(Device.class, "uuid", usbNetworkUuid);
        IoTProductModel model = DeviceCache.getInstance().getItem(IoTProductModel.class,
                "modelId", iotZigbeeUsbDongle.getProductId());
        if (networkDevice == null || model == null) {
            callback.onFailure(-1, "not found model or host device");
            return;
        }
        // Added as a device the host paired, at the coordinator's network address 0.
        syncDeviceToCloud(usbNetworkUuid, new IoTPairedZigbeeDevice(iotZigbeeUsbDongle.getMac(), model, 0), null, null, 0, callback);
    }
}
