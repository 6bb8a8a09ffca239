package rogo.iot.module.rogocore.sdk.entity.smart;

/**
 * One command of a smart for a device channel.
 */
public class IoTTargetCmd {
}
