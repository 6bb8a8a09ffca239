package rogo.iot.module.rogocore.sdk.callback;

/**
 * Success, or failure with a code and message.
 */
public interface SuccessStatusCallback {
    void onSuccess();

    /**
     * Called instead of onSuccess, with the failure's code and message.
     */
    void onFailure(int code, String message);
}
