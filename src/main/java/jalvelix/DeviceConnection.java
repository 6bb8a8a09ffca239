/*
 * Contract for a device link: connect with a callback, send raw bytes, check readiness and state,
 * disconnect.
 */
package jalvelix;

import rogo.iot.module.rogocore.sdk.entity.IoTSmartDevice;

public interface DeviceConnection {
    void connect(IoTSmartDevice device, WileDirectCallback callback);

    void send(byte[] data);

    boolean isReady();
    void disconnect();

    int getState();
}
