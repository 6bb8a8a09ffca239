package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

/**
 * Reads the stored items of one kind.
 */
public interface BaseItemHandler<E> {
    /** The item with this id, or null. */
    E get(String id);

    /**
     * All stored items of this kind; for devices, only the current location's.
     */
    Collection<E> getAll();
}
