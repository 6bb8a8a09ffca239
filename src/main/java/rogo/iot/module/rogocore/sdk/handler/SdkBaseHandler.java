package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkAuthenRequestListener;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkConnectCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkDeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkOTADeviceStateCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.descibe.IoTDescAttribute;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

/**
 * Base SDK entry point: initialisation, connection, callback registration and access to the
 * sub-handlers.
 */
public interface SdkBaseHandler {

    /**
     * IoT manager object
     *
     * @param iotBuilder
     * @throws Exception
     */
    void initV2(IoTPlatform iotBuilder) throws Exception;

    /**
     * Overload of initV2 that also passes an app id and key; like the other form it may throw on
     * failure.
     */
    void initV2(IoTPlatform iotBuilder, String accessToken, String refreshToken) throws Exception;

    /**
     * set custom handle notification menifest
     *
     * @param handler
     */
    void setNotificationHandler(NotificationHandler handler);

    /**
     * @return The user information when login to cloud
     */
    HashMap<String, String> getUserInfors();

    /**
     * call this after init instance IoTManager
     * The status of connected result will be backed inside SmartSdkConnectCallback
     *
     * @param smartSdkConnectCallback
     */
    void connectService(SmartSdkConnectCallback smartSdkConnectCallback);

    /**
     * Closes the service connection opened by connectService.
     */
    void closeConnectionService();

    /**
     * Register event response when the status of light change
     *
     * @param eventCallback All call back event will by backed here
     */
    void registerEventCallback(SmartSdkEventCallback eventCallback);

    /**
     * Register event response when the status of light change
     *
     * @param deviceStateCallback All call back event will by backed here
     */
    void registerDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback);

    /**
     * Registers a listener for authentication requests from the SDK.
     */
    void registerAuthenRequestListener(SmartSdkAuthenRequestListener authenListener);

    /**
     * Registers a callback for OTA state changes of devices; remove it with
     * unregisterOTADeviceStateCallback.
     */
    void registerOTADeviceStateCallback(SmartSdkOTADeviceStateCallback otaDeviceStateCallback);

    /**
     * Set event call back from service
     *
     * @param eventCallback
     */
    void setServiceEventCallback(SmartSdkEventCallback eventCallback);

    /**
     * Set device state call back from service
     *
     * @param deviceStateCallback
     */
    void setServiceDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback);

    /**
     * Sets the OTA device state callback used by the service, alongside the event and device state
     * setters above.
     */
    void setServiceOTADeviceStateCallback(SmartSdkOTADeviceStateCallback deviceStateCallback);

    /**
     * @return true if MQTT service is available
     */
    boolean isMqttAvailable();

    /**
     * Reports whether device control is currently possible, separate from isMqttAvailable.
     */
    boolean isControlAvailable();

    /**
     * remove event callback
     *
     * @param eventCallback
     */
    void unregisterEventCallback(SmartSdkEventCallback eventCallback);

    /**
     * remove device state callback
     *
     * @param deviceStateCallback
     */
    void unregisterDeviceStateCallback(SmartSdkDeviceStateCallback deviceStateCallback);

    /**
     * remove ota device state callback
     *
     * @param deviceStateCallback
     */
    void unregisterOTADeviceStateCallback(SmartSdkOTADeviceStateCallback deviceStateCallback);

    /**
     * @param productId View and work product information base on productId
     * @return Product information
     */
    IoTProductModel getProductModel(String productId);

    /**
     * @return List product in cloud
     */
    Collection<IoTProductModel> getAllProduct();

    /**
     * Sets the location the app works in; getAppLocation returns it.
     */
    void setAppLocation(String location);

    /**
     * Returns the location last set with setAppLocation.
     */
    String getAppLocation();

    /**
     * The accessors below return the sub-handlers for each area of the SDK.
     */
    LocationHandler locationHandler();

    GroupHandler groupHandler();

    DeviceHandler deviceHandler();

    SmartFeatureHandler smartFeatureHandler();

    ControlHandler controlHandler();

    StateHandler stateHandler();

    ConfigIpCameraHandler ipCameraHandler();

    /**
     * use for common cloud cmd
     *
     * @return {@link ThirdPartyHandler}
     */
    ThirdPartyHandler thirdPartyHandler();

    /**
     * use for host device (wall panel, android tv) cloud cmd
     *
     * @return {@link LocalDevHandler}
     */
    LocalDevHandler hostDeviceHandler();

    /**
     * Returns the attribute description for the given attribute type.
     */
    IoTDescAttribute getAttributeDesc(int type);

    /**
     * Returns the display label for an id.
     */
    String getLabel(String id);

    /**
     * Returns the JSON helper used by the SDK.
     */
    IJSONUtil getJsonUtil();

    /**
     * Reads a stored app preference by key.
     */
    String getAppPrefData(String valueKey);

    /**
     * Stores an app preference value under the key; read it back with getAppPrefData.
     */
    void setAppPrefData(String valueKey, String value);

    /**
     * get Latest Modified List
     *
     * @param callback
     */
    void resyncListModel(SuccessStatusCallback callback);
}
