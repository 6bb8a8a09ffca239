package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets the authentication requests the SDK receives.
 */
public interface SmartSdkAuthenRequestListener {
}
