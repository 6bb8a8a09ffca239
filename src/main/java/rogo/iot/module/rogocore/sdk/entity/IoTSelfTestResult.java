package rogo.iot.module.rogocore.sdk.entity;

/**
 * Result of a device self test.
 */
public class IoTSelfTestResult {
}
