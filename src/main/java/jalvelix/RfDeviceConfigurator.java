package jalvelix;

import java.util.Collection;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.CheckListDeviceAvailableCallback;
import rogo.iot.module.rogocore.sdk.callback.PairRfDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTElementInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTPairedRfDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.ConfigRfDeviceHandler;

/**
 * RF gateway checks, pairing and cloud registration, as ZigbeeDeviceConfigurator does them, over the
 * service's gateway requests with the RF radio type. One check of each kind and one pairing are live
 * at a time; each pairing reports one outcome. Timeouts are in seconds.
 */
public class RfDeviceConfigurator implements ConfigRfDeviceHandler {
    /** The radio type of RF pairing in the gateway frames (zigbee's is 3). */
    public static final int RF = 4;
    private static final String TAG = "RfDeviceConfigurator";
    private final SmartService service;
    /**
     * These are the live checks. A new check or a cancel removes the previous one's ack callback
     * first.
     */
    private TimedAckCallback<?> checkTask, checkListTask;
    private Pairing pairingTask;
    /**
     * This is the callback of the live startPairingRf. onDone compares against it, so a stopped or
     * replaced pairing stays silent.
     */
    private PairRfDeviceCallback pairCallback;

    public RfDeviceConfigurator(SmartService service) {
        this.service = service;
    }

    /** A ping to the gateways (5 s); each answer tells whether that gateway can pair now. */
    @Override
    public void checkRfGatewayAvailable(CheckDeviceAvailableCallback callback) {
        // Only one ping is live: the previous one's callback is dropped before the new one is
        // sent.
        cancel(checkTask);
        service.send(checkTask = new TimedAckCallback<PingResponse>(5000) {
            @Override
            public void onResult(PingResponse response) {
                callback.onDeviceAvailable(response.getAvailable());
            }

            @Override
            public void onStatus(int id, IoTAckStatus status, int result) {
                // Statuses are only logged, so the callback never hears a failure or a timeout.
                ILogR.D(TAG, "checkRfGatewayAvailable", status, result);
            }
        });
    }

    /** The devices that answer a ping within timeout seconds, all at once when it has passed. */
    @Override
    public void checkGatewayAvailable(int timeout, CheckListDeviceAvailableCallback callback) {
        cancel(checkListTask);
        // The long multiplication keeps large timeouts from overflowing. For example, 3000000 s is
        // 3000000000 ms, which is past the int range.
        service.send(checkListTask = new AbstractDeviceTracker(timeout * 1000L) {
            @Override
            protected void onDevicesTimeout(Collection<IoTDevice> devices) {
                // This is cleared before the callback, so a later cancel does not touch a finished
                // task.
                checkListTask = null;
                callback.onDeviceAvailable(devices);
            }
        });
    }

    /** Both checks stop: their callbacks are not called. */
    @Override
    public void cancelCheckRfGatewayAvailable() {
        cancel(checkTask);
        cancel(checkListTask);
        checkTask = checkListTask = null;
    }

    /**
     * Opens RF pairing of pairType on the gateway deviceId for timeout seconds: its statuses, then the
     * first device it identifies, or onNotDevicePaired (unknown gateway, refusal, a device it does not
     * identify, or the timeout).
     */
    @Override
    public void startPairingRf(String deviceId, int pairType, int timeout, PairRfDeviceCallback callback) {
        // This is set before the gateway is asked, so a failure reported during startPairing below
        // still finds this callback current.
        pairCallback = callback;
        Pairing pairing = new Pairing(timeout) {
            @Override
            void onPairingStatus(int status) {
                callback.onPairingStatus(status);
            }

            @Override
            void onDone(PairedEvent paired, IoTProductModel model, int code) {
                // stopped, or a newer pairing took over
                if (pairCallback != callback) {
                    return;
                }
                // This is cleared after the one outcome, so this pairing no longer counts as live.
                pairCallback = null;
                if (paired != null) {
                    callback.onPairedDevice(new IoTPairedRfDevice(paired.getIeee(), paired.getShortAddr(), model));
                } else {
                    callback.onNotDevicePaired();
                }
            }
        };
        // This is kept so that stopPairingRf can name its ack id and cancelSetupDevice can remove
        // it.
        pairingTask = pairing;
        if (!service.startPairing(deviceId, RF, timeout, pairType, pairing)) {
            // For an unknown gateway, the failure goes through the pairing's own path with code
            // 10. onDone then calls onNotDevicePaired.
            pairing.onStatus(0, IoTAckStatus.FailureByInput, 10);
        }
    }

