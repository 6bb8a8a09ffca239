package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets the result of connecting the SDK's service.
 */
public interface SmartSdkConnectCallback {
    /** The service has started: signed in (cache, cloud and catalog loaded) or signed out. */
    void onConnected(boolean isAuthenticated);
}
