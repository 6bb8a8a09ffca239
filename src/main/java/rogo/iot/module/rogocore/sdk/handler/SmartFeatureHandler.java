package rogo.iot.module.rogocore.sdk.handler;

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

/**
 * Interface manage smart feature
 */
public interface SmartFeatureHandler extends BaseItemHandler<IoTSmart> {

    /**
     * Active smart scenario feature
     *
     * @param smart {@link IoTSmart#id}
     */
    void activeSmart(String smart);

    /**
     * request check update list model
     *
     * @param listObjUpdate
     */
    void requestCheckSync(String listObjUpdate);

    /**
     * modify name of smart feature
     *
     * @param smartId
     * @param label
     * @param callback
     */
    void setSmartLabel(String smartId, String label, RequestCallback<IoTSmart> callback);

    /**
     * Create automation feature
     * it will emit change item to listModel
     *
     * @param name name of the template
     * @param time time of the template, use 24 hour format
     */
    void createSmart(String name, int time, int type, String location, RequestCallback<IoTSmart> callback);

    /**
     * Create automation feature
     * it will emit change item to listModel
     *
     * @param name name of the template
     * @param type type of template, defined at the bottom of the page
     * @param days type of day in a week, Sunday is 1, Monday is 2, ...
     */
    void createSmartAutomation(String name, int type, int[] days, String location, RequestCallback<IoTSmart> callback);

    /**
     * Links an existing schedule to a smart by their ids.
     */
    void createSmartSchedule(String smartId, String scheduleId, RequestCallback<IoTSmart> callback);

    /**
     * Create Schedule feature
     *
     * @param name         name of the template
     */
    void createSmartDeviceSchedule(String name, String smartId, int type, int channel, int[] deviceId, HashMap<Integer, int[]> map,
                                   RequestCallback<IoTSmartSchedule> callback);

    /**
     * Creates a scene template; commands are then added with bindDeviceSmartCmd.
     */
    void createSmartScene(String name, int type, String location, RequestCallback<IoTSmart> callback);

    /**
     * use for scene and feature (notify and motion not done)
     * After create the template, use this API to register control command on device
     * it will emit change item to listModel
     *
     * @param deviceId
     * @param smartId
     * @param map      key is channelIndex and value is commandId
     * @param callback
     */
    void bindDeviceSmartCmd(String deviceId, String smartId, HashMap<Integer, IoTTargetCmd> map, RequestCallback<IoTSmartCmd> callback);

    /**
     * Removes a command binding by its smart command id.
     */
    void unboundSmartCmd(String smartCmdId, RequestCallback<IoTSmartCmd> callback);

    /**
     * Binds a time and weekdays to a schedule; days use Sunday as 1, as in createSmartAutomation.
     */
    void bindSmartSchedule(String scheduleId, int time, int[] days, RequestCallback<IoTSmartSchedule> callback);

    /**
     * Moves a schedule to another smart and resets its time and days.
     */
    void reboundSmartSchedule(String smartId, String scheduleId, int time, int[] days, RequestCallback<IoTSmartSchedule> callback);

    /**
     * Removes a schedule binding; unboundSmartDeviceSchedule is the device schedule counterpart.
     */
    void unboundSmartSchedule(String scheduleId, RequestCallback<IoTSmartSchedule> callback);

    /**
     * Unbound a IoTSmart Object
     *
     * @param scheduleId
     * @param callback   Smart object after change state to REMOVE
     */
    void unboundSmartDeviceSchedule(String scheduleId, RequestCallback<IoTSmartSchedule> callback);

    /**
     * Bind a trigger to smart, raise acton when trigger active
     *
     * @param iotSmartTrigger
     * @param callback
     */
    void bindSmartTrigger(IoTSmartTrigger iotSmartTrigger, RequestCallback<IoTSmartTrigger> callback);

    /**
     * Remove binding a trigger in smart
     *
     * @param triggerKey {@link IoTSmartTrigger#id}
     */
    void unboundSmartTrigger(String triggerKey, RequestCallback<IoTSmartTrigger> callback);

    /**
     * modify detail feature stair switch
     *
     * @param stair
     * @param callback
     */
    void bindSmartFeatureStairSwitch(final IoTSmartStairSwitch stair, RequestCallback<IoTSmartStairSwitch> callback);

