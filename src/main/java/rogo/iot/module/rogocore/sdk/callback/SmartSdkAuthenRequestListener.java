package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets the authentication requests the SDK receives.
 */
public interface SmartSdkAuthenRequestListener {
    /** The host device was asked to authenticate deviceId with this sharing code. */
    void onAuthenRequest(String deviceId, String sharingCode);
}
