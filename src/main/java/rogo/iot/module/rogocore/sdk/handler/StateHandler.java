package rogo.iot.module.rogocore.sdk.handler;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;

/**
 * interface manage device state
 */
public interface StateHandler {

    /**
     * Returns the cached state of a device; use pingDeviceState to request a newer one.
     */
    IoTObjState getObjState(String deviceId);

    /**
     * Ping async state of device
     *
     * @param deviceId
     */
    void pingDeviceState(String deviceId);

    /**
     * Request a object state to Gateway and get it back via IoTManager
     * a result does not guarantee an update delay of object state
     * each time update, it will invoke a EVENT_SMART_DEVICE_STATE_CHANGE
     *
     * @param deviceId
     * @param callback invoke when response from Core
     */
    void pingDeviceState(String deviceId, RequestCallback<IoTObjState> callback);

    /**
     * Ping log sensor of device
     *
     * @param deviceId
     * @param from
     * @param to
     */
    void pingLogSensorDevice(String deviceId, int from, int to);

    /**
     * Ping log sensor of device
     *
     * @param deviceId
     * @param from
     * @param to
     * @param attribute
     */
    void pingLogSensorDevice(String deviceId, int from, int to, int attribute);

    /**
     * Get sensor log
     *
     * @param deviceId
     * @param from
     * @param to
     * @return IoTLogSensor object if found
     */
    IoTLogSensor getSensorLog(String deviceId, int from, int to);

    /**
     * Overload of getSensorLog that also takes the attribute (0: all), matching the four-argument
     * pingLogSensorDevice.
     */
    IoTLogSensor getSensorLog(String deviceId, int from, int to, int attribute);
}
