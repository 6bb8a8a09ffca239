package rogo.iot.module.rogocore.sdk.handler;

/**
 * Manages the user's locations.
 */
public interface LocationHandler {
}
