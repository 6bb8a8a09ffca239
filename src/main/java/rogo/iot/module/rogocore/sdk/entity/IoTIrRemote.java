package rogo.iot.module.rogocore.sdk.entity;

/**
 * An IR remote learned by a device.
 */
public class IoTIrRemote {
}
