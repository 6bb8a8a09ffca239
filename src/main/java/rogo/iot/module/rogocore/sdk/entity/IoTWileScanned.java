package rogo.iot.module.rogocore.sdk.entity;

/**
 * A wile device found by a scan.
 */
public class IoTWileScanned {
}
