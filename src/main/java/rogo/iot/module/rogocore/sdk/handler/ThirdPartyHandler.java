package rogo.iot.module.rogocore.sdk.handler;

/**
 * Works with third-party services.
 */
public interface ThirdPartyHandler {
}
