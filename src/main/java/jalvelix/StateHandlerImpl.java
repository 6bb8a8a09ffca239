package jalvelix;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.handler.StateHandler;

/**
 * Device state from DeviceCache and state queries through the service (filled in by the state issue).
 */
public class StateHandlerImpl implements StateHandler {
    private final SmartService service;

    public StateHandlerImpl(SmartService service) {
        this.service = service;
    }

    @Override public IoTObjState getObjState(String deviceId) { return null; }
    @Override public void pingDeviceState(String deviceId) {}
    @Override public void pingDeviceState(String deviceId, RequestCallback<IoTObjState> callback) {}
    @Override public void pingLogSensorDevice(String deviceId, int from, int to) {}
    @Override public void pingLogSensorDevice(String deviceId, int s, int e, int callback) {}
    @Override public IoTLogSensor getSensorLog(String deviceId, int s, int e) { return null; }
    @Override public IoTLogSensor getSensorLog(String deviceId, int s, int e, int callback) { return null; }
}
