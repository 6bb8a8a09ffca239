package jalvelix;

import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTReverseOnOff;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmart;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartAirConditioner;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartCmd;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartMotionNotDetected;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartNotification;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartSchedule;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartStairSwitch;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTSmartTrigger;
import rogo.iot.module.rogocore.sdk.entity.smart.IoTTargetCmd;
import rogo.iot.module.rogocore.sdk.handler.SmartFeatureHandler;

/**
 * Scenes, schedules and automations kept in the cloud and DeviceCache (filled in by the smart issue).
 */
public class SmartFeatureHandlerImpl implements SmartFeatureHandler {
    private final SmartService service;

    public SmartFeatureHandlerImpl(SmartService service) {
        this.service = service;
    }

    @Override public IoTSmart get(String uuid) { return null; }
    @Override public Collection<IoTSmart> getAll() { return null; }
    @Override public void activeSmart(String smart) {}
    @Override public void requestCheckSync(String listObjUpdate) {}
    @Override public void setSmartLabel(String smartId, String label, RequestCallback<IoTSmart> callback) {}
    @Override public void createSmart(String name, int time, int type, String location, RequestCallback<IoTSmart> callback) {}
    @Override public void createSmartAutomation(String name, int type, int[] days, String location, RequestCallback<IoTSmart> callback) {}
    @Override public void createSmartSchedule(String smartId, String scheduleId, RequestCallback<IoTSmart> callback) {}
    @Override public void createSmartDeviceSchedule(String name, String smartId, int type, int channel, int[] deviceId, HashMap<Integer, int[]> map, RequestCallback<IoTSmartSchedule> callback) {}
    @Override public void createSmartScene(String name, int type, String location, RequestCallback<IoTSmart> callback) {}
    @Override public void bindDeviceSmartCmd(String deviceId, String smartId, HashMap<Integer, IoTTargetCmd> map, RequestCallback<IoTSmartCmd> callback) {}
    @Override public void unboundSmartCmd(String smartCmdId, RequestCallback<IoTSmartCmd> callback) {}
    @Override public void bindSmartSchedule(String scheduleId, int time, int[] days, RequestCallback<IoTSmartSchedule> callback) {}
    @Override public void reboundSmartSchedule(String smartId, String scheduleId, int time, int[] days, RequestCallback<IoTSmartSchedule> callback) {}
    @Override public void unboundSmartSchedule(String scheduleId, RequestCallback<IoTSmartSchedule> callback) {}
    @Override public void unboundSmartDeviceSchedule(String scheduleId, RequestCallback<IoTSmartSchedule> callback) {}
    @Override public void bindSmartTrigger(IoTSmartTrigger iotSmartTrigger, RequestCallback<IoTSmartTrigger> callback) {}
    @Override public void unboundSmartTrigger(String triggerKey, RequestCallback<IoTSmartTrigger> callback) {}
    @Override public void bindSmartFeatureStairSwitch(IoTSmartStairSwitch stair, RequestCallback<IoTSmartStairSwitch> callback) {}
    @Override public void bindSmartFeatureAirConditioner(IoTSmartAirConditioner ac, RequestCallback<IoTSmartAirConditioner> callback) {}
    @Override public void bindSmartFeatureNotification(IoTSmartNotification smartNotification, RequestCallback<IoTSmartNotification> callback) {}
    @Override public void bindSmartFeatureMotionNotDetected(IoTSmartMotionNotDetected smartNotification, RequestCallback<IoTSmartMotionNotDetected> callback) {}
    @Override public <E> Collection<E> getAllAutomationFeature(Class<E> clazz) { return null; }
    @Override public Collection<IoTSmart> getSmartByType(int type) { return null; }
    @Override public Collection<IoTSmart> getSmartByOwner(String ownerId) { return null; }
    @Override public IoTSmart findSmartByTime(int time, int minutes, int[] days) { return null; }
    @Override public IoTSmartSchedule findSmartScheduleByTime(int time, int minutes, int[] days) { return null; }
    @Override public Collection<IoTSmartCmd> getSmartCmds(String smartId) { return null; }
    @Override public IoTSmartCmd getDeviceSmartCmd(String deviceId, String smartId) { return null; }
    @Override public IoTSmartTrigger getSmartTrigger(String smartId, String deviceId) { return null; }
    @Override public Collection<IoTSmartTrigger> getSmartTriggers(String smartId) { return null; }
    @Override public Collection<IoTSmartNotification> getSmartFeaturesNotifications(String ownerId) { return null; }
    @Override public IoTSmartStairSwitch getSmartFeatureStairSwitch(String smartId) { return null; }
    @Override public IoTSmartAirConditioner getSmartFeatureAc(String smartId) { return null; }
    @Override public IoTSmartMotionNotDetected getSmartFeatureMotionNotDetected(String smartId) { return null; }
    @Override public IoTSmartNotification getSmartFeatureNotification(String smartId) { return null; }
    @Override public Collection<IoTSmartTrigger> getSmartTriggerByDeviceId(String objectId) { return null; }
    @Override public Collection<IoTSmartSchedule> getSmartSchedules() { return null; }
    @Override public IoTSmartSchedule getSmartScheduleItem(String id) { return null; }
    @Override public Collection<IoTSmartSchedule> getSmartSchedule(String smartId) { return null; }
    @Override public IoTSmartSchedule getNewestSmartSchedule(String smartId) { return null; }
    @Override public IoTReverseOnOff getSmartReverseOnOff(String ownerId) { return null; }
    @Override public void bindSmartFeatureReverseOnOff(IoTReverseOnOff switchNormal, RequestCallback<IoTReverseOnOff> callback) {}
    @Override public Collection<IoTSmartTrigger> getAllTriggers() { return null; }
}
