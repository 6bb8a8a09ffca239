package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;

/**
 * interface sdk smart
 */
public interface SmartSdkInterface extends SdkBaseHandler {

    /**
     * Get access token from loginToken bridge account
     *
     * @param loginToken
     * @param callback
     */
    void getAccessTokenByLoginToken(String loginToken, GetTokenFromLoginTokenCallback callback);

    /**
     * login with otpCode third party code
     *
     * @param backendApiDomain
     * @param partnerId
     * @param callback
     */
    void requestOtpPartner(String backendApiDomain, String partnerId, SuccessStatusCallback callback);

    /**
     * login with otpCode third party code
     *
     * @param backendApiDomain
     * @param partnerId
     * @param otpCode
     * @param callback
     */
    void getLoginTokenForPartner(String backendApiDomain, String partnerId, String otpCode, RequestCallback<String> callback);

    /**
     * Request authenticate server to get sharing user code
     *
     * @param callback
     */
    void createSharingUserCode(RequestCallback<String> callback);

    /**
     * request token from sharing user code
     *
     * @param sharingUserCode
     * @param callback
     */
    void signInWithSharingUserCode(String sharingUserCode, AuthRequestCallback callback);

    /**
     * request token from sharing user code
     *
     * @param sharingUserCode
     * @param otpCode
     * @param callback
     */
    void signInWithSharingUserCode(String sharingUserCode, String otpCode, AuthRequestCallback callback);

    /**
     * @param userToken User token will backed when sign in successfully
     * @param callback  invoke when response from Core
     */
    void signIn(String userToken, AuthRequestCallback callback);

    /**
     * @param accountId Account Id
     * @param password  Login password
     * @param accessToken
     * @param refreshToken
     * @param callback  invoke when response from Core
     */
    void signIn(String accountId, String password, String accessToken, String refreshToken, AuthRequestCallback callback);

    /**
     * @param userName    user name you want create
     * @param password    password of user name
     * @param accessToken
     * @param otpCode
     * @param callback    invoke when response from Core
     */
    void signUp(String userName, String password, String accessToken, String otpCode, AuthRequestCallback callback);

    /**
     * change password or verify account
     *
     * @param accountId
     * @param newPassword
     * @param callback
     */
    void updatePasswordOrVerifyAccount(String accountId, String newPassword, AuthRequestCallback callback);

    /**
     * request new password with username
     *
     * @param username
     * @param callback
     */
    void forgot(String username, AuthRequestCallback callback);

    /**
     * clear login information
     *
     * @param callback
     */
    void signOut(AuthRequestCallback callback);

    /**
     * @return true if user signed in successfully
     */
    boolean isAuthenticated();

    /**
     * manage config gateway
     *
     * @return {@link ConfigGatewayDeviceHandler}
     */
    ConfigGatewayDeviceHandler configGatewayDeviceHandler();

    /**
     * Mesh device handler
     *
     * @return {@link ConfigMeshDeviceHandler}
     */
    ConfigMeshDeviceHandler configMeshDeviceHandler();

    /**
     * @return {@link ConfigWileDeviceHandler}
     */
    ConfigWileDeviceHandler configWileDeviceHandler();

    /**
     * @return {@link ConfigWileDirectDeviceHandler}
     */
    ConfigWileDirectDeviceHandler configWileDirectDeviceHandler();

    /**
     * scan bluetooth device via foreground service
     *
     * @return The accepted connection
     */
    DiscoverySmartDeviceHandler discoverySmartDeviceHandler();

    /**
     * @return {@link ConfigZigbeeDeviceHandler}
     */
    ConfigZigbeeDeviceHandler configZigbeeDeviceHandler();

    /**
     * @return {@link ConfigRfDeviceHandler}
     */
    ConfigRfDeviceHandler configRfDeviceHandler();

    /**
     * @return {@link ConfigIrRemoteDeviceHandler}
     */
    ConfigIrRemoteDeviceHandler configIrRemoteDeviceHandler();

    /**
     * @return {@link NotificationHandler}
     */
    NotificationHandler notificationHandler();

    /**
     * @return {@link Config3rdCameraDeviceHandler}
     */
    Config3rdCameraDeviceHandler config3rdCameraDeviceHandler();

    /**
     * Registers a callback for local device events.
     */
    void registerLocalDeviceEventCallback(LocalDeviceEventCallback callback);

    /**
     * Removes a callback added with registerLocalDeviceEventCallback.
     */
    void unregisterLocalDeviceEventCallback(LocalDeviceEventCallback callback);
}
