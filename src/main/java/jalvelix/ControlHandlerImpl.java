package jalvelix;

import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;

/**
 * Device, group and scene control through the service's senders (filled in by the control issue).
 */
public class ControlHandlerImpl implements ControlHandler {
    private final SmartService service;

    public ControlHandlerImpl(SmartService service) {
        this.service = service;
    }

    @Override public void activeScenario(String scenario, AckStatusCallback callback) {}
    @Override public void sendAndroidKeyCode(IoTDevice object, int keyCode, AckStatusCallback callback) {}
    @Override public void controlGroupPower(String groupId, boolean power, int brightness, AckStatusCallback callback) {}
    @Override public void controlDevicePower(String objectId, int channelIndex, boolean power, AckStatusCallback callback) {}
    @Override public void controlDevicePower(String objectId, int[] channelIndex, boolean power, AckStatusCallback callback) {}
    @Override public void controlDevicePower(IoTDevice light, boolean power, AckStatusCallback callback) {}
    @Override public void controlIr(String objectId, int cmd, AckStatusCallback callback) {}
    @Override public void controlMode(String objectId, int mode, AckStatusCallback callback) {}
    @Override public void controlTempSet(String objectId, int temp, AckStatusCallback callback) {}
    @Override public void controlFanSpeed(String objectId, int speed, AckStatusCallback callback) {}
    @Override public void controlFanSwing(String objectId, int force, AckStatusCallback callback) {}
    @Override public void controlAc(String objectId, boolean power, int mode, int temp, int speed, AckStatusCallback callback) {}
    @Override public void controlLightHsv(String objectId, boolean power, float[] hsv, AckStatusCallback callback) {}
    @Override public void controlDimKelvin(String objectId, boolean power, int dim, int kelvin, AckStatusCallback callback) {}
    @Override public void controlDimKelvin(String objectId, boolean power, float dim, float kelvin, AckStatusCallback callback) {}
    @Override public void controlDim(String objectId, boolean power, int dim, AckStatusCallback callback) {}
    @Override public void controlDim(String objectId, boolean power, float dim, AckStatusCallback callback) {}
    @Override public void controlBrightness(String objectId, boolean power, boolean brightness, AckStatusCallback callback) {}
    @Override public void controlKelvin(String objectId, boolean power, int kelvin, AckStatusCallback callback) {}
    @Override public void controlKelvin(String objectId, boolean power, float kelvin, AckStatusCallback callback) {}
    @Override public void controlMotorCurtain(String objectId, boolean power, int data, AckStatusCallback callback) {}
    @Override public void controlMovingMotor(String objectId, boolean power, int data, AckStatusCallback callback) {}
    @Override public void controlLock(String objectId, int commandLockDo, AckStatusCallback callback) {}
    @Override public void setMotorType(String objectId, int commandMotor, AckStatusCallback callback) {}
    @Override public void calibMotor(String objectId, int commandCallib, AckStatusCallback callback) {}
    @Override public void getDeviceRemote(String objectId, RequestCallback<IoTIrRemote> callback) {}
    @Override public void get3rdCameraInfo(String objectId, RequestCallback<IoT3rdCameraInfo> callback) {}
    @Override public void setDeviceSetting(String objectId, int type, int[] value, AckStatusCallback callback) {}
    @Override public void setEqualizerSetting(String objectId, int[] value, AckStatusCallback callback) {}
    @Override public void controlDeviceAttribute(String objectId, int[] key, int[] value, AckStatusCallback callback) {}
    @Override public void locatePositionDevice(String objectId, int command, SuccessStatus callback) {}
    @Override public void locatePositionDevice(String objectId, int command, int channel, SuccessStatus callback) {}
    @Override public void requestSelfTestDevice(String objectId, int selfCheck, int channelIndex, RequestCallback<HashMap<String, IoTSelfTestResult>> callback) {}
    @Override public void requestSelfTestDeviceNwk(String objectId, int selfCheck, int channelIndex, RequestCallback<HashMap<String, IoTSelfTestResult>> callback) {}
}
