package jalvelix;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.handler.StateHandler;

/**
 * Device state from DeviceCache, which the replies BaseService.onRadioMessage reads keep up to
 * date (state queries, commands), and the queries through the service: a state query for each
 * element of the device (requestDeviceState) and the sensor log ping (sendLogSensorPing), whose
 * readings DeviceCache keeps for getSensorLog. Failures: 10 unknown device, 20 no answer in time,
 * else the device's error code.
 */
public class StateHandlerImpl implements StateHandler {
    /** Milliseconds a state query waits for the device's answer. */
    private static final long REPLY_TIMEOUT = 5000;
    /**
     * Failure codes for callback.onFailure. Any other failure passes the result code the device
     * answered with.
     */
    private static final int UNKNOWN_ID = 10, TIMEOUT = 20;

    private final SmartService service;

    public StateHandlerImpl(SmartService service) {
        this.service = service;
    }

    /** The device's state, its nwkAddr the element its getters read first (DeviceCache.getCachedIds slot 4). */
    @Override
    public IoTObjState getObjState(String deviceId) {
        Device device = DeviceCache.findDevice(deviceId);
        return device == null ? null : DeviceCache.getObjState(device.getEid());
    }

    @Override
    public void pingDeviceState(String deviceId) {
        // Without a callback the queries are still sent, but nothing is reported, and an unknown
        // device is dropped silently.
        pingDeviceState(deviceId, null);
    }

    /** Queries every element; the callback hears once: the updated state, or the first failure. */
    @Override
    public void pingDeviceState(String deviceId, RequestCallback<IoTObjState> callback) {
        Device device = DeviceCache.findDevice(deviceId);
        if (device == null) {
            if (callback != null) {
                callback.onFailure(UNKNOWN_ID, "Caching not found");
            }
            return;
        }
        // A device with no element ids is queried at one element only, slot 4 of
        // DeviceCache.getIds.
        int[] elements = device.getElementIds() != null && device.getElementIds().length > 0
                ? device.getElementIds() : new int[]{DeviceCache.getIds(device)[4]};
        // answer stays null without a callback and is handed to join as it stands.
        AckStatusCallback answer = callback == null ? null : new AckStatusCallback(REPLY_TIMEOUT) {
            @Override
            public void onStatus(int ackId, IoTAckStatus status, int result) {
                if (status == IoTAckStatus.RepliedStatusSuccess) {
                    // Reads the cached state, which the reply has already updated.
                    callback.onSuccess(getObjState(deviceId));
                } else {
                    // A timeout reports code 20 in place of the result.
                    callback.onFailure(status == IoTAckStatus.Timeout ? TIMEOUT : result, status.name());
                }
            }
        };
        // Gives one ack per element, each passed to that element's query in the same order.
        AckStatusCallback[] acks = ControlHandlerImpl.join(answer, elements.length);
        // Called before the queries, as in pingLogSensorDevice.
        service.discoverLocationDevices();
        for (int i = 0; i < elements.length; i++) {
            service.requestDeviceState(deviceId, elements[i], acks[i]);
        }
    }

    @Override
    public void pingLogSensorDevice(String deviceId, int from, int to) {
        // Attribute 0 asks for readings of all attributes.
        pingLogSensorDevice(deviceId, from, to, 0);
    }

    /**
     * Asks the device for its readings with from <= time <= to, of one attribute (the fourth
     * argument; 0: all). The ping's slots: company 0 (the device itself), radio type and mac the
     * range, command the attribute.
     */
    @Override
    public void pingLogSensorDevice(String deviceId, int from, int to, int attribute) {
        service.discoverLocationDevices();
        // The second argument is the company slot; 0 means the device itself.
        service.sendLogSensorPing(deviceId, 0, from, to, attribute);
    }

    @Override
    public IoTLogSensor getSensorLog(String deviceId, int from, int to) {
        return getSensorLog(deviceId, from, to, 0);
    }

    /** The readings the device's log replies brought, in the range and of the attribute (0: all); null when none. */
    @Override
    public IoTLogSensor getSensorLog(String deviceId, int from, int to, int attribute) {
        return DeviceCache.getSensorLog(deviceId, from, to, attribute);
    }
}
