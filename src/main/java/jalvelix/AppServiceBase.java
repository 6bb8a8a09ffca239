/*
 * Runs the app side of a local IoT controller. It keeps a persistent app id and watches mDNS
 * services to learn each device's IP and port. It also runs a TCP server that parses incoming
 * device frames and sends frames back over TCP. Device-service callbacks and SDK events are
 * bridged to an AppStateListener. Subclasses supply the cloud transport and handle parsed frames
 * in onRadioMessage. run() must be called first, because it creates the handlers, controllers and
 * device app that the other methods use. The address maps filled by discovery and by incoming
 * frames are what the send methods read to pick a target.
 */
package jalvelix;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTTimerMgmt;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTAccessoryUsbDevice;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.entity.IoTRadioNwkProxyUsb;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.localnwk.IoTTcpClientHandler;
import rogo.iot.module.platform.localnwk.IoTTcpServerHandler;
import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;
import rogo.iot.module.platform.localnwk.callback.IoTTcpServerCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.platform.service.IoTServiceApp;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.callback.DiscoverySmartDeviceCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;
import rogo.iot.module.sigmesh.MeshKeyInfo;
import rogo.iot.module.utils.ByteUtil;

public abstract class AppServiceBase implements CloudController.CloudCallback, NwkController.NwkCallback, IoTServiceApp {
    private final String logTag = "RogoAppServiceBase";

    /**
     * Counter behind nextSequence; subclasses can also read it directly.
     */
    protected int sequence = 0;
    private byte[] appIdBytes;
    private String appIdHex;
    private CloudController cloudController;
    private NwkController nwkController;

    private IoTTcpClientHandler tcpClientHandler;
    private IoTTcpServerHandler tcpServerHandler;
    private IoTMDnsDiscoveryHandler mdnsDiscoveryHandler;


    private IoTServiceDevice deviceService;
    private final JsonCodec jsonHelper = new JsonCodec();
    private long startTime;
    private DeviceAppHandler deviceApp;

    protected AppStateListener eventListener;

    /**
     * Device id (hex string) to IP, filled from mDNS service names and from the sender id of each
     * TCP frame; the send methods look their targets up here.
     */
    private HashMap<String, String> ipByDeviceId = new HashMap<>();
    /**
     * Eid to IP, filled only from services whose name starts with "02"; used when a device id has
     * no known IP yet.
     */
    private HashMap<Integer, String> ipByEid = new HashMap<>();
    /**
     * IP to remote TCP port, taken from the mDNS service port or from bytes 5-6 of an incoming
     * frame; an IP without an entry makes sendToLocalNwk report failure.
     */
    private HashMap<String, Integer> portByIp = new HashMap<>();
    /**
     * Devices seen by discovery, keyed by the mac string from the service name; getSmartDevices
     * hands out this map itself.
     */
    private HashMap<String, IoTSmartDevice> devicesById = new HashMap<>();

    protected SharingSession sharingSession;
    /**
     * Told about each device built from a "04" or "72" service; may stay null, in which case
     * devices are only stored.
     */
    private DiscoverySmartDeviceCallback smartDeviceCallback;
    protected JsonCodec getJsonHelper() {
        return jsonHelper;
    }

