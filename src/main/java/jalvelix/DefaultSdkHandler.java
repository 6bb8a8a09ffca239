/*
 * Exposes one SmartService to the app as the SDK interface and relays the service's events back to
 * the app's callbacks. initV2 builds the service, attaches this object as its event listener and
 * serviceListener as its start listener, runs it, and wraps the same service in each
 * service-backed sub-handler. connectService stores the connect callback and starts the service;
 * onStarted then loads the cloud catalog (products, attributes, labels) into DeviceCache before
 * reporting. Sign-in calls are wrapped by synced, which reloads the catalog and reports success
 * only if the account is still signed in. initV2 must run first: until then service and the
 * service-backed sub-handlers are null.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;
import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;
import rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkAuthenRequestListener;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.Config3rdCameraDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigGatewayDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigIpCameraHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigIrRemoteDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigMeshDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigRfDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDirectDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.GroupHandler;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;
import rogo.iot.module.rogocore.sdk.handler.LocationHandler;
import rogo.iot.module.rogocore.sdk.handler.NotificationHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartSdkInterface;
import rogo.iot.module.rogocore.sdk.handler.StateHandler;
import rogo.iot.module.rogocore.sdk.handler.ThirdPartyHandler;

/**
 * The handler SmartSdk creates: owns the one SmartService, hands out the sub-handlers, and is the
 * service's AppStateListener, relaying its events to the callbacks the app registers.
 */
public class DefaultSdkHandler implements SmartSdkInterface, AppStateListener {
    private static final String TAG = "DefaultSdkHandler";

    private IoTPlatform platform;
    /**
     * Null until initV2, and nearly every method here dereferences it, so calling them before
     * initV2 throws NullPointerException.
     */
    private SmartService service;
    /**
     * Only stored and returned here; stays null until the app calls setNotificationHandler.
     */
    private NotificationHandler notificationHandler;
    /**
     * Written by connectService and read by reportConnected from the start listener; volatile
     * makes the latest write visible to the reading thread.
     */
    private volatile SmartSdkConnectCallback connectCallback;

    /**
     * Copy-on-write lists: relay iterates a snapshot, so a callback may register or unregister
     * others during a relay without a ConcurrentModificationException, and addIfAbsent keeps a
     * callback registered twice from being called twice per event.
     */
    private final CopyOnWriteArrayList<SmartSdkEventCallback> eventCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SmartSdkDeviceStateCallback> deviceStateCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SmartSdkOTADeviceStateCallback> otaCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SmartSdkAuthenRequestListener> authenListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<LocalDeviceEventCallback> localDeviceCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Single slots for the service's own callbacks: each setter replaces the previous one, null
     * means none, and relay calls the slot after every listed callback.
     */
    private volatile SmartSdkEventCallback serviceEventCallback;
    private volatile SmartSdkDeviceStateCallback serviceDeviceStateCallback;
    private volatile SmartSdkOTADeviceStateCallback serviceOtaCallback;

    /**
     * These service-backed handlers are created in initV2; their accessors return null before
     * that.
     */
    private DeviceHandlerImpl deviceHandler;
    private SmartDeviceDiscoveryImpl discoveryHandler;
    private WileDirectDeviceConfigurator wileDirectConfigurator;
    private ZigbeeDeviceConfigurator zigbeeConfigurator;
    private ControlHandlerImpl controlHandler;
    private StateHandlerImpl stateHandler;
    private SmartFeatureHandlerImpl smartFeatureHandler;
    private RfDeviceConfigurator rfConfigurator;
    private WileDeviceConfigurator wileConfigurator;
    // handlers no code calls a member of: one plain instance each
    private final LocationHandler locationHandler = new LocationHandler() {};
    private final GroupHandler groupHandler = new GroupHandler() {};
    private final ConfigIpCameraHandler ipCameraHandler = new ConfigIpCameraHandler() {};
    private final ThirdPartyHandler thirdPartyHandler = new ThirdPartyHandler() {};
    private final LocalDevHandler hostDeviceHandler = new LocalDevHandler() {};
    private final ConfigGatewayDeviceHandler gatewayHandler = new ConfigGatewayDeviceHandler() {};
    private final ConfigMeshDeviceHandler meshHandler = new ConfigMeshDeviceHandler() {};
    private final ConfigIrRemoteDeviceHandler irRemoteHandler = new ConfigIrRemoteDeviceHandler() {};
    private final Config3rdCameraDeviceHandler cameraHandler = new Config3rdCameraDeviceHandler() {};

