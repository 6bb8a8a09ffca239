package rogo.iot.module.rogocore.sdk.descibe;

/**
 * Description of an attribute type.
 */
public class IoTDescAttribute {
}
