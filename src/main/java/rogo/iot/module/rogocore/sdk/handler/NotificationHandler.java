package rogo.iot.module.rogocore.sdk.handler;

/**
 * The app's push notification handler, handed to the SDK.
 */
public interface NotificationHandler {
    /**
     * After sign-in the SDK passes topics such as <userKey>/loc/<location>/nfy.
     */
    void subcribeTopic(String topic);
}
