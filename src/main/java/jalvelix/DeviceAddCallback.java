package jalvelix;

import rogo.iot.module.platform.callback.RequestCallback;

/**
 * Result of adding or updating a device in the cloud.
 */
public interface DeviceAddCallback<T> extends RequestCallback<T> {
}