    /**
     * Edit and create new a air conditioner feature
     *
     * @param ac       IoTSmartAirConditioner
     * @param callback response feature
     */
    void bindSmartFeatureAirConditioner(final IoTSmartAirConditioner ac, RequestCallback<IoTSmartAirConditioner> callback);

    /**
     * Create feature notification
     *
     * @param smartNotification
     * @param callback          response feature
     */
    void bindSmartFeatureNotification(final IoTSmartNotification smartNotification, RequestCallback<IoTSmartNotification> callback);

    /**
     * Create feature motion not detected
     *
     * @param smartNotification
     * @param callback          response feature
     */
    void bindSmartFeatureMotionNotDetected(final IoTSmartMotionNotDetected smartNotification, RequestCallback<IoTSmartMotionNotDetected> callback);

    <E> Collection<E> getAllAutomationFeature(Class<E> clazz);

    /**
     * @return List filter automation of types
     */
    Collection<IoTSmart> getSmartByType(int type);

    /**
     * @return List filter automation of owner
     */
    Collection<IoTSmart> getSmartByOwner(String ownerId);

    /**
     * @param time time of automation
     * @return An automation base on time
     */
    IoTSmart findSmartByTime(int time, int minutes, int[] days);

    /**
     * Schedule counterpart of findSmartByTime, matched on time, minutes and days.
     */
    IoTSmartSchedule findSmartScheduleByTime(int time, int minutes, int[] days);

    /**
     * Get list command support
     *
     * @param smartId
     * @return
     */
    Collection<IoTSmartCmd> getSmartCmds(String smartId);

    /**
     * Returns the command bound for one device within a smart.
     */
    IoTSmartCmd getDeviceSmartCmd(String deviceId, String smartId);

    /**
     * get trigger of smart template
     *
     * @param smartId
     * @param deviceId {@link IoTDevice#id}
     */
    IoTSmartTrigger getSmartTrigger(String smartId, String deviceId);

    /**
     * get smart trigger
     *
     * @param smartId
     */
    Collection<IoTSmartTrigger> getSmartTriggers(final String smartId);

    /**
     * get smart info
     *
     * @param ownerId {@link IoTSmart#ownerId}
     */
    Collection<IoTSmartNotification> getSmartFeaturesNotifications(final String ownerId);

    /**
     * The getters below return the feature detail of a smart by its id.
     */
    IoTSmartStairSwitch getSmartFeatureStairSwitch(String smartId);

    IoTSmartAirConditioner getSmartFeatureAc(String smartId);

    IoTSmartMotionNotDetected getSmartFeatureMotionNotDetected(String smartId);

    IoTSmartNotification getSmartFeatureNotification(String smartId);

    /**
     * Lấy về link tất cả những smartID từ 1 trigger
     *
     * @param objectId {@link IoTSmartTrigger#deviceId}
     * @return
     */
    Collection<IoTSmartTrigger> getSmartTriggerByDeviceId(String objectId);

    /**
     * @return List of IoTSmart Schedule
     */
    Collection<IoTSmartSchedule> getSmartSchedules();

    /**
     * Gets automation schedule by id.
     *
     * @param id Id of the automation schedule
     * @return Automation scheduled
     */
    IoTSmartSchedule getSmartScheduleItem(String id);

    /**
     * Get scheduled transaction
     *
     * @param smartId
     * @return scheduled transaction
     */
    Collection<IoTSmartSchedule> getSmartSchedule(String smartId);

    /**
     * Get latest scheduled transaction
     *
     * @param smartId
     * @return
     */
    IoTSmartSchedule getNewestSmartSchedule(String smartId);

    /**
     * Bật tắt đảo chiều công tắc thường
     */
    IoTReverseOnOff getSmartReverseOnOff(String ownerId);

    /**
     * Creates or edits the reverse on/off feature; read it back with getSmartReverseOnOff.
     */
    void bindSmartFeatureReverseOnOff(final IoTReverseOnOff switchNormal, RequestCallback<IoTReverseOnOff> callback);

    /**
     * Returns every trigger across all smarts.
     */
    Collection<IoTSmartTrigger> getAllTriggers();
}
