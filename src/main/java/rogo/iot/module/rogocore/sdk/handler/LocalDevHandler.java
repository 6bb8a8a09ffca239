package rogo.iot.module.rogocore.sdk.handler;

/**
 * Works with the host device the SDK runs on.
 */
public interface LocalDevHandler {
}
