package rogo.iot.module.rogocore.sdk.define;

/**
 * Outcome of a message that waits for an acknowledgement.
 */
public enum IoTAckStatus {
    /**
     * Timeout means no reply came within the callback's timeout.
     */
    RepliedStatusSuccess, RepliedStatusFailure, FailureByInput, Timeout
}
