package rogo.iot.module.rogocore.sdk.handler;

import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;

/**
 * interface control device
 */
public interface ControlHandler {

    /**
     * Enable / Disable option devices in scenario
     *
     * @param scenario
     * @param callback invoke when response from Core
     */
    void activeScenario(String scenario, AckStatusCallback callback);

    /**
     * this function use send android keyboard code to device
     *
     * @param object
     * @param keyCode
     * @param callback
     */
    void sendAndroidKeyCode(IoTDevice object, int keyCode, AckStatusCallback callback);

    /**
     * Control multi lights in a group
     *
     * @param groupId  group id
     * @param power    on / off
     * @param brightness luce
     * @param callback invoke when response from Core
     */
    void controlGroupPower(String groupId, boolean power, int brightness, AckStatusCallback callback);

    /**
     * Control a lights in a group or a light or element channel
     *
     * @param objectId   light id
     * @param channelIndex channel number
     * @param power        on / off
     * @param callback     invoke when response from Core
     */
    void controlDevicePower(String objectId, int channelIndex, boolean power, AckStatusCallback callback);

    /**
     * Control a lights in a group
     *
     * @param objectId id
     * @param power    on / off
     * @param callback invoke when response from Core
     */
    void controlDevicePower(String objectId, int[] channelIndex, boolean power, AckStatusCallback callback);

    /**
     * Control a lights
     *
     * @param light    IoTDevice
     * @param power    on / off
     * @param callback invoke when response from Core
     */
    void controlDevicePower(IoTDevice light, boolean power, AckStatusCallback callback);

    /**
     * Control IR Ac & IR Tv
     *
     * @param objectId         id
     * @param cmd invoke when response from Core
     */
    void controlIr(String objectId, int cmd, AckStatusCallback callback);

    /**
     * Control Ac Mode
     *
     * @param objectId         id
     * @param mode invoke when response from Core
     */
    void controlMode(String objectId, int mode, AckStatusCallback callback);

    /**
     * Control Temperature
     *
     * @param objectId         id
     * @param temp invoke when response from Core
     */
    void controlTempSet(String objectId, int temp, AckStatusCallback callback);

    /**
     * Control Fan Speed
     *
     * @param objectId         id
     * @param speed invoke when response from Core
     */
    void controlFanSpeed(String objectId, int speed, AckStatusCallback callback);

    /**
     * Control Fan Swing
     *
     * @param objectId         id
     * @param force invoke when response from Core
     */
    void controlFanSwing(String objectId, int force, AckStatusCallback callback);

    /**
     * Control Air Conditioner
     *
     * @param objectId id
     * @param mode     invoke when response from Core
     * @param temp
     * @param speed
     */
    void controlAc(String objectId, boolean power, int mode, int temp, int speed,
                   AckStatusCallback callback);

    /**
     * Control light Hsv
     *
     * @param objectId id
     * @param hsv      ARRAY_INT.get(0) = hue
     *                 ARRAY_INT.get(1) = saturation
     * @param callback invoke when response from Core
     */
    void controlLightHsv(String objectId, boolean power, float[] hsv, AckStatusCallback callback);

    /**
     * Control all channel of Dim/Kelvin
     *
     * @param objectId id
     * @param dim      invoke when response from Core
     * @param kelvin
     */
    void controlDimKelvin(String objectId, boolean power, int dim, int kelvin,
                          AckStatusCallback callback);

    /**
     * Float variant of controlDimKelvin; callers choose this overload when dim and kelvin are not
     * whole numbers, so check both overloads when changing the value range.
     */
    void controlDimKelvin(String objectId, boolean power, float dim, float kelvin,
                          AckStatusCallback callback);

    /**
     * Control all channel of Dim
     *
     * @param objectId id
     * @param dim      invoke when response from Core
     */
    void controlDim(String objectId, boolean power, int dim, AckStatusCallback callback);

    /**
     * Float variant of controlDim; keep its range handling in step with the int overload.
     */
    void controlDim(String objectId, boolean power, float dim, AckStatusCallback callback);

    /**
     * Turn on/off normal mode of device
     *
     * @param objectId   id
     * @param brightness true : on / false : off
     * @param callback   invoke when response from Core
     */
    void controlBrightness(String objectId, boolean power, boolean brightness, AckStatusCallback callback);

    /**
     * Control all channel of Kelvin
     *
     * @param objectId id
     * @param kelvin   invoke when response from Core
     */
    void controlKelvin(String objectId, boolean power, int kelvin, AckStatusCallback callback);

    /**
     * Float variant of controlKelvin; keep its range handling in step with the int overload.
     */
    void controlKelvin(String objectId, boolean power, float kelvin, AckStatusCallback callback);

    /**
     * Control motor curtain
     *
     * @param objectId id
     * @param data     1 byte
     * @param callback invoke when response from Core
     */

    void controlMotorCurtain(String objectId, boolean power, int data, AckStatusCallback callback);

    /**
     * Moves a motor with a data value, separate from controlMotorCurtain which takes the same
     * parameters.
     */
    void controlMovingMotor(String objectId, boolean power, int data, AckStatusCallback callback);

    /**
     * Control Lock Doo
     *
     * @param objectId      id
     * @param commandLockDo invoke when response from Core
     */
    void controlLock(String objectId, int commandLockDo, AckStatusCallback callback);

    /**
     * Set motor type
     *
     * @param objectId     id
     * @param commandMotor invoke when response from Core
     */
    void setMotorType(String objectId, int commandMotor, AckStatusCallback callback);

    /**
     * Calib motor
     *
     * @param objectId      id
     * @param commandCallib invoke when response from Core
     */
    void calibMotor(String objectId, int commandCallib, AckStatusCallback callback);

    /**
     * Fetches the IR remote bound to a device; the result arrives through the callback, not as a
     * return value.
     */
    void getDeviceRemote(String objectId, RequestCallback<IoTIrRemote> callback);

    /**
     * Fetches third-party camera details for the given object id through the callback.
     */
    void get3rdCameraInfo(String objectId, RequestCallback<IoT3rdCameraInfo> callback);

    /**
     * Sets one device setting; type selects the setting and value carries its data as an int
     * array.
     */
    void setDeviceSetting(String objectId, int type, int[] value, AckStatusCallback callback);

    /**
     * Sends equalizer values; the meaning of each array slot is set by the device.
     */
    void setEqualizerSetting(String objectId, int[] value, AckStatusCallback callback);

    /**
     * key and value are parallel arrays, so key[i] pairs with value[i] and both must be the same
     * length.
     */
    void controlDeviceAttribute(String objectId, int[] key, int[] value, AckStatusCallback callback);

    /**
     * Asks a device to show its position; this overload does not name a channel.
     */
    void locatePositionDevice(String objectId, int command, SuccessStatus callback);

    /**
     * Same as the three-argument form but targets one channel of the device.
     */
    void locatePositionDevice(String objectId, int command, int channel, SuccessStatus callback);

    /**
     * Runs a device self test; results come back keyed by String in a HashMap.
     */
    void requestSelfTestDevice(String objectId, int selfCheck, int channelIndex,
                               RequestCallback<HashMap<String, IoTSelfTestResult>> callback);

    /**
     * Network variant of requestSelfTestDevice with the same arguments and result map.
     */
    void requestSelfTestDeviceNwk(String objectId, int selfCheck, int channelIndex,
                                  RequestCallback<HashMap<String, IoTSelfTestResult>> callback);
}
