package jalvelix;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;

/**
 * The life cycle half of the service: start, sign-out, sync, and the device jobs SmartService's
 * handlers use (cloud records, wile-direct BLE link, gateway requests).
 */
public abstract class BaseSmartService extends SmartManageDeviceService {
    private static final String TAG = "BaseSmartService";
    private ServiceListener serviceListener;
    private boolean syncStatus;
    private WileConfigHandler wileConnection;

    /** Starts the service proper once run() is done (the SDK handler calls it from connectService). */
    protected abstract void onStartService();

    @Override
    protected void onCreateApp() {
        // the handler run() took, with its service-found callback
        mdns = IoTPlatform.facMDnsDiscoveryHandler();
        startLocalNwk();
    }

    private IoTMDnsDiscoveryHandler mdns;

    /**
     * Looks for the LAN devices of the current location (its mDNS service type, present and
     * future) now, rather than on the discovery timer's turn. Control calls it before a device
     * command; calling it again only reports the present services again.
     */
    public void discoverLocationDevices() {
        // Without a location, or with the local network off, this does nothing.
        if (localNwkOn && getLocationId() != null) {
            mdns.discoverService(getLocationServiceName());
        }
    }

    private volatile boolean localNwkOn;

    @Override
    protected void startLocalNwk() {
        super.startLocalNwk();
        // Set after super, so it stays false if the start throws.
        localNwkOn = true;
    }

    /** True while the local network (TCP server, mDNS discovery) runs: from run() or start() until stop(). */
    public boolean isLocalNwkOn() {
        return localNwkOn;
    }

    /** connectService: the local network again if stop() ended it, then the service proper. */
    public void start() {
        // The local network is started only if it is off, but onStartService runs on every call.
        if (!localNwkOn) {
            startLocalNwk();
        }
        onStartService();
    }

    /** closeConnectionService: ends the local network and the broker connection; the sign-in stays. */
    @Override
    public void stop() {
        stopLocalNwk();
        localNwkOn = false;
        // Only the broker connection ends here; unlike signOutInternal, prefs and app data stay.
        getCloudController().signOut();
        // isAvailable is false until setSyncStatus(true) is called again.
        setSyncStatus(false);
    }

    @Override
    protected void onAuthChanged(boolean isAuth) {
        if (isAuth) {
            startHostDevice(true);
        } else {
            signOutInternal();
        }
    }

    @Override
    protected void onDeviceReset() {
        signOutInternal();
    }

    /** The local part of signing out: no sync, cloud signed out, prefs and app data cleared. */
    public void signOutInternal() {
        // Sync goes off before data is cleared, so isAvailable is already false while clearing
        // runs.
        setSyncStatus(false);
        signOutAndClearAppData();
    }

    /** True once the service has started with its data (see setSyncStatus). */
    @Override
    public boolean isAvailable() {
        return syncStatus;
    }

    public void setSyncStatus(boolean synced) {
        syncStatus = synced;
    }

    public void setServiceListener(ServiceListener listener) {
        serviceListener = listener;
    }

    public ServiceListener getServiceListener() {
        return serviceListener;
    }

    /**
     * Loads the user's devices, groups and smarts (every smart resource) from the cloud into
     * DeviceCache, and returns once the cloud has answered each of them (30 s at most), so what
     * follows a sync (onDataLoaded, a sign-in's callback) reads the synced data.
     */
    public void startSync() {
        // One count per smart kind, plus devices and groups: with 3 kinds it starts at 5. Every
        // request must count down exactly once.
        CountDownLatch answered = new CountDownLatch(SmartApi.KINDS.size() + 2);
        SmartApi.sync(getCloudController(), null, answered::countDown);
        getCloudController().send(new DeviceListApi() {
        }, countDown(answered, "devices"));
        getCloudController().send(new GroupListApi() {
        }, countDown(answered, "groups"));
        try {
            // The result is not checked: after 30 s it returns with whatever has arrived, and
            // callers are not told.
            answered.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller; returns with the sync incomplete.
            Thread.currentThread().interrupt();
        }
    }

    private static <T> RequestCallback<T> countDown(CountDownLatch answered, String what) {
        return new RequestCallback<T>() {
            @Override
            public void onSuccess(T result) {
                answered.countDown();
            }

            @Override
            public void onFailure(int code, String message) {
                ILogR.D(TAG, "sync failure", what, code, message);
                answered.countDown();
            }
        };
    }

    /** The host device's id (its MAC), null in an app. */
    public String getDeviceId() {
        return hasDeviceService() ? getDeviceService().getLocalDevMac() : null;
    }

    public DeviceApi getDeviceApi() {
        return new DeviceApi(getCloudController());
    }

    /** Removes the element in the cloud, then in DeviceCache; the change is an EDU entity event. */
    public void deleteDeviceElement(Device device, int elementId, RequestCallback<Device> cb) {
        getCloudController().sendDevice(IoTEventNotify.EDU, new DeleteElementApi(device.getUuid(), elementId) {
        }, cb);
    }

    /** Moves the device to the group in the cloud; nothing is sent to the device itself. */
    public void moveDeviceToGroup(Device device, Group group, SuccessStatus status) {
        getDeviceApi().setGroup(device.getUuid(), group.getUuid(), new EntityCallback<Device>() {
            @Override
            public void onSuccess(Device entity) {
                status.onStatus(true);
            }

            @Override
            public void onFailure(int code, String message) {
                status.onStatus(false);
            }
        });
    }

