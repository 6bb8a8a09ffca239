/*
 * Holds one process-wide SdkBaseHandler in a static field and exposes it through static methods,
 * along with a few public static flags. The instance method initV2 creates the handler once
 * through the subclass's initInstance, initialises it with a platform and optional tokens, and
 * then attaches a notification handler. A handler whose initialisation throws is discarded. Most
 * static accessors forward to that handler without a null check, so a successful initV2 must come
 * first. Static synchronized members lock SdkBase.class, which is the same monitor the initV2
 * bodies take.
 */
package rogo.iot.module.rogocore.sdk;

import java.util.HashMap;

import jalvelix.LocalControlConfig;

import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkAuthenRequestListener;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.ConfigIpCameraHandler;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;
import rogo.iot.module.rogocore.sdk.handler.DeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.GroupHandler;
import rogo.iot.module.rogocore.sdk.handler.LocationHandler;
import rogo.iot.module.rogocore.sdk.handler.NotificationHandler;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;
import rogo.iot.module.rogocore.sdk.handler.StateHandler;
import rogo.iot.module.rogocore.sdk.handler.ThirdPartyHandler;

public abstract class SdkBase {
    /**
     * These are process-wide settings held as plain public statics, readable and writable without
     * going through the handler.
     */
    public static boolean isProductionVersion = false;
    public static boolean isForceStagingSvr = false;
    public static boolean isForceProduction = false;
    public static boolean isV2DeviceBleConfig = false;
    public static boolean isSupportModelDevelopment = false;
    public static boolean isSupportDescInfo = true;
    public static long timeBeforeLoadDataApp = 0;

    /**
     * This field is shared by every SdkBase subclass. In this class it is written only inside
     * initV2 under the SdkBase.class lock, and it stays null until an initV2 succeeds.
     */
    protected static SdkBaseHandler instance;

    /**
     * Returns true once an initV2 call has stored a handler whose initialisation did not throw.
     */
    public static synchronized boolean isAlreadyInit() {
        return instance != null;
    }

    /**
     * Only clears the LocalControlConfig flag and does not touch instance, so it can be called
     * before initV2.
     */
    public static synchronized void disableLocalControl() {
        LocalControlConfig.enabled = false;
    }

    /**
     * Creates and initialises the handler only when none exists. Later calls do nothing, so a
     * second platform or notification handler passed here is ignored. The whole check, create and
     * init sequence runs under the SdkBase.class lock, so two threads cannot both create a
     * handler.
     */
    public void initV2(IoTPlatform platform,
            NotificationHandler notificationHandler) throws Exception {
        synchronized (SdkBase.class) {
            if (instance == null) {
                instance = initInstance();
                if (instance != null) {
                    try {
                        instance.initV2(platform);
                    } catch (Exception e) {
                        // a handler whose init failed is not kept, so a later initV2 tries again
                        instance = null;
                        throw e;
                    }
                }
                // This runs only for a freshly created handler after its init succeeded; a null
                // notificationHandler is passed through as is.
                instance.setNotificationHandler(notificationHandler);
            }
        }
    }

    /**
     * A convenience overload with no notification handler; it locks this object first and then
     * SdkBase.class inside the delegate.
     */
    public synchronized void initV2(IoTPlatform platform) throws Exception {
        initV2(platform, null);
    }

    /**
     * A token variant without a notification handler that delegates to the four-argument form.
     */
    public synchronized void initV2(IoTPlatform platform, String accessToken, String refreshToken) throws Exception {
        initV2(platform, accessToken, refreshToken, null);
    }

    /**
     * Follows the same once-only flow as the two-argument form, but initialises the handler with
     * the access and refresh tokens.
     */
    public void initV2(IoTPlatform platform,
                                    String accessToken,
                                    String refreshToken,
                                    NotificationHandler notificationHandler) throws Exception {
        synchronized (SdkBase.class) {
            if (instance == null) {
                instance = initInstance();
                if (instance != null) {
                    try {
                        instance.initV2(platform, accessToken, refreshToken);
                    } catch (Exception e) {
                        // As in the other form, a failed handler is dropped and the exception is
                        // rethrown to the caller.
                        instance = null;
                        throw e;
                    }
                }
                instance.setNotificationHandler(notificationHandler);
            }
        }
    }

