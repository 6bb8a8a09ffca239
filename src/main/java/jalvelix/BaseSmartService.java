package jalvelix;

import java.util.ArrayList;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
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
        mdns = IoTPlatform.facMDnsDiscoveryHandler(); // the handler run() took, with its service-found callback
        startLocalNwk();
    }

    private IoTMDnsDiscoveryHandler mdns;

    /**
     * Looks for the LAN devices of the current location (its mDNS service type, present and
     * future) now, rather than on the discovery timer's turn. Control calls it before a device
     * command; calling it again only reports the present services again.
     */
    public void discoverLocationDevices() {
        if (localNwkOn && getLocationId() != null) {
            mdns.discoverService(getLocationServiceName());
        }
    }

    private volatile boolean localNwkOn;

    @Override
    protected void startLocalNwk() {
        super.startLocalNwk();
        localNwkOn = true;
    }

    /** True while the local network (TCP server, mDNS discovery) runs: from run() or start() until stop(). */
    public boolean isLocalNwkOn() {
        return localNwkOn;
    }

    /** connectService: the local network again if stop() ended it, then the service proper. */
    public void start() {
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
        getCloudController().signOut();
        setSyncStatus(false);
    }

    @Override
    protected void onAuthChanged(boolean isAuth) {
        if (isAuth) {
            startHostDevice(true);
        } else {
            signOut2();
        }
    }

    @Override
    protected void onDeviceReset() {
        signOut2();
    }

    /** The local part of signing out: no sync, cloud signed out, prefs and app data cleared. */
    public void signOut2() {
        setSyncStatus(false);
        onLocalNwkReady();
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

    /** Loads the user's devices and groups from the cloud into DeviceCache. */
    public void startSync() {
        fetchDevices(getUserId2(), true, new RequestCallback<Device>() {
            @Override
            public void onSuccess(Device device) {
            }

            @Override
            public void onFailure(int code, String message) {
                ILogR.D(TAG, "sync devices failure", code, message);
            }
        });
        getCloudController().send(new GroupListApi() {
        }, new RequestCallback<ArrayList<Group>>() {
            @Override
            public void onSuccess(ArrayList<Group> groups) {
            }

            @Override
            public void onFailure(int code, String message) {
                ILogR.D(TAG, "sync groups failure", code, message);
            }
        });
    }

    /** The host device's id (its MAC), null in an app. */
    public String getDeviceId() {
        return hasDeviceService() ? getDeviceService().getLocalDevMac() : null;
    }

    public DeviceApi getDeviceApi() {
        return new DeviceApi(getCloudController());
    }

    public void deleteDeviceElement(Device device, int elementId, RequestCallback<Device> cb) {
        getCloudController().send(new DeleteElementApi(device.getUuid(), elementId) {
        }, cb);
    }

    /** Moves the device to the group in the cloud; the group setup on the device itself comes later. */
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
     * Waits for a gateway answer under a new sequence id (timeout as the callback says). The
     * gateway request frames come with the zigbee jobs.
     */
    public void send(TimedAckCallback<?> request) {
        putAckCallback(nextSequence(), request);
    }

    /** Starts waiting for paired devices of the network; false when the network device is unknown. */
    public boolean startPairing(String networkUuid, int type, int timeoutSeconds, int modeType, TimedAckCallback<ZigbeeEvent> cb) {
        if (DeviceCache.findDevice(networkUuid) == null) {
            return false;
        }
        send(cb);
        return true;
    }

    public void cancelPairing(int pairingId, String networkUuid) {
        removeAckById(pairingId);
    }
}
