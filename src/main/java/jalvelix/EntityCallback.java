package jalvelix;

import rogo.iot.module.platform.callback.RequestCallback;

/**
 * Result of a cloud request on one entity.
 */
public interface EntityCallback<T> extends RequestCallback<T> {
}