    /** Closes the pairing on the gateway; its callback hears nothing more. */
    @Override
    public void stopPairingRf(String deviceId) {
        // This is cleared first, so any outcome still arriving for this pairing is dropped by
        // onDone.
        pairCallback = null;
        // The ack id is 0 when no pairing was started. pairingTask may also be a quick pairing.
        service.cancelPairing(pairingTask != null ? pairingTask.getAckId() : 0, deviceId);
    }

    /** The gateway forgets the RF device rfId; the callback gets the gateway's record. */
    @Override
    public void unpairRfDevice(String deviceId, int rfId, RequestCallback<IoTDevice> callback) {
        if (!service.sendToGateway(deviceId, ZigbeeEvent.UNPAIR, new TimedAckCallback<ZigbeeEvent>(5000) {
            @Override
            public void onStatus(int id, IoTAckStatus status, int result) {
                if (status == IoTAckStatus.RepliedStatusSuccess) {
                    // This is the gateway's cached record, not the RF device's.
                    callback.onSuccess(DeviceCache.findDevice(deviceId));
                } else {
                    // A timeout becomes 20, as in Pairing. Other failures pass the gateway's
                    // result.
                    callback.onFailure(status == IoTAckStatus.Timeout ? 20 : result, status.name());
                }
            }
        }, RF, rfId)) {
            // When sendToGateway returns false, the callback hears code 10 here.
            callback.onFailure(10, "gateway not found");
        }
    }

