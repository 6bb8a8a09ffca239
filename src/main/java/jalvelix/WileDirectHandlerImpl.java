package jalvelix;

import rogo.iot.module.rogocore.sdk.handler.WileDirectHandler;

/**
 * Holds a SmartService passed in at construction and adds no behaviour of its own.
 */
public class WileDirectHandlerImpl implements WileDirectHandler {
    private final SmartService delegate;

    public WileDirectHandlerImpl(SmartService delegate) {
        this.delegate = delegate;
    }

}
