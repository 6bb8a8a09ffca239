package rogo.iot.module.rogocore.sdk.define;

/**
 * Kinds of cloud entity events: device, element, group, scene, timer and scene member changes.
 */
public enum IoTEventNotify {
    /**
     * Reordering changes ordinal() values; add new kinds at the end.
     */
    EDC, EDU, EDD, ESCC, ESCU, ESCD, EMGU, ESMD, ESTEC, ESTEU, ESTED, ESMCC, ESMCU, ESMCD
}
