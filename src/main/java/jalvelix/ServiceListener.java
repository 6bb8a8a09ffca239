package jalvelix;

/**
 * What SmartService reports while it starts: carried to the app's connect callback.
 */
public interface ServiceListener {
    void onStarted();

    void onDataLoaded();

    /**
     * uuid is the device id the service started as.
     */
    void onStartedAsDevice(String uuid);
}
