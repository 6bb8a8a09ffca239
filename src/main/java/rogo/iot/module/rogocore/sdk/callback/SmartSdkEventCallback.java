package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets the SDK's events.
 */
public interface SmartSdkEventCallback {
}
