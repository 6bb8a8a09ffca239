package rogo.iot.module.rogocore.sdk.handler;

/**
 * Manages the groups of a location.
 */
public interface GroupHandler {
}
