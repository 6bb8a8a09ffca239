package jalvelix;

import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;

/**
 * Local network side of the service; it keeps the callback the network events go to.
 */
public class NwkController {
    /**
     * This is set once here; the controller never replaces it.
     */
    private final NwkCallback callback;

    public NwkController(NwkCallback callback) {
        this.callback = callback;
    }

    public interface NwkCallback {
        void notifyEvent(String eventName, IoTEventNotify eventType);
    }
}
