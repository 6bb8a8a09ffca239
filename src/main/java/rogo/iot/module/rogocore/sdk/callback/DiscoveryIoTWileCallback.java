package rogo.iot.module.rogocore.sdk.callback;

/**
 * Gets the wile devices a scan finds.
 */
public interface DiscoveryIoTWileCallback {
}
