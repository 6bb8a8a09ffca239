package jalvelix;

import rogo.iot.module.rogocore.sdk.handler.WileDirectHandler;

/**
 * Holds a RogoSmartService passed in at construction and adds no behaviour of its own.
 */
public class WileDirectHandlerImpl implements WileDirectHandler {
    private final RogoSmartService delegate;

    public WileDirectHandlerImpl(RogoSmartService delegate) {
        this.delegate = delegate;
    }

}
