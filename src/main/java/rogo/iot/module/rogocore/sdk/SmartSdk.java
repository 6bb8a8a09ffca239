/*
 * Supplies the concrete handler for SdkBase and adds static entry points for sign-in, sign-up,
 * partner OTP, sharing codes, device configuration handlers and app preferences. initInstance
 * builds a DefaultSdkHandler, and most other methods forward to the shared instance field, many
 * after casting it to SmartSdkInterface. The casting methods need the stored handler to implement
 * that interface or they throw ClassCastException, and every forwarder needs a successful initV2
 * first or it throws NullPointerException. Its static synchronized methods lock SmartSdk.class, a
 * monitor separate from the SdkBase.class lock that initV2 takes.
 */
package rogo.iot.module.rogocore.sdk;

import jalvelix.DefaultSdkHandler;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.basesdk.utils.IJSONUtil;
import rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.handler.Config3rdCameraDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigGatewayDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigIrRemoteDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigMeshDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigRfDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigWileDirectDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.ConfigZigbeeDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.DiscoverySmartDeviceHandler;
import rogo.iot.module.rogocore.sdk.handler.LocalDevHandler;
import rogo.iot.module.rogocore.sdk.handler.NotificationHandler;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;
import rogo.iot.module.rogocore.sdk.handler.SmartSdkInterface;

public class SmartSdk extends SdkBase {
	private final String TAG = "SmartSdk";

	/**
	 * Has no state of its own; construct one to call initV2, after which the static methods can be
	 * used.
	 */
	public SmartSdk() {
	}

	@Override
	protected SdkBaseHandler initInstance() {
		// initV2 already checks instance under the lock, so this check repeats that guard. An
		// exception from the constructor is printed to standard output and turned into a null
		// return.
		if (instance == null) {
			try {
				return new DefaultSdkHandler();
			} catch (Exception ex) {
				System.out.println("initInstance: error = " + ex);
			}
		}
		// Also reached when instance is already set, so the caller gets null instead of a second
		// handler.
		return null;
	}
	/**
	 * Forwards to the handler's requestOtpPartner with the same arguments, passing callback on
	 * unchanged.
	 */
	public static synchronized void requestOtpPartner(String backendApiDomain,
															String partnerId,
															SuccessStatusCallback callback){
		((SmartSdkInterface) instance).requestOtpPartner(backendApiDomain, partnerId, callback);
	}

	public  static synchronized void getLoginTokenForPartner(String backendApiDomain,
															 String partnerId,
															 String otpCode,
															 RequestCallback<String> callback){
				((SmartSdkInterface) instance).getLoginTokenForPartner(backendApiDomain, partnerId, otpCode, callback);
	}

	/**
	 * Forwards to the handler's getAccessTokenByLoginToken; the public name differs from the
	 * handler method it calls.
	 */
	public static synchronized void getAccessTokenByCustomToken(String loginToken,
																GetTokenFromLoginTokenCallback getTokenFromLoginTokenCallback) {
		((SmartSdkInterface) instance).getAccessTokenByLoginToken(loginToken, getTokenFromLoginTokenCallback);
	}

	/**
	 * Maps to the handler's createSharingUserCode.
	 */
	public static synchronized void requestSharingCode(RequestCallback<String> callback) {
		((SmartSdkInterface) instance).createSharingUserCode(callback);
	}

	/**
	 * The two overloads map to signInWithSharingUserCode, one without a phone number and one with
	 * it.
	 */
	public static synchronized void signInWithSharingCodeUser(String otpCode, AuthRequestCallback request) {
		((SmartSdkInterface) instance).signInWithSharingUserCode(otpCode, request);
	}

	public static synchronized void signInWithSharingCodeUser(String phone, String otpCode, AuthRequestCallback request) {
		((SmartSdkInterface) instance).signInWithSharingUserCode(phone, otpCode, request);
	}

	/**
	 * There are two sign-in overloads: one takes only an email, and the other adds password,
	 * metadata type and version strings, all forwarded unchanged.
	 */
	public static synchronized void signIn(String email, AuthRequestCallback request) {
		((SmartSdkInterface) instance).signIn(email, request);
	}

	public static synchronized void signIn(String email, String password, String metadataType, String version, AuthRequestCallback request) {
		((SmartSdkInterface) instance).signIn(email, password, metadataType, version, request);
	}

	public static synchronized void signUp(String email, String password, String name, String userType, AuthRequestCallback request) {
		((SmartSdkInterface) instance).signUp(email, password, name, userType, request);
	}