    /**
     * Serializes the send methods, so each lookup and TCP hand-off runs one at a time.
     */
    private final Object lock = new Object();
    /**
     * Port of the local TCP server, 0 until it starts or after it fails to start; sendToLocalNwk
     * writes this value into bytes 5-6 of each outgoing frame.
     */
    private int tcpSocketPort;
    private IoTTcpServerCallback tcpServerCallback = new IoTTcpServerCallback() {
        @Override
        public void onStartSuccess(int port) {
            ILogR.D(new Object[]{logTag, "onStartSuccess tcpSocket", port});
            tcpSocketPort = port;
        }

        @Override
        public void onStartFailure() {
            ILogR.D(logTag, "onStartFailure tcpSocket");
            tcpSocketPort = 0;
        }

        @Override
        public void onData(String deviceIp, byte[] data) {
            try {
                ILogR.D(new Object[]{logTag, "onSocketDataReceived: ", ByteUtil.bytesToHex(data)});
                // Only frames whose first byte is 0x09 to 0x0f are handled; any other frame is
                // dropped without a log. A frame too short for the offsets read below throws and
                // is logged by the catch.
                switch (data[0]) {
                    case 0x09:
                    case 0x0a:
                    case 0x0b:
                    case 0x0c:
                    case 0x0d:
                    case 0x0e:
                    case 0x0f: {
                        // Bytes 5-6 carry the sender's port; a zero port leaves any earlier entry
                        // for this IP unchanged.
                        int port = ByteUtil.getUShort(data[5], data[6]);
                        if (port > 0) {
                            portByIp.put(deviceIp, port);
                        }
                        // sender id length sits at offset 10, its bytes follow from offset 11
                        String devId = "";
                        int devLength = ByteUtil.getUByte2Int(data[10]);
                        for (int i = 0, j = 11; i < devLength; i++, j++) {
                            devId += ByteUtil.byteToHex(data[j]);
                        }
                        // The IP is recorded under the sender id before dispatch, so a reply sent
                        // from onRadioMessage can already find it.
                        ipByDeviceId.put(devId, deviceIp);
                        // Passes bytes 0, 1, 2 and 9 as control index, message type, event target
                        // and error code, and bytes 7-8 as sequence id. dataStart is the offset
                        // just past the id: with an id length of 3, the id is bytes 11 to 13 and
                        // dataStart is 14.
                        onRadioMessage(data[0], data[1], data[2], data[9], devId, data, ByteUtil.getUShort(data[7], data[8]), 11 + devLength);
                    }
                }
            } catch (Exception ex) {
                ILogR.E(new Object[]{logTag, "error:socket data", ex.toString()});
            }
        }
    };

