package rogo.iot.module.rogocore.sdk.entity;

/**
 * Sensor log of a device over a time range.
 */
public class IoTLogSensor {
}