    /** Carries the service's start result to the callback given to connectService. */
    private final ServiceListener serviceListener = new ServiceListener() {
        /** Signed in: the catalog is loaded first, so the app finds the product models when told. */
        @Override
        public void onStarted() {
            ILogR.D(TAG, "onStarted");
            // Any state other than 1 reports the connection as not authenticated at once, without
            // loading the catalog.
            if (service.getServiceState() != 1) {
                reportConnected(false);
                return;
            }
            // The catalog is loaded before the app is told, so getProductModel and getAllProduct
            // can answer from the connect callback.
            syncCatalog(new SuccessStatusCallback() {
                @Override
                public void onSuccess() {
                    reportConnected(true);
                }

                @Override
                public void onFailure(int code, String message) {
                    // A failed catalog load is only logged; the connection is still reported as
                    // authenticated, with whatever the cache already held.
                    ILogR.D(TAG, "catalog sync failure", code, message);
                    reportConnected(true);
                }
            });
        }

        @Override
        public void onDataLoaded() {
            ILogR.D(TAG, "onDataLoaded");
        }

        @Override
        public void onStartedAsDevice(String uuid) {
            ILogR.D(TAG, "onStartedAsDevice", uuid);
        }
    };

    @Override
    public void initV2(IoTPlatform iotBuilder) throws Exception {
        // Both listeners are attached before run(), so the service holds them from its first step;
        // the sub-handlers are built afterwards, all sharing this one service.
        platform = iotBuilder;
        service = new SmartService();
        service.setEventListener(this);
        service.setServiceListener(serviceListener);
        service.run();
        deviceHandler = new DeviceHandlerImpl(service);
        discoveryHandler = new SmartDeviceDiscoveryImpl(service);
        wileDirectConfigurator = new WileDirectDeviceConfigurator(service);
        zigbeeConfigurator = new ZigbeeDeviceConfigurator(service);
        controlHandler = new ControlHandlerImpl(service);
        stateHandler = new StateHandlerImpl(service);
        smartFeatureHandler = new SmartFeatureHandlerImpl(service);
        rfConfigurator = new RfDeviceConfigurator(service);
        wileConfigurator = new WileDeviceConfigurator(service);
    }

    /** The token form (SdkBase passes accessToken, refreshToken): resumes that session at the sign-in service. */
    @Override
    public void initV2(IoTPlatform iotBuilder, String accessToken, String refreshToken) throws Exception {
        // The session is resumed through IoTAuthHandler, which does not need the service, so it
        // can start before initV2 builds it.
        resumeSession(accessToken, refreshToken);
        initV2(iotBuilder);
    }