    /** Opens the wile link to the device with this MAC; status tells whether it became ready. */
    public void connectWileDirectBle(String mac, SuccessStatus status) {
        // Any earlier link is closed first, so at most one is held.
        closeWileDirectConnection();
        wileConnection = new WileConfigHandler() {
            @Override
            protected void onWileConnectionReady(String deviceId, int factory, int wiledevid) {
                status.onStatus(true);
            }

            @Override
            protected void onNetworkInterfaceStatus(int infType, int infNo, int state) {
            }

            @Override
            public void onConnectionFailure() {
                status.onStatus(false);
            }
        };
        wileConnection.connect(new IoTSmartDevice(mac, IoTSmartDevice.TypeConnect.WILEDIRECTBLE_ACTIVE));
    }

    public void closeWileDirectConnection() {
        if (wileConnection != null) {
            wileConnection.close();
            wileConnection = null;
        }
    }

    /**
     * Sends a request to every gateway (each stored device with no root or gateway of its own): an
     * address request for a NetworkAddressRequest, else a ping. Every answer comes to the request
     * under its one new sequence id, until its timeout.
     */
    public void send(TimedAckCallback<?> request) {
        // One sequence id for all gateways, so every answer reaches this one wait.
        int seq = nextSequence();
        // The wait is registered before any frame is sent, so an early answer finds it.
        putAckCallback(seq, request);
        discoverLocationDevices();
        byte cmd = request instanceof NetworkAddressRequest ? ZigbeeEvent.ADDRESS : ZigbeeEvent.PING;
        for (Device device : DeviceCache.getInstance().getAll(Device.class, Device.class)) {
            // With no such gateway nothing is sent, and the wait ends only by its timeout.
            if (device.getRootUuid() == null && device.getGatewayUuid() == null) {
                sendGatewayFrame(device, cmd, seq);
            }
        }
    }

    /**
     * Opens pairing on the gateway networkUuid for the radio type (3 zigbee) for timeoutSeconds; the
     * statuses and the devices that join come to cb. False when the gateway is unknown (nothing sent).
     */
    public boolean startPairing(String networkUuid, int type, int timeoutSeconds, int modeType, TimedAckCallback<ZigbeeEvent> cb) {
        return sendToGateway(networkUuid, ZigbeeEvent.PAIR_START, cb, type, timeoutSeconds, modeType);
    }

    /** Stops waiting for the pairing under pairingId and closes pairing on the gateway. */
    public void cancelPairing(int pairingId, String networkUuid) {
        // The wait is removed first, so the stop's reply and later events under pairingId do not
        // reach it.
        removeAckById(pairingId);
        sendToGateway(networkUuid, ZigbeeEvent.PAIR_STOP, null);
    }

    /**
     * A gateway frame (ZigbeeEvent) to the device uuid: the command, its eid, then the items; cb (may
     * be null) waits for the reply. False when the device is unknown (nothing sent).
     */
    public boolean sendToGateway(String uuid, byte cmd, TimedAckCallback<?> cb, int... items) {
        Device gateway = DeviceCache.findDevice(uuid);
        // No sequence id is taken and cb is never told.
        if (gateway == null) {
            return false;
        }
        int seq = nextSequence();
        // Registered before the frame is sent, so an early reply finds it.
        putAckCallback(seq, cb);
        discoverLocationDevices();
        sendGatewayFrame(gateway, cmd, seq, items);
        return true;
    }

    private void sendGatewayFrame(Device gateway, byte cmd, int seq, int... items) {
        MsgBlockBuilder frame = new MsgBlockBuilder((byte) 16, getAppIdBytes());
        // The gateway's eid is the first item, then the items in order.
        frame.startMsg((byte) 10, ZigbeeEvent.GATEWAY, cmd, seq).putInt(gateway.getEid());
        for (int item : items) {
            frame.putInt(item);
        }
        sendDeviceCmd(gateway.getUuid(), gateway.getEid(), frame.finish(), false);
    }

    /**
     * Gateway frames: an event goes to the TimedAckCallback waiting under its sequence id, which
     * stays until its timeout (a ping or a pairing collects them); a plain reply resolves its wait
     * with the reply's result, but a pairing's wait stays for the devices that join. A refused
     * ping or address request (sent to every gateway) is that one device's answer and is dropped.
     * Other frames go on to BaseService.
     */
    @Override
    public void onRadioMessage(byte controlIndex, byte messageType, byte eventTarget, byte errorCode, String senderId,
                               byte[] data, int seqId, int dataStart) {
        if (messageType != ZigbeeEvent.GATEWAY) {
            super.onRadioMessage(controlIndex, messageType, eventTarget, errorCode, senderId, data, seqId, dataStart);
            return;
        }
        boolean refused = errorCode != 0;
        // Dropped without touching the wait, so the other gateways' answers still reach it.
        if (refused && (eventTarget == ZigbeeEvent.PING || eventTarget == ZigbeeEvent.ADDRESS)) {
            return;
        }
        ZigbeeEvent event = refused ? null : ZigbeeEvent.read(eventTarget, senderId, data, dataStart);
        // Events and PAIR_START replies leave the wait in place, even a refused PAIR_START, until
        // its timeout. Other plain replies end it.
        AckStatusCallback wait = event != null || eventTarget == ZigbeeEvent.PAIR_START
                ? getAckManager().get(seqId) : getAckManager().remove(seqId);
        // An event with no TimedAckCallback waiting is dropped.
        if (event != null && wait instanceof TimedAckCallback) {
            ((TimedAckCallback<?>) wait).handleEvent(event);
        } else if (event == null && wait != null) {
            wait.onStatus(seqId, refused ? IoTAckStatus.RepliedStatusFailure : IoTAckStatus.RepliedStatusSuccess,
                    refused ? errorCode & 0xff : ZigbeeEvent.result(data, dataStart));
        }
    }
}