	public static synchronized void forgot(String email, AuthRequestCallback request) {
		((SmartSdkInterface) instance).forgot(email, request);
	}

	public static synchronized void updatePasswordOrVerifyAccount(String password, String token, AuthRequestCallback request) {
		((SmartSdkInterface) instance).updatePasswordOrVerifyAccount(password, token, request);
	}

	public static synchronized void signOut(AuthRequestCallback request) {
		((SmartSdkInterface) instance).signOut(request);
	}

	/**
	 * Host-device callbacks are registered on the handler as local device event callbacks.
	 */
	public static synchronized void registerHostDeviceEventCallback(LocalDeviceEventCallback callback) {
		((SmartSdkInterface) instance).registerLocalDeviceEventCallback(callback);
	}

	public static synchronized void unregisterHostDeviceEventCallback(LocalDeviceEventCallback callback) {
		((SmartSdkInterface) instance).unregisterLocalDeviceEventCallback(callback);
	}

	/**
	 * Each config-handler getter casts instance and returns the handler's object of that kind;
	 * nothing is created in this class.
	 */
	public static synchronized ConfigGatewayDeviceHandler configGatewayDeviceHandler() {
		return ((SmartSdkInterface) instance).configGatewayDeviceHandler();
	}

	public static synchronized ConfigMeshDeviceHandler configMeshDeviceHandler() {
		return ((SmartSdkInterface) instance).configMeshDeviceHandler();
	}

	public static synchronized ConfigWileDeviceHandler configWileDeviceHandler() {
		return ((SmartSdkInterface) instance).configWileDeviceHandler();
	}

	public static synchronized ConfigWileDirectDeviceHandler configWileDirectDeviceHandler() {
		return ((SmartSdkInterface) instance).configWileDirectDeviceHandler();
	}

	public static synchronized DiscoverySmartDeviceHandler discoverySmartDeviceHandler() {
		return ((SmartSdkInterface) instance).discoverySmartDeviceHandler();
	}

	public static synchronized Config3rdCameraDeviceHandler config3rdCameraDeviceHandler() {
		return ((SmartSdkInterface) instance).config3rdCameraDeviceHandler();
	}

	public static synchronized NotificationHandler notificationHandler() {
		return ((SmartSdkInterface) instance).notificationHandler();
	}

	public static synchronized ConfigZigbeeDeviceHandler configZigbeeDeviceHandler() {
		return ((SmartSdkInterface) instance).configZigbeeDeviceHandler();
	}
	
	public static synchronized ConfigRfDeviceHandler configRfDeviceHandler() {
		return ((SmartSdkInterface) instance).configRfDeviceHandler();
	}

	public static synchronized ConfigIrRemoteDeviceHandler configIrRemoteDeviceHandler() {
		return ((SmartSdkInterface) instance).configIrRemoteDeviceHandler();
	}

	/**
	 * Unlike the cast-based calls, this method and the JSON util, preference, label and resync
	 * methods call SdkBaseHandler members directly, so they only need instance to be set.
	 */
	public static synchronized SmartFeatureHandler smartFeatureHandler() {
		return instance.smartFeatureHandler();
	}

	public static synchronized LocalDevHandler hostDeviceHandler() {
		return instance.hostDeviceHandler();
	}

	public static synchronized IJSONUtil getJsonUtil() {
		return instance.getJsonUtil();
	}

	/**
	 * Reads and writes app preference strings by key through the handler.
	 */
	public static synchronized String getAppPrefData(String key) {
		return instance.getAppPrefData(key);
	}

	public static synchronized void setAppPrefData(String key, String data) {
		instance.setAppPrefData(key, data);
	}

	/**
	 * Needs the SmartSdkInterface cast, unlike the methods around it.
	 */
	public static synchronized boolean isAuthenticated() {
        return ((SmartSdkInterface)instance).isAuthenticated();
    }

	public static synchronized String getLabel(String key) {
		return instance.getLabel(key);
	}

	/**
	 * Forwards the model resync request to the handler, passing callback on unchanged.
	 */
	public static synchronized void resyncListModel(SuccessStatusCallback callback){
		instance.resyncListModel(callback);
	}

	/**
	 * Returns a fixed string literal. It touches no shared state, so it is not synchronized and
	 * works before initV2.
	 */
	public static String version() {
		return "1.1.0-alpha";
	}
}
