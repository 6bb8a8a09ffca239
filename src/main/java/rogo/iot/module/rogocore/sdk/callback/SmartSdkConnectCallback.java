package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets the result of connecting the SDK's service.
 */
public interface SmartSdkConnectCallback {
}