    /** Adds the paired RF device to the cloud as a child of the gateway deviceId, built from its product model. */
    @Override
    public void syncDeviceToCloud(String deviceId, String rfDeviceId, String rfId, IoTPairedRfDevice state, RequestCallback<IoTDevice> callback) {
        IoTProductModel model = state.getIoTProductModel();
        // rfId must be all digits because it becomes the short address below. For example, "12"
        // gives 12, while "0x0C" is refused.
        if (model == null || DeviceCache.findDevice(deviceId) == null || !rfId.matches("\\d+")) {
            callback.onFailure(2, "unknown model or gateway, or rf id not a number");
            return;
        }
        // rfDeviceId becomes the cloud device's id, and deviceId becomes its root.
        Device device = new Device(rfDeviceId);
        device.setRootUuid(deviceId);
        device.setProductId(model.getModelId());
        device.setLabel(model.getName());
        device.setFeatures(model.getAttrs());
        device.setProtocol(model.getProtocol());
        // The order is manufacturer, device type, device subtype.
        device.setProductInfos(new int[]{model.getManufacturer(), model.getDevType(), model.getDevSubType()});
        device.setShortAddr(Integer.parseInt(rfId));
        // This is a scratch device: only its element ids and infos are taken.
        Device elements = ElementBuilder.build(null, model);
        device.setElementIds(elements.getElementIds());
        device.setElementInfos(elements.getElementInfos());
        // The cloud's result and errors reach the caller unchanged.
        service.addDevice(device, 1, new RequestCallback<Device>() {
            @Override
            public void onSuccess(Device added) {
                callback.onSuccess(added);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    @Override
    public void cancelSetupDevice() {
        // Unlike stopPairingRf, this only drops the ack callbacks; the gateway is not told to
        // close pairing.
        cancelCheckRfGatewayAvailable();
        cancel(pairingTask);
        pairingTask = null;
        pairCallback = null;
    }

    /**
     * Pairs one RF device of pairType through the gateway iotDeviceId, which keeps it as its own
     * element: the callback gets that element (from the device's product model), then pairing closes.
     * Fails with 10 (unknown gateway), the gateway's refusal, -1 (a device it or the SDK does not
     * know) or 20 (timeout).
     */
    @Override
    public void quickPairRfDevice(String iotDeviceId, int pairType, int timeout, RequestCallback<IoTElementInfo> callback) {
        // This also becomes pairingTask, so stopPairingRf and cancelSetupDevice reach a quick
        // pairing too. pairCallback is left as it is.
        Pairing quick = pairingTask = new Pairing(timeout) {
            @Override
            void onDone(PairedEvent paired, IoTProductModel model, int code) {
                // Pairing is closed on the gateway on every outcome, success or not.
                service.cancelPairing(getAckId(), iotDeviceId);
                if (model != null) {
                    // Only the first element the model builds goes to the callback.
                    callback.onSuccess(ElementBuilder.build(null, model).getElementInfos().values().iterator().next());
                } else {
                    // 20 is the timeout. Otherwise the code is the refusal's, 10 for an unknown
                    // gateway, or -1 for an unknown device.
                    callback.onFailure(code, code == 20 ? "Timeout" : "not paired");
                }
            }
        };
        if (!service.startPairing(iotDeviceId, RF, timeout, pairType, quick)) {
            // As in startPairingRf, an unknown gateway ends the pairing with code 10.
            quick.onStatus(0, IoTAckStatus.FailureByInput, 10);
        }
    }

    /**
     * Once the ack callback is removed, no more results or statuses reach it. A null task does
     * nothing.
     */
    private void cancel(AckStatusCallback task) {
        if (task != null) {
            service.removeAckCallback(task);
        }
    }

    /**
     * A pairing wait: statuses 1-3 go to onPairingStatus; its end, once: the first device (with its
     * product model, null when the SDK does not know it; code -1), or none (code: the refusal's, 10
     * for an unknown gateway, 20 for the timeout).
     */
    private abstract static class Pairing extends TimedAckCallback<ZigbeeEvent> {
        /**
         * This is set by the first end(). Later results and failures are ignored.
         */
        private boolean done;

        Pairing(int timeoutSeconds) {
            // Seconds are turned into milliseconds in long arithmetic.
            super(timeoutSeconds * 1000L);
        }

        void onPairingStatus(int status) {
        }

        abstract void onDone(PairedEvent paired, IoTProductModel model, int code);

        /**
         * This is synchronized so that exactly one of two racing endings gets true.
         */
        private synchronized boolean end() {
            boolean first = !done;
            done = true;
            return first;
        }

        @Override
        public void onResult(ZigbeeEvent event) {
            // Any event other than PairedEvent still ends the pairing, but with no device.
            PairedEvent paired = event instanceof PairedEvent ? (PairedEvent) event : null;
            if (end()) {
                // The model is null when the SDK does not know the modelId, and the code here is
                // always -1.
                onDone(paired, paired != null ? DeviceCache.getProductModel(paired.getModelId()) : null, -1);
            }
        }

        @Override
        public void onStatus(int id, IoTAckStatus status, int result) {
            if (status == IoTAckStatus.RepliedStatusSuccess) {
                // Progress 1-3 is passed on only while the pairing has not ended. Other success
                // codes are ignored.
                if (result >= 1 && result <= 3 && !done) {
                    onPairingStatus(result);
                }
            } else if (end()) {
                // Any non-success status ends the pairing: 20 for a timeout, else the gateway's
                // code.
                onDone(null, null, status == IoTAckStatus.Timeout ? 20 : result);
            }
        }
    }
}
