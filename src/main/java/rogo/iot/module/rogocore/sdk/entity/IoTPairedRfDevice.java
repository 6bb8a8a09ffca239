package rogo.iot.module.rogocore.sdk.entity;

/**
 * An RF device paired to a gateway.
 */
public class IoTPairedRfDevice {
}