    /**
     * True while the discovery loop is querying "wiledirectcfg"; discoveryRunnable flips it at the
     * start of each run.
     */
    private boolean wiledirectMode = false;
    /**
     * Alternates mDNS discovery between "wiledirectcfg" and the location service, rescheduling
     * itself under logTag. The next run comes 90 s after switching to the former and 15 s after
     * switching to the latter. It is started only by startLocalNwk when there is no device
     * service, and stopped when stopLocalNwk removes runnables under logTag.
     */
    private Runnable discoveryRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: startLocalNwk sets the flag to true and queries "wiledirectcfg", so the
            // first run flips it to false and switches to the location service.
            wiledirectMode = !wiledirectMode;
            if (wiledirectMode) {
                ILogR.D(logTag, "discovery wiledirectconfig in localnwk");
                mdnsDiscoveryHandler.discoverService("wiledirectcfg");
                IoTTimerMgmt.scheduleRunnable(90000, logTag, discoveryRunnable);
            } else {
                ILogR.D(logTag, "discovery location in localnwk");
                mdnsDiscoveryHandler.discoverService(cloudController.getLocationServiceName());
                IoTTimerMgmt.scheduleRunnable(15000, logTag, this);
            }
        }
    };

    /**
     * Must run before any other member is used. It builds the app id, the discovery, TCP and cloud
     * handlers and the device app. It then initializes the timer and calls onCreateApp last, so
     * the subclass sees everything already set.
     */
    public void run() {
        IoTPlatform.printLogTracking();

        // The app id is the epoch seconds of the first run, saved in preferences so it stays the
        // same across restarts; 0 means none has been saved yet.
        int appid = AppPrefs.getInstance().getInt("appid_by_time", 0);
        if (appid == 0) {
            appid = (int) (new Date().getTime() / 1000);
            AppPrefs.getInstance().setInt("appid_by_time", appid);
        }
        appIdBytes = ByteUtil.intToBytes(appid);
        // Each byte becomes two lowercase hex digits, so the hex string is twice as long as the
        // byte array.
        appIdHex = "";
        for (byte b : appIdBytes) {
            appIdHex += String.format("%02x", b);
        }

        startTime = new Date().getTime();
        mdnsDiscoveryHandler = IoTPlatform.facMDnsDiscoveryHandler();
        mdnsDiscoveryHandler.addCallback(new IoTMDnsDiscoveryCallback() {
            @Override
            public void onServiceFound(IoTMDnsServiceInfo serviceInfo) {
                ILogR.D(new Object[]{logTag, "onServiceDnsFound", getJsonHelper().toJson(serviceInfo)});
                String serviceName = serviceInfo.getServiceName();
                int servicePort = serviceInfo.getPort();
                String serviceIp = serviceInfo.getInet4Address();
                try {
                    // Services without a positive port are ignored entirely, since no frame could
                    // be sent to them.
                    if (servicePort <= 0) return;
                    // The name is split on underscores and its first token picks the layout; names
                    // starting with any other token only reach the log below.
                    String[] split = serviceName.split("_");
                    // The address may carry a leading slash, which is stripped so it matches the
                    // IP keys used by the other maps.
                    String ipDiscover = serviceIp.replace("/", "");
                    if (split[0].equals("01")) {
                        // Every token longer than two characters is taken as a device id, which
                        // skips the "01" prefix itself. Example: "01_a1b2c3_d4e5f6" maps both ids
                        // to this IP.
                        for (String devId : split) {
                            if (devId.length() > 2) {
                                ipByDeviceId.put(devId, ipDiscover);
                            }
                        }
                        portByIp.put(ipDiscover, servicePort);
                    } else if (split[0].equals("02")) {
                        for (int k = 1; k < split.length; k++) {
                            // Each token after the prefix is hex whose first two bytes form the
                            // eid; for example, "0012" gives eid 18. The IP is always stored under
                            // the eid, and under the device id only when the cache knows one.
                            byte[] eid_arr = ByteUtil.hexToBytes(split[k]);
                            if (eid_arr != null) {
                                int eid = ByteUtil.getUShort(eid_arr[0], eid_arr[1]);
                                String devId = DeviceCache.getDeviceIdByEid(eid);
                                if (devId != null) {
                                    ipByDeviceId.put(devId, ipDiscover);
                                }
                                ipByEid.put(eid, ipDiscover);
                                ILogR.D(new Object[]{logTag, Arrays.toString(eid_arr), eid});
                            }
                        }
                        portByIp.put(ipDiscover, servicePort);
                    } else if (split[0].equals("04")) {
                        // Expected layout is prefix, module eid in hex, model id, mac. Nothing is
                        // recorded unless the cache maps the eid to a device id, and a device is
                        // published only when its model is known.
                        int moduleId = ByteUtil.getUShort(ByteUtil.hexToBytes(split[1]));
                        String deviceId = DeviceCache.getDeviceIdByEid(moduleId);
                        if (deviceId != null) {
                            ipByDeviceId.put(deviceId, ipDiscover);
                            portByIp.put(ipDiscover, servicePort);

                            String macAddrEnc = split[3];
                            String modelId = split[2];
                            IoTProductModel productModel = DeviceCache.getProductModel(modelId);
                            if (productModel != null) {
                                IoTSmartDevice smartDevice = new IoTSmartDevice(macAddrEnc, productModel, IoTSmartDevice.TypeConnect.WILEDIRECTLAN);
                                smartDevice.setIp(ipDiscover);
                                smartDevice.setPort(servicePort);
                                devicesById.put(macAddrEnc, smartDevice);
                                if (smartDeviceCallback != null) {
                                    // Each find replaces the stored device for this mac and
                                    // reports it to the callback again.
                                    smartDeviceCallback.onSmartDeviceFound(devicesById.get(macAddrEnc));
                                }
                            }
                        }
                    } else if (split[0].equals("72")) {
                        // Needs at least a prefix, a model id and a mac. Only devicesById is
                        // touched here; the IP and port maps are left unchanged.
                        if (split.length > 2) {
                            //new device found and waiting config over local network
                            String modelId = split[1];
                            String macAddrEnc = split[2];
                            ILogR.D(new Object[]{logTag, "found new device waiting config over local network", modelId, macAddrEnc});
                            final IoTSmartDevice smartDevicePresent = devicesById.get(macAddrEnc);
                            // A new entry is built when the mac is unseen or was stored with
                            // another model. The same mac and model only refreshes IP and port,
                            // without a new callback.
                            if (smartDevicePresent == null || !smartDevicePresent.getProductModel().getModelId().equals(modelId)) {
                                IoTProductModel productModel = DeviceCache.getProductModel(modelId);
                                if (productModel != null) {
                                    IoTSmartDevice smartDevice = new IoTSmartDevice(macAddrEnc, productModel, IoTSmartDevice.TypeConnect.WILEDIRECTLAN);
                                    smartDevice.setIp(ipDiscover);
                                    smartDevice.setPort(servicePort);
                                    devicesById.put(macAddrEnc, smartDevice);
                                    if (smartDeviceCallback != null) {
                                        smartDeviceCallback.onSmartDeviceFound(devicesById.get(macAddrEnc));
                                    }
                                } else {
                                    ILogR.D(logTag, "not found this model on smartconfig");
                                }
                            }else{
                                if(smartDevicePresent != null){
                                    smartDevicePresent.setIp(ipDiscover);
                                    smartDevicePresent.setPort(servicePort);
                                }
                            }
                        }
                    }
                    ILogR.D(new Object[]{logTag, ipByDeviceId.toString(), portByIp.toString(), ipByEid.toString()});
                } catch (Exception ex) {
                    ILogR.E(new Object[]{logTag, "error:discovery device", ex.toString()});
                }
            }

            @Override
            public void onServiceLost(IoTMDnsServiceInfo serviceInfo) {
                ILogR.D(new Object[]{logTag, "onServiceLost", getJsonHelper().toJson(serviceInfo)});
                String serviceName = serviceInfo.getServiceName();
                String[] split = serviceName.split("_");
                ILogR.D(new Object[]{logTag, "onNsdServiceLost", Arrays.toString(split)});
                // Mirrors onServiceFound for the same prefixes but only removes IP entries. Ports
                // stay in portByIp, and devicesById is left as it is.
                if (split[0].equals("01")) {
                    for (String devId : split) {
                        if (devId.length() > 2) {
                            ipByDeviceId.remove(devId);
                        }
                    }
                } else if (split[0].equals("02")) {
                    for (int k = 1; k < split.length; k++) {
                        byte[] eid_arr = ByteUtil.hexToBytes(split[k]);
                        if (eid_arr != null) {
                            int eid = ByteUtil.getUShort(eid_arr[0], eid_arr[1]);
                            ILogR.D(new Object[]{logTag, Arrays.toString(eid_arr), eid});
                            ipByEid.remove(eid);
                            String devId = DeviceCache.getDeviceIdByEid(eid);
                            if (devId != null) {
                                ipByDeviceId.remove(devId);
                            }
                        }
                    }
                } else if (split[0].equals("04")) {
                } else if (split[0].equals("72")) {
                }
            }
        });
        // The server callback is passed in here, so tcpSocketPort updates as soon as the server
        // reports its start.
        tcpClientHandler = new IoTTcpClientHandler();
        tcpServerHandler = new IoTTcpServerHandler(tcpServerCallback);
        cloudController = new CloudController(this);
        deviceService = IoTServiceDevice.getDevIoT();
        nwkController = new NwkController(this);
        // The device app exists only when a device service is present; otherwise deviceApp stays
        // null and onEventNotify only forwards to the listener.
        if (deviceService != null) {
            deviceApp = new DeviceAppHandler(this.getAppIdBytes(), this.cloudController) {
                @Override
                public void requestAuthenBySharingCode(String deviceId, String sharingCode, SuccessStatus authenStatus) {
                    ILogR.D(new Object[]{logTag, "onDeviceCloudConfig", deviceId, sharingCode});
                    AppServiceBase.this.getEventListener().onSharingCode(deviceId, sharingCode);
                    authenStatus.onStatus(true);
                }

                @Override
                public void onRadioNwkStatus(boolean active, int cluster, int rssi) {
                    ILogR.D(new Object[]{logTag, "onNwkStatus ", active, cluster, rssi});
                    eventListener.onNwkStatus(cluster, active);
                }

                @Override
                public void onNewAccessoryUsbDevice(IoTAccessoryUsbDevice iotAccessoryUsbDevice) {
                    // Only a device with both a proxy list and a mac is checked; the first proxy
                    // of radio type 3 reports the mac once and ends the loop.
                    if (!(iotAccessoryUsbDevice.getRadioNwkProxyUsbs() == null || iotAccessoryUsbDevice.getMac() == null)) {
                        for (IoTRadioNwkProxyUsb nwkProxy : iotAccessoryUsbDevice.getRadioNwkProxyUsbs()) {
                            if (nwkProxy.getRadioNwkType() == 3) {
                                ILogR.D(new Object[]{logTag, "onNewAccessoryUsbDevice ", iotAccessoryUsbDevice.getUsbInfo().getProductName()});
                                eventListener.onDeviceMacFound(3, iotAccessoryUsbDevice.getMac());
                                return;
                            }
                        }
                    }
                }

                @Override
                public synchronized void onStateChange(int joinedKeyState, int[] newValue, boolean isNotify, boolean isEvent) {
                    ILogR.D(new Object[]{logTag, "onStateChange", joinedKeyState, "attrValue", Arrays.toString(newValue), "notify", isNotify, "event", isEvent});
                    byte[] joinedKeyBytes = ByteUtil.intToBytes(joinedKeyState);
                    //check eid
                    int eid = ByteUtil.getUShort(joinedKeyBytes[0], joinedKeyBytes[1]);
                    //check elm
                    int elm = ByteUtil.getUShort(joinedKeyBytes[2], joinedKeyBytes[3]);
                    ILogR.D(new Object[]{logTag, "onStateChange", "eid", eid, "elm", elm});
                    IoTObjState objState = DeviceCache.getObjState(eid);
                    if (objState != null) {
                        IoTElmStateBlock oldObjectState = objState.getElementState(elm);
                        int[] mergedStateValue = StateUtil.merge(oldObjectState, newValue);
                        if (mergedStateValue != null && isNotify) {
                            eventListener.onStateUpdated(objState.getId(), elm, mergedStateValue);
                            ILogR.D(logTag, "onStateChange and notify to app");
                        }
                    } else {
                        ILogR.D(logTag, "not found IoTObjState");
                    }
                }
            };
            deviceService.setDeviceApp(this.deviceApp);
        }
        ILogR.D(new Object[]{logTag, "onCreate : moduleDevIoT is null", deviceService == null});
        // Initialized before onCreateApp, so a subclass that starts local discovery from there
        // finds the timer ready.
        IoTTimerMgmt.init();
        onCreateApp();
    }

    public void stop() {

    }

    public void setDiscoverySmartDeviceCallback(DiscoverySmartDeviceCallback deviceCallback) {
        smartDeviceCallback = deviceCallback;
    }

    public HashMap<String, IoTSmartDevice> getSmartDevices() {
        return devicesById;
    }

    /**
     * With a device service, the location service is queried once. Without one, discovery starts
     * on "wiledirectcfg" and discoveryRunnable takes over after 10 s. In both cases the TCP server
     * starts and reports its port through tcpServerCallback.
     */
    protected void startLocalNwk() {
        if (deviceService != null) {
            mdnsDiscoveryHandler.discoverService(cloudController.getLocationServiceName());
        } else {
            wiledirectMode = true;
            mdnsDiscoveryHandler.discoverService("wiledirectcfg");
            IoTTimerMgmt.scheduleRunnable(10000, logTag, discoveryRunnable);
        }
        tcpServerHandler.startSocket();
    }

    protected void stopLocalNwk() {
        // Removing every runnable under logTag ends the discoveryRunnable loop; the address maps
        // are kept as they are.
        mdnsDiscoveryHandler.stopDiscovery();
        tcpServerHandler.stopSocket();
        IoTTimerMgmt.removeRunnable(logTag);
    }

    /**
     * True only when the cloud is not ready, neither the id nor the eid has a known local IP, and
     * an open sharing session has exactly this eid.
     */
    protected boolean isNewDevice(String devId, int usbEid) {
        if (isCloudReady()) return false;
        if (ipByDeviceId.containsKey(devId)) return false;
        if (ipByEid.containsKey(usbEid)) return false;
        if (sharingSession == null) return false;
        return sharingSession.getEid() == usbEid;
    }

    protected void onRawData(byte[] data) {
    }

    /**
     * Fire-and-forget: a null id, or an id without a known IP, sends nothing and reports nothing.
     */
    protected void sendToDevice(String devId, byte[] data) {
        synchronized (lock) {
            if (devId == null) return;
            String ipAddr = ipByDeviceId.get(devId);
            if (ipAddr != null) {
                sendToLocalNwk(ipAddr, data, null);
            }
        }
    }

    protected void onRawReply(byte[] data) {
    }

    /**
     * Reports false when the id has no known IP; a null id returns without calling status.
     */
    protected void sendToDeviceWithStatus(String devId, byte[] data, SuccessStatus status) {
        synchronized (lock) {
            if (devId == null) return;
            String ipAddr = ipByDeviceId.get(devId);
            if (ipAddr != null) {
                sendToLocalNwk(ipAddr, data, status);
            } else {
                status.onStatus(false);
            }
        }
    }

    /**
     * Looks up by device id first and falls back to the eid, so a device known only through a "02"
     * service can still be reached.
     */
    protected void sendToDeviceByIdOrEid(String sharingDeviceMac, int sharingEId, byte[] data, SuccessStatus status) {
        synchronized (lock) {
            String ipAddr = ipByDeviceId.get(sharingDeviceMac);
            if (ipAddr == null) {
                ipAddr = ipByEid.get(sharingEId);
            }
            if (ipAddr != null) {
                sendToLocalNwk(ipAddr, data, status);
            } else {
                ILogR.D(new Object[]{logTag, "not found ip for wiledirect", sharingDeviceMac, sharingEId});
                status.onStatus(false);
            }
        }
    }

    /**
     * Uses only the eid map and reports false when the eid has no IP.
     */
    protected void sendToEid(int eid, byte[] data, SuccessStatus status) {
        synchronized (lock) {
            String ipAddr = ipByEid.get(eid);
            if (ipAddr != null) {
                sendToLocalNwk(ipAddr, data, status);
            } else {
                status.onStatus(false);
            }
        }
    }

    /**
     * Shared end of every send method, always called while holding lock. It reports false when
     * local control is off, when the IP has no known port, or when the first byte is not a
     * sendable type. Otherwise the TCP client reports the outcome.
     */
    private void sendToLocalNwk(String ipAddr, byte[] data, SuccessStatus status) {
        // SdkBase.disableLocalControl: the senders fall back to the cloud
        if (!LocalControlConfig.enabled) {
            if (status != null) status.onStatus(false);
            return;
        }
        int remotePort = portByIp.getOrDefault(ipAddr, 0);
        if (remotePort != 0) {
            ILogR.D(new Object[]{logTag, "sendMsgToLocalNwkInternal", ipAddr, remotePort});
            switch (data[0]) {
                case 0x09:
                case 0x0a:
                case 0x0c:
                case 0x0d:
                case 0x0e:
                case 0x0f:
                    // Overwrites bytes 5-6 of the caller's own array with the local server port,
                    // the same offsets onData reads a sender's port from.
                    data[5] = ByteUtil.getUShortB0(tcpSocketPort);
                    data[6] = ByteUtil.getUShortB1(tcpSocketPort);
                    tcpClientHandler.sendToLocal(ipAddr, remotePort, data, status);
                    break;
                default:
                    if (status != null) status.onStatus(false);
                    break;
            }
        } else if (status != null) status.onStatus(false);
    }

    /**
     * Returns values from 0 to 64999, starting with 1 after start. From 64999 the counter becomes
     * 65000 and wraps to 0. Synchronized so concurrent callers get successive values.
     */
    public synchronized int nextSequence() {
        sequence++;
        sequence = sequence % 65000;
        return sequence;
    }



    public void sendCloudMessage(CloudMessage messageData) {
        cloudController.sendMessage(messageData);
    }

    public CloudController getCloudController() {
        return cloudController;
    }

    protected abstract void onCreateApp();

    protected abstract void signOutAndClearAppData();

    protected abstract boolean sendToCloud(String topic, byte[] content);

    protected abstract boolean sendLocalFallback(String topic, byte[] content);

    public abstract boolean isCloudReady();

    protected abstract void onAuthChanged(boolean isAuth);

    protected abstract IoTMqttHandler getMqttHandler();

    protected abstract void onDeviceReset();

    public byte[] getAppIdBytes() {
        return appIdBytes;
    }

    public String getAppIdHex() {
        return appIdHex;
    }

    public abstract boolean isSharingActive();

    public abstract String getProductKey();

    /**
     * Closes any earlier session first, so at most one sharing session exists. The new session
     * tracks a device built from sharingId, and success is reported right away.
     */
    public void startSharing(String sharingId, SuccessStatus status) {
        stopSharing();

        sharingSession = new SharingSession();
        sharingSession.start(new IoTSmartDevice(sharingId, IoTSmartDevice.TypeConnect.WILEDIRECTBLE_ACTIVE));
        status.onStatus(true);
    }

    public void stopSharing() {
        if (sharingSession != null) {
            sharingSession.stop();
            sharingSession = null;
        }
    }

    @Override
    public void notifyEvent(String eventName, IoTEventNotify eventType) {
        eventListener.onEventNotify(eventName, eventType, true);
    }

    @Override
    public void onEventNotify(String eventName, IoTEventNotify eventType, Object payload) {
        ILogR.D(new Object[]{logTag, "onEventNotify", eventName, eventType, deviceApp});

        if (deviceApp != null) {
            switch (eventType) {
                case EDC:
                case EDU:
                    if (payload != null && payload instanceof Device) {
                        Device device = (Device) payload;
                        // Device events are also written to the tracking log with their eid and
                        // label.
                        IoTPlatform.logTracking("app:event:" + eventType + ":" + device.getEid() + ":" + device.getLabel());
                        deviceApp.onDeviceChanged(device);
                    }
                    break;
                case EDD:
                    if (payload != null && payload instanceof Device) {
                        Device device = (Device) payload;
                        IoTPlatform.logTracking("app:event:" + eventType + ":" + device.getEid() + ":" + device.getLabel());
                        deviceApp.onDeviceRemoved(device);
                    }
                    break;
                case ESCC:
                case ESCU:
                    if (payload != null && payload instanceof ElementEvent) {
                        deviceApp.onElementChanged((ElementEvent) payload);
                    }
                    break;
                case ESCD:
                    if (payload != null && payload instanceof ElementEvent) {
                        deviceApp.onElementRemoved((ElementEvent) payload);
                    }
                    break;
                case EMGU:
                    if (payload != null && payload instanceof GroupEvent) {
                        deviceApp.onGroupChanged((GroupEvent)payload);
                    }
                    break;
                case ESMD:
                    if (payload != null && payload instanceof SceneEvent) {
                        deviceApp.onSceneChanged((SceneEvent) payload);
                    }
                    break;
                case ESTEC:
                case ESTEU:
                    if (payload != null && payload instanceof TimerEvent) {
                        deviceApp.onTimerChanged((TimerEvent) payload);
                    }
                    break;
                case ESTED:
                    if (payload != null && payload instanceof TimerEvent) {
                        deviceApp.onTimerRemoved((TimerEvent) payload);
                    }
                    break;
                case ESMCC:
                case ESMCU:
                    if (payload != null && payload instanceof SceneMemberEvent) {
                        deviceApp.onSceneMemberChanged((SceneMemberEvent) payload);
                    }
                    break;
                case ESMCD:
                    if (payload != null && payload instanceof SceneMemberEvent) {
                        deviceApp.onSceneMemberRemoved((SceneMemberEvent) payload);
                    }
                    break;
                default:
                    break;
            }
        }
        eventListener.onEventNotify(eventName, eventType, false);
    }

    public abstract boolean isAvailable();

    /**
     * With a device service in authenticated mode, the host device is looked up in the cache by
     * mac, lowercase first and then uppercase. It is started with its mesh keys plus the stored
     * user id and token, and the cloud starts only once that reports success. Non-authenticated
     * mode starts the service without starting the cloud here. Without a device service, the cloud
     * starts at once.
     */
    protected void startHostDevice(boolean isAuthenticatedMode) {
        ILogR.D(new Object[]{logTag, "startHostDevice::", isAuthenticatedMode});
        if (deviceService != null) {
            if (isAuthenticatedMode) {
                String mac_local_dev = deviceService.getLocalDevMac();
                ILogR.D(new Object[]{logTag, "startHostDevice:with mac local dev:", mac_local_dev});
                if (mac_local_dev != null) {
                    //look up the local device by its mac
                    Device localDev = DeviceCache.getInstance().getItem(Device.class, "mac", mac_local_dev.toLowerCase());
                    if (localDev == null) {
                        ILogR.D(logTag, "not found device with mac lowercase");
                        localDev = DeviceCache.getInstance().getItem(Device.class, "mac", mac_local_dev.toUpperCase());
                    }
                    if (localDev != null) {
                        MeshKeyInfo keys = localDev.getMeshInfo().getKeyInfo();
                        deviceService.startAuthenticatedMode(localDev.getUuid(), localDev.getLocationId(), localDev.getGroupId(), localDev.getEid(), ApiConfig.baseUrl, AppPrefs.getUserId(), AppPrefs.getToken(),
                                keys.getUuid(), keys.getNetworkKeys(), keys.getAppKeys(), new SuccessStatus() {
                                    @Override
                                    public void onStatus(boolean success) {
                                        ILogR.D(new Object[]{logTag, "startHostDevice:with mac local dev:", mac_local_dev, " with success status is", success});
                                        if (success) {
                                            cloudController.start();
                                        }
                                    }
                                });
                    } else {
                        ILogR.E(logTag, "this device not found Device for start device mode");
                    }
                } else {
                    ILogR.E(logTag, "this device not found Mac for start device mode");
                }
            } else {
                deviceService.startNonAuthenticatedMode();
            }
        } else {
            ILogR.D(logTag, "moduleDevIoT: null");
            cloudController.start();
        }
    }

    @Deprecated
    protected void sendNotifyToApp(String eventName, byte[] eventValue, boolean sendCloudFirst) {
        ILogR.D(new Object[]{logTag, "sendNotifyToApp", eventName, eventValue.length, sendCloudFirst});
        if (sendCloudFirst) {
            sendToCloud(cloudController.getTopicPrefix() + "/" + getProductKey() + "/app/" + getCloudController().getAppId() + "/" + eventName + "/nfy", eventValue);
        } else {
            sendToDeviceWithStatus(eventName, eventValue, new SuccessStatus() {
                @Override
                public void onStatus(boolean success) {
                    if (!success) {
                        ILogR.D(logTag, "sendNotifyToApp::" + eventName + ":via local network not success");
                        sendToCloud(cloudController.getTopicPrefix() + "/" + getProductKey() + "/app/" + getCloudController().getAppId() + "/" + eventName + "/nfy",
                                eventValue);
                    }
                }
            });
        }

    }

    public void setRoleParams(String roleParams) {
        cloudController.setRoleParams(roleParams);
    }

    /**
     * Called from onData with the decoded header fields; dataStart is the index of the first byte
     * after the sender id in data.
     */
    public abstract void onRadioMessage(byte controlIndex, byte messageType, byte eventTarget, byte errorCode, String senderId,
                                        byte[] data, int seqId, int dataStart);

    public String getLocationServiceName() {
        return cloudController.getLocationServiceName();
    }

    protected boolean hasDeviceService() {
        return deviceService != null;
    }

    /**
     * False whenever there is no device service.
     */
    protected boolean hasEidDevice(int sharingEid) {
        if (deviceService != null) {
            return deviceService.hasEidDevice(sharingEid);
        }
        return false;
    }

    public long getStartTime() {
        return startTime;
    }



    public IoTServiceDevice getDeviceService() {
        return deviceService;
    }


    public void clearAppData() {
    }

    public void setEventListener(AppStateListener listener) {
        eventListener = listener;
    }

    public AppStateListener getEventListener() {
        return eventListener;
    }
}