    /**
     * Replaces the notification handler after init. Before init it does nothing and keeps no copy
     * of the value. It locks this object, not SdkBase.class.
     */
    public synchronized void setNotificationHandler(NotificationHandler notificationHandler)
    {
        if (instance != null) {
            instance.setNotificationHandler(notificationHandler);
        }
    }

    /**
     * Subclasses build their concrete handler here; initV2 calls this only while instance is null
     * and while holding SdkBase.class.
     */
    protected abstract SdkBaseHandler initInstance();

    /**
     * Like the other static forwarders, this dereferences instance directly and throws
     * NullPointerException if called before a successful initV2.
     */
    public static synchronized void connectService(SmartSdkConnectCallback listener) {
        instance.connectService(listener);
    }

    public static synchronized void closeConnectionService() {
        instance.closeConnectionService();
    }

    /**
     * Not synchronized, so it reads instance without taking the SdkBase.class lock.
     */
    public static boolean isMqttAvailable() {
        return instance.isMqttAvailable();
    }

    public static boolean isControlAvailable() {
        return instance.isControlAvailable();
    }

    public static synchronized void registerEventCallback(SmartSdkEventCallback request) {
        instance.registerEventCallback(request);
    }

    public static synchronized void registerDeviceStateCallback(SmartSdkDeviceStateCallback request) {
        instance.registerDeviceStateCallback(request);
    }

    public static synchronized void registerAuthenRequestListener(SmartSdkAuthenRequestListener request) {
        instance.registerAuthenRequestListener(request);
    }

    public static synchronized void setServiceEventCallback(SmartSdkEventCallback request) {
        instance.setServiceEventCallback(request);
    }

    public static synchronized void setServiceDeviceStateCallback(SmartSdkDeviceStateCallback request) {
        instance.setServiceDeviceStateCallback(request);
    }

    public static synchronized void unregisterEventCallback(SmartSdkEventCallback request) {
        instance.unregisterEventCallback(request);
    }

    public static synchronized void unregisterDeviceStateCallback(SmartSdkDeviceStateCallback request) {
        instance.unregisterDeviceStateCallback(request);
    }

    public static synchronized void registerOTADeviceStateCallback(SmartSdkOTADeviceStateCallback request) {
        instance.registerOTADeviceStateCallback(request);
    }

    public static synchronized void unregisterOTADeviceStateCallback(SmartSdkOTADeviceStateCallback request) {
        instance.unregisterOTADeviceStateCallback(request);
    }

    /**
     * Also unsynchronized; it returns whatever map the handler's getUserInfors yields.
     */
    public static HashMap<String, String> getUserInformation() {
        return instance.getUserInfors();
    }

    public static synchronized String getAppLocation() {
        return instance.getAppLocation();
    }

    public static synchronized void setAppLocation(String locationID) {
        instance.setAppLocation(locationID);
    }

    /**
     * Each handler getter below only forwards to the method of the same name on instance, under
     * the class lock.
     */
    public static synchronized LocationHandler locationHandler() {
        return instance.locationHandler();
    }

    public static synchronized GroupHandler groupHandler() {
        return instance.groupHandler();
    }

    public static synchronized DeviceHandler deviceHandler() {
        return instance.deviceHandler();
    }

    public static synchronized ControlHandler controlHandler() {
        return instance.controlHandler();
    }

    public static synchronized StateHandler stateHandler() {
        return instance.stateHandler();
    }

    public static synchronized ConfigIpCameraHandler ipCameraHandler() {
        return instance.ipCameraHandler();
    }

    public static synchronized ThirdPartyHandler thirdPartyHandler() {
        return instance.thirdPartyHandler();
    }


    public static synchronized IoTProductModel getProductModel(String productId) {
        return instance.getProductModel(productId);
    }

    /**
     * Looks up one attribute description through the handler by the given integer id.
     */
    public static synchronized IoTDescAttribute getAttributeDesc(int attributeIds) {
        return instance.getAttributeDesc(attributeIds);
    }

}
