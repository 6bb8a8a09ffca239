package rogo.iot.module.rogocore.sdk.handler;

/**
 * Marker interface for wi-ledee direct handlers
 */
public interface WileDirectHandler {
}