    /**
     * Tries token first; on refusal it tries fallback once, passing null as the next fallback so
     * the retry chain ends. Example: access token refused, refresh token tried; refresh refused,
     * fallback is null and nothing more happens. A null refreshToken gives a single attempt.
     */
    private void resumeSession(String token, String fallback) {
        IoTAuthHandler.instance().signIn(token, new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                ILogR.D(TAG, "session resumed");
            }

            @Override
            public void onFailure(int code, String message) {
                ILogR.D(TAG, "token refused", code, message);
                if (fallback != null) resumeSession(fallback, null);
            }
        });
    }

    private void reportConnected(boolean isAuthenticated) {
        // Copied to a local so the null check and the call use the same callback even if
        // connectService replaces it meanwhile.
        SmartSdkConnectCallback cb = connectCallback;
        if (cb != null) cb.onConnected(isAuthenticated);
    }

    @Override
    public void setNotificationHandler(NotificationHandler handler) {
        notificationHandler = handler;
    }

    @Override
    public NotificationHandler notificationHandler() {
        return notificationHandler;
    }

    /** The signed-in user's record as the cloud gave it at sign-in (uuid, userKey, name, email, ...); empty when signed out. */
    @Override
    public HashMap<String, String> getUserInfors() {
        // USER_INFO holds the record as JSON; when it is absent a new empty map is returned,
        // otherwise it is parsed with the service's JSON helper into a String-to-String map.
        String user = AppPrefs.getInstance().getString(AppPrefs.USER_INFO, null);
        return user == null ? new HashMap<>() : service.getJsonHelper().fromJson(user, new TypeToken<HashMap<String, String>>() {}.getType());
    }

    @Override
    public void connectService(SmartSdkConnectCallback smartSdkConnectCallback) {
        // Stored before start() so the result that onStarted reports finds it; each call replaces
        // the previous callback, so only the latest caller hears.
        connectCallback = smartSdkConnectCallback;
        service.start();
    }

    @Override
    public void closeConnectionService() {
        service.stop();
    }

    @Override
    public void registerEventCallback(SmartSdkEventCallback eventCallback) {
        // A callback already in the list is ignored; unregistering one that is not listed does
        // nothing.
        eventCallbacks.addIfAbsent(eventCallback);
    }

    @Override
    public void registerDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback) {
        deviceStateCallbacks.addIfAbsent(deviceStateCallback);
    }

    @Override
    public void registerAuthenRequestListener(SmartSdkAuthenRequestListener authenListener) {
        authenListeners.addIfAbsent(authenListener);
    }

    @Override
    public void registerOTADeviceStateCallback(SmartSdkOTADeviceStateCallback otaDeviceStateCallback) {
        otaCallbacks.addIfAbsent(otaDeviceStateCallback);
    }

    @Override
    public void setServiceEventCallback(SmartSdkEventCallback eventCallback) {
        serviceEventCallback = eventCallback;
    }

    @Override
    public void setServiceDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback) {
        serviceDeviceStateCallback = deviceStateCallback;
    }

    @Override
    public void setServiceOTADeviceStateCallback(SmartSdkOTADeviceStateCallback deviceStateCallback) {
        serviceOtaCallback = deviceStateCallback;
    }

    @Override
    public void unregisterEventCallback(SmartSdkEventCallback eventCallback) {
        eventCallbacks.remove(eventCallback);
    }

    @Override
    public void unregisterDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback) {
        deviceStateCallbacks.remove(deviceStateCallback);
    }

    @Override
    public void unregisterOTADeviceStateCallback(SmartSdkOTADeviceStateCallback deviceStateCallback) {
        otaCallbacks.remove(deviceStateCallback);
    }

    @Override
    public void registerLocalDeviceEventCallback(LocalDeviceEventCallback callback) {
        localDeviceCallbacks.addIfAbsent(callback);
    }

    @Override
    public void unregisterLocalDeviceEventCallback(LocalDeviceEventCallback callback) {
        localDeviceCallbacks.remove(callback);
    }

    @Override
    public boolean isMqttAvailable() {
        // The handler can be null, for instance before the broker connection exists, and that
        // counts as unavailable.
        IoTMqttHandler mqtt = service.getMqttHandler();
        return mqtt != null && mqtt.isConnected();
    }

    /** A way to control devices now: the broker, or the local network while it runs and local control is enabled. */
    @Override
    public boolean isControlAvailable() {
        return isMqttAvailable() || (LocalControlConfig.enabled && service.isLocalNwkOn());
    }

    @Override
    public IoTProductModel getProductModel(String productId) {
        // Reads only the cache that syncCatalog fills; nothing here fetches from the cloud on a
        // miss.
        return DeviceCache.getProductModel(productId);
    }

    @Override
    public Collection<IoTProductModel> getAllProduct() {
        return DeviceCache.getInstance().getAll(IoTProductModel.class, IoTProductModel.class);
    }

    @Override
    public void setAppLocation(String location) {
        // Written through the cloud controller but read back from service.getLocationId(), so the
        // two agree only as far as the service keeps them in step.
        service.getCloudController().setLocationId(location);
    }

    @Override
    public String getAppLocation() {
        return service.getLocationId();
    }

    @Override
    public IoTDescAttribute getAttributeDesc(int type) {
        return DeviceCache.getInstance().getItem(IoTDescAttribute.class, "type", type);
    }

    @Override
    public String getLabel(String id) {
        // Null when no label with that id has been cached by syncCatalog.
        Label label = DeviceCache.getInstance().getItem(Label.class, "id", id);
        return label != null ? label.getText() : null;
    }

    @Override
    public IJSONUtil getJsonUtil() {
        return service.getJsonHelper();
    }

    @Override
    public String getAppPrefData(String valueKey) {
        return AppPrefs.getInstance().getString(valueKey, null);
    }

    @Override
    public void setAppPrefData(String valueKey, String value) {
        AppPrefs.getInstance().setString(valueKey, value);
    }

    @Override
    public void resyncListModel(SuccessStatusCallback callback) {
        // Reruns the same three-step load used on connection and after sign-in.
        syncCatalog(callback);
    }

    /** Loads the cloud catalog into DeviceCache: product models, then attribute descriptions, then labels. */
    private void syncCatalog(SuccessStatusCallback cb) {
        // Each fetch runs the next only on success; the first failure calls cb.onFailure and ends
        // the chain, and cb.onSuccess runs only after labels. Example: if the attribute fetch
        // fails, labels are never requested, and the products already saved stay in the cache.
        fetchAll("product", new TypeToken<ArrayList<IoTProductModel>>() {}.getType(), () ->
                fetchAll("attribute", new TypeToken<ArrayList<IoTDescAttribute>>() {}.getType(), () ->
                        fetchAll("label", new TypeToken<ArrayList<Label>>() {}.getType(), cb::onSuccess, cb), cb), cb);
    }

    /**
     * Fetches one catalog list from the cloud and saves every item into DeviceCache, then runs
     * next; the list is typed by listType though declared as ArrayList of Object.
     */
    private void fetchAll(String resource, Type listType, Runnable next, SuccessStatusCallback cb) {
        service.getCloudController().send(new GetApiRequest<ArrayList<Object>>() {
            @Override
            protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
                // Example: resource "label" with key k gives ApiConfig.baseUrl +
                // "label/get?key=k".
                return String.format(ApiConfig.baseUrl + resource + "/get?key=%s", key);
            }

            @Override
            protected void onResult(String result) {
                setResult(service.getJsonHelper().fromJson(result, listType));
            }
        }, new RequestCallback<ArrayList<Object>>() {
            @Override
            public void onSuccess(ArrayList<Object> items) {
                // A null list saves nothing but still continues the chain, so an empty answer is
                // not a failure.
                if (items != null) items.forEach(DeviceCache.getInstance()::save);
                next.run();
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        });
    }

    // accounts: SmartService signs in (IoTAuthHandler, then initAfterSignIn), the account's data is synced, then the app hears.
    // The parameters are named as SmartSdk passes them.

    /** Signs in with a login token (getLoginTokenForPartner's), then hands over the tokens of the new session. */
    @Override
    public void getAccessTokenByLoginToken(String loginToken, GetTokenFromLoginTokenCallback callback) {
        // Runs only after synced has loaded the catalog and confirmed the account is still signed
        // in; then the new session's tokens are fetched. A sign-in failure, or a lost sign-in
        // after sync, goes to onGetTokenFailure.
        service.signIn(loginToken, synced(new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                IoTAuthHandler.instance().getAccessToken(null, callback);
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onGetTokenFailure(code, message);
            }
        }));
    }

    @Override
    public void requestOtpPartner(String backendApiDomain, String partnerId, SuccessStatusCallback callback) {
        // Adapts the auth callback to the app's success callback; no sign-in takes place, so
        // nothing is synced.
        IoTAuthHandler.instance().requestOtpPartner(backendApiDomain, partnerId, new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    @Override
    public void getLoginTokenForPartner(String backendApiDomain, String partnerId, String otpCode, RequestCallback<String> callback) {
        IoTAuthHandler.instance().getLoginTokenForPartner(backendApiDomain, partnerId, otpCode, callback);
    }

    /** Shares the session: a new code under which the cloud keeps the token, location and app keys (requestVerifiedConfig). */
    @Override
    public void createSharingUserCode(RequestCallback<String> callback) {
        // The code is the first six characters of a random UUID string, which are hex digits (for
        // example "3f2a9c"), so there are 16^6 = 16,777,216 possible codes.
        service.requestVerifiedConfig(UUID.randomUUID().toString().substring(0, 6), callback);
    }

    @Override
    public void signInWithSharingUserCode(String code, AuthRequestCallback callback) {
        // The one-argument form passes no phone; both forms sync the account before reporting.
        service.signInWithSharingCode(code, null, synced(callback));
    }

    @Override
    public void signInWithSharingUserCode(String phone, String code, AuthRequestCallback callback) {
        service.signInWithSharingCode(code, phone, synced(callback));
    }

    @Override
    public void signIn(String userToken, AuthRequestCallback callback) {
        service.signIn(userToken, synced(callback));
    }

    @Override
    public void signIn(String email, String password, String metadataType, String version, AuthRequestCallback callback) {
        service.signInWithAppKeys(email, password, metadataType, version, synced(callback));
    }

    @Override
    public void signUp(String email, String password, String name, String userType, AuthRequestCallback callback) {
        // Sign-up does not sign in, so the callback is passed straight through without a catalog
        // sync.
        IoTAuthHandler.instance().signUp(email, password, name, userType, callback);
    }

    /** The token is the code forgot mailed: it names the account at the sign-in service. */
    @Override
    public void updatePasswordOrVerifyAccount(String password, String token, AuthRequestCallback callback) {
        service.updatePassword(token, password, synced(callback));
    }

    @Override
    public void forgot(String email, AuthRequestCallback callback) {
        // Only asks for the mailed code; the account changes later through
        // updatePasswordOrVerifyAccount.
        IoTAuthHandler.instance().forgot(email, callback);
    }

    @Override
    public boolean isAuthenticated() {
        return service.isSignedIn();
    }

    @Override
    public void signOut(AuthRequestCallback callback) {
        // The callback's success runs as soon as signOutInternal returns; this path has no failure
        // report.
        service.signOutInternal();
        callback.onSuccess();
    }

    /** The app's callback, called once the signed-in account's devices, groups and catalog are in DeviceCache. */
    private AuthRequestCallback synced(AuthRequestCallback cb) {
        // The service's own sign-in failure is forwarded as is, without a catalog load; on success
        // the catalog is reloaded and the final answer depends only on whether the service still
        // reports a signed-in user.
        return new AuthRequestCallback() {
            @Override
            public void onSuccess() {
                SuccessStatusCallback report = new SuccessStatusCallback() {
                    @Override
                    public void onSuccess() {
                        // initAfterSignIn answers a user-info failure with a success, and signs out
                        if (service.isSignedIn()) cb.onSuccess();
                        else cb.onFailure(-1, "init after sign in failed");
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        ILogR.D(TAG, "sync after sign-in failure", code, message);
                        // Treating a catalog failure as success makes it non-fatal: only a lost
                        // sign-in turns into a failure, reported as code -1.
                        onSuccess();
                    }
                };
                // the service has synced devices, groups and smarts by now
                syncCatalog(report);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onFailure(code, message);
            }
        };
    }

    // sub-handlers

    @Override
    public LocationHandler locationHandler() {
        return locationHandler;
    }

    @Override
    public GroupHandler groupHandler() {
        return groupHandler;
    }

    @Override
    public DeviceHandler deviceHandler() {
        // Null before initV2, like the other service-backed accessors; the plain handlers above
        // are non-null from construction.
        return deviceHandler;
    }

    @Override
    public SmartFeatureHandler smartFeatureHandler() {
        return smartFeatureHandler;
    }

    @Override
    public ControlHandler controlHandler() {
        return controlHandler;
    }

    @Override
    public StateHandler stateHandler() {
        return stateHandler;
    }

    @Override
    public ConfigIpCameraHandler ipCameraHandler() {
        return ipCameraHandler;
    }

    @Override
    public ThirdPartyHandler thirdPartyHandler() {
        return thirdPartyHandler;
    }

    @Override
    public LocalDevHandler hostDeviceHandler() {
        return hostDeviceHandler;
    }

    @Override
    public ConfigGatewayDeviceHandler configGatewayDeviceHandler() {
        return gatewayHandler;
    }

    @Override
    public ConfigMeshDeviceHandler configMeshDeviceHandler() {
        return meshHandler;
    }

    @Override
    public ConfigWileDeviceHandler configWileDeviceHandler() {
        return wileConfigurator;
    }

    @Override
    public ConfigWileDirectDeviceHandler configWileDirectDeviceHandler() {
        return wileDirectConfigurator;
    }

    @Override
    public DiscoverySmartDeviceHandler discoverySmartDeviceHandler() {
        return discoveryHandler;
    }

    @Override
    public ConfigZigbeeDeviceHandler configZigbeeDeviceHandler() {
        return zigbeeConfigurator;
    }

    @Override
    public ConfigRfDeviceHandler configRfDeviceHandler() {
        return rfConfigurator;
    }

    @Override
    public ConfigIrRemoteDeviceHandler configIrRemoteDeviceHandler() {
        return irRemoteHandler;
    }

    @Override
    public Config3rdCameraDeviceHandler config3rdCameraDeviceHandler() {
        return cameraHandler;
    }

    // AppStateListener: the service's events, relayed to the registered callbacks

    @Override
    public void onReady(boolean success) {
        // Lifecycle notices are only logged; no app callback hears them.
        ILogR.D(TAG, "onReady", success);
    }

    @Override
    public void onStart() {
        ILogR.D(TAG, "onStart");
    }

    @Override
    public void onStop() {
        ILogR.D(TAG, "onStop");
    }

    @Override
    public void onEventNotify(String eventName, IoTEventNotify eventType, boolean result) {
        // Registered callbacks hear the event first, then the service's event callback if one is
        // set.
        relay(eventCallbacks, serviceEventCallback, cb -> cb.onEventNotify(eventName, eventType, result));
    }

    /**
     * Element acks and changes are not relayed to any callback.
     */
    @Override
    public void onElementAck(String devId, int eid, int value) {
    }

    @Override
    public void onElementChanged(String devId, int eid, int value) {
    }

    @Override
    public void onNwkStatus(int cluster, boolean isOk) {
        // Network status goes only to local-device callbacks; there is no service slot for them,
        // hence null.
        relay(localDeviceCallbacks, null, cb -> cb.onNwkStatus(cluster, isOk));
    }

    @Override
    public void onSharingCode(String deviceId, String sk) {
        // A sharing code from a device is reported to the authentication listeners as an
        // authentication request carrying the device id and sk.
        relay(authenListeners, null, cb -> cb.onAuthenRequest(deviceId, sk));
    }

    @Override
    public void onDeviceMacFound(int radioType, String mac) {
        relay(localDeviceCallbacks, null, cb -> cb.onDeviceMacFound(radioType, mac));
    }

    @Override
    public void onDeviceRemoved(int usbEid) {
    }

    @Override
    public void onDeviceLost(String controlIndex) {
    }

    @Override
    public void onStateUpdated(String devId, int eid, int[] value) {
        // Both updates and notifications reach callbacks as onDeviceStateUpdated, so a callback
        // cannot tell which kind it received.
        relay(deviceStateCallbacks, serviceDeviceStateCallback, cb -> cb.onDeviceStateUpdated(devId, eid, value));
    }

    @Override
    public void onStateNotify(String devId, int eid, int[] value) {
        relay(deviceStateCallbacks, serviceDeviceStateCallback, cb -> cb.onDeviceStateUpdated(devId, eid, value));
    }

    @Override
    public void onDeviceOffline(String devId) {
    }

    /** Every registered callback, then the service's one. */
    private static <T> void relay(List<T> callbacks, T serviceCallback, Consumer<T> call) {
        // Callbacks run in registration order on the caller's thread; an exception from one
        // propagates and stops the remaining callbacks and the service callback.
        callbacks.forEach(call);
        if (serviceCallback != null) call.accept(serviceCallback);
    }
}
