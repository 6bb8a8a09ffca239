/*
 * Turns the SDK's scene, schedule and automation calls into cloud requests and store lookups.
 * Writes build a JSON body either from name/value pairs (send) or from a whole entity (edit), and
 * post sends it as a SmartApi request to "<resource>/<verb>". On success post removes the entity
 * by id or saves it and rereads the stored copy before the callback runs. Many writes first pass
 * known, so the smart must already be in DeviceCache (after a sync) to be changed. Reads filter
 * the store by one field value through item and items, or by a predicate through first.
 */
package jalvelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import rogo.iot.module.platform.ILogR;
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
 * Scenes, schedules and automations: each change goes to the cloud (SmartApi), its answer is kept
 * in DeviceCache's store and the stored entity goes to the callback (a removal gives the removed
 * one); reads come from the store. A smart id that names no stored smart is refused with code 10
 * (as ControlHandlerImpl refuses an unknown id); cloud errors reach the callback as they come.
 */
public class SmartFeatureHandlerImpl implements SmartFeatureHandler {
    private static final String TAG = "SmartFeatureHandler";
    /**
     * The failure code refuse gives when a named smart or schedule is not in the store; it is
     * package visible.
     */
    static final int UNKNOWN_ID = 10;
    private final SmartService service;
    /**
     * One codec, shared by edit and send, turns every request body into JSON.
     */
    private final JsonCodec json = new JsonCodec();

    public SmartFeatureHandlerImpl(SmartService service) {
        this.service = service;
    }

    @Override
    public IoTSmart get(String uuid) {
        // Matches the store's field id; null when no smart with that id has been stored.
        return item(IoTSmart.class, "id", uuid);
    }

    @Override
    public Collection<IoTSmart> getAll() {
        return getAllAutomationFeature(IoTSmart.class);
    }

    /**
     * Sends the smart id to the smart's location with the sender and attribute activeScenario uses
     * for a scene (no ack is awaited: the method has no callback); an unknown smart sends nothing.
     */
    @Override
    public void activeSmart(String smart) {
        IoTSmart found = get(smart);
        // The smart's location value is matched against Location.uuid; a missing smart or location
        // leaves this null.
        Location location = found == null ? null : item(Location.class, "uuid", found.getLocation());
        if (location == null) {
            ILogR.D(TAG, "activeSmart: no such smart or location", smart);
            return;
        }
        // ControlHandlerImpl.text builds the payload from the SCENE attribute and the id as the
        // caller passed it, not from the stored entity.
        service.controlLocation(location, ControlHandlerImpl.SCENE, 0, false, null, ControlHandlerImpl.text(ControlHandlerImpl.SCENE, smart));
    }

    /** listObjUpdate: the resources to re-sync ("smart", "smartcmd", "smartschedule", ...; see SmartApi.sync). */
    @Override
    public void requestCheckSync(String listObjUpdate) {
        // The runnable is empty because nobody waits here: each kind's stored entities are
        // replaced as that kind's answer arrives.
        SmartApi.sync(service.getCloudController(), listObjUpdate, () -> { });
    }

    @Override
    public void setSmartLabel(String smartId, String label, RequestCallback<IoTSmart> callback) {
        // The body carries only the id and the new label; post saves the cloud's answer and hands
        // back the stored copy.
        if (known(smartId, callback)) send(IoTSmart.class, "update", callback, "id", smartId, "label", label);
    }

    @Override
    public void createSmart(String name, int time, int type, String location, RequestCallback<IoTSmart> callback) {
        // at falls back to the service's current location when location is null, and the owner is
        // the service's user; the three create methods differ only in the time or days fields.
        send(IoTSmart.class, "add", callback, "label", name, "time", time, "type", type, "location", at(location), "ownerId", service.getUserId());
    }

    @Override
    public void createSmartAutomation(String name, int type, int[] days, String location, RequestCallback<IoTSmart> callback) {
        send(IoTSmart.class, "add", callback, "label", name, "type", type, "days", days, "location", at(location), "ownerId", service.getUserId());
    }

    @Override
    public void createSmartScene(String name, int type, String location, RequestCallback<IoTSmart> callback) {
        send(IoTSmart.class, "add", callback, "label", name, "type", type, "location", at(location), "ownerId", service.getUserId());
    }

    /** Moves the stored schedule to the smart; the callback gets the smart. */
    @Override
    public void createSmartSchedule(String smartId, String scheduleId, RequestCallback<IoTSmart> callback) {
        if (!known(smartId, callback)) return;
        // The schedule is looked up in the store too, and a missing one is refused with the same
        // code 10.
        if (getSmartScheduleItem(scheduleId) == null) {
            refuse(callback, "no schedule " + scheduleId);
            return;
        }
        // post saves the updated schedule first, so this callback runs after the store holds it;
        // the caller then gets the smart reread from the store, not the schedule.
        send(IoTSmartSchedule.class, "update", new RequestCallback<IoTSmartSchedule>() {
            @Override
            public void onSuccess(IoTSmartSchedule result) {
                if (callback != null) callback.onSuccess(get(smartId));
            }

            @Override
            public void onFailure(int code, String message) {
                if (callback != null) callback.onFailure(code, message);
            }
        }, "id", scheduleId, "smartId", smartId);
    }

    @Override
    public void createSmartDeviceSchedule(String name, String smartId, int type, int channel, int[] deviceId, HashMap<Integer, int[]> map,
                                          RequestCallback<IoTSmartSchedule> callback) {
        if (known(smartId, callback)) {
            send(IoTSmartSchedule.class, "add", callback, "label", name, "smartId", smartId, "type", type, "channel", channel,
                    "deviceIds", deviceId, "values", map);
        }
    }

    /** One command set per device and smart: a second bind replaces the first one's map. */
    @Override
    public void bindDeviceSmartCmd(String deviceId, String smartId, HashMap<Integer, IoTTargetCmd> map, RequestCallback<IoTSmartCmd> callback) {
        if (!known(smartId, callback)) return;
        // The stored command set decides the verb: if device D already has set C1 for smart S, the
        // body carries id C1 and goes as update; with none it goes as add with a null id.
        IoTSmartCmd old = getDeviceSmartCmd(deviceId, smartId);
        send(IoTSmartCmd.class, old == null ? "add" : "update", callback, "id", old == null ? null : old.getId(), "smartId", smartId,
                "deviceId", deviceId, "targetCmds", map);
    }

    @Override
    public void unboundSmartCmd(String smartCmdId, RequestCallback<IoTSmartCmd> callback) {
        // No store check here: the removal is sent for any id, and a stored entity with it is
        // removed once the cloud answers.
        send(IoTSmartCmd.class, "remove", callback, "id", smartCmdId);
    }

    @Override
    public void bindSmartSchedule(String scheduleId, int time, int[] days, RequestCallback<IoTSmartSchedule> callback) {
        // Only the schedule is named, so there is no smart check; time and days replace the stored
        // values when the answer is saved.
        send(IoTSmartSchedule.class, "update", callback, "id", scheduleId, "time", time, "days", days);
    }

    @Override
    public void reboundSmartSchedule(String smartId, String scheduleId, int time, int[] days, RequestCallback<IoTSmartSchedule> callback) {
        if (known(smartId, callback)) send(IoTSmartSchedule.class, "update", callback, "id", scheduleId, "smartId", smartId, "time", time, "days", days);
    }

    @Override
    public void unboundSmartSchedule(String scheduleId, RequestCallback<IoTSmartSchedule> callback) {
        send(IoTSmartSchedule.class, "remove", callback, "id", scheduleId);
    }

    @Override
    public void unboundSmartDeviceSchedule(String scheduleId, RequestCallback<IoTSmartSchedule> callback) {
        // Same request as unboundSmartSchedule: device schedules share the schedule resource.
        unboundSmartSchedule(scheduleId, callback);
    }

    @Override
    public void bindSmartTrigger(IoTSmartTrigger trigger, RequestCallback<IoTSmartTrigger> callback) {
        // edit sends the whole trigger and chooses add or update by whether its id is null.
        if (known(trigger.getSmartId(), callback)) edit(trigger, callback);
    }

    @Override
    public void unboundSmartTrigger(String triggerKey, RequestCallback<IoTSmartTrigger> callback) {
        send(IoTSmartTrigger.class, "remove", callback, "id", triggerKey);
    }

    @Override
    public void bindSmartFeatureStairSwitch(IoTSmartStairSwitch stair, RequestCallback<IoTSmartStairSwitch> callback) {
        if (known(stair.getSmartId(), callback)) edit(stair, callback);
    }

    @Override
    public void bindSmartFeatureAirConditioner(IoTSmartAirConditioner ac, RequestCallback<IoTSmartAirConditioner> callback) {
        if (known(ac.getSmartId(), callback)) edit(ac, callback);
    }

    @Override
    public void bindSmartFeatureNotification(IoTSmartNotification n, RequestCallback<IoTSmartNotification> callback) {
        if (known(n.getSmartId(), callback)) edit(n, callback);
    }

    @Override
    public void bindSmartFeatureMotionNotDetected(IoTSmartMotionNotDetected m, RequestCallback<IoTSmartMotionNotDetected> callback) {
        if (known(m.getSmartId(), callback)) edit(m, callback);
    }

    @Override
    public void bindSmartFeatureReverseOnOff(IoTReverseOnOff switchNormal, RequestCallback<IoTReverseOnOff> callback) {
        // No smart check runs here, unlike the other feature binds; the entity goes straight to
        // edit.
        edit(switchNormal, callback);
    }

    @Override
    public <E> Collection<E> getAllAutomationFeature(Class<E> clazz) {
        // clazz serves as both the stored kind and the element type of the returned collection.
        return DeviceCache.getInstance().getAll(clazz, clazz);
    }

    @Override
    public Collection<IoTSmart> getSmartByType(int type) {
        return items(IoTSmart.class, "type", type);
    }

    @Override
    public Collection<IoTSmart> getSmartByOwner(String ownerId) {
        return items(IoTSmart.class, "ownerId", ownerId);
    }

    /** time is the hour, minutes the minute: the smart whose time is time * 100 + minutes on the same days. */
    @Override
    public IoTSmart findSmartByTime(int time, int minutes, int[] days) {
        // For time 7 and minutes 30 the match is a stored time of 730; days must hold the same
        // values in any order.
        return first(getAll(), s -> s.getTime() == time * 100 + minutes && sameDays(s.getDays(), days));
    }

    @Override
    public IoTSmartSchedule findSmartScheduleByTime(int time, int minutes, int[] days) {
        return first(getSmartSchedules(), s -> s.getTime() == time * 100 + minutes && sameDays(s.getDays(), days));
    }

    @Override
    public Collection<IoTSmartCmd> getSmartCmds(String smartId) {
        return items(IoTSmartCmd.class, "smartId", smartId);
    }

    @Override
    public IoTSmartCmd getDeviceSmartCmd(String deviceId, String smartId) {
        // The first matching command set in store order, or null when the device has none for this
        // smart.
        return first(getSmartCmds(smartId), c -> Objects.equals(c.getDeviceId(), deviceId));
    }

    @Override
    public IoTSmartTrigger getSmartTrigger(String smartId, String deviceId) {
        return first(getSmartTriggers(smartId), t -> Objects.equals(t.getDeviceId(), deviceId));
    }

    @Override
    public Collection<IoTSmartTrigger> getSmartTriggers(String smartId) {
        return items(IoTSmartTrigger.class, "smartId", smartId);
    }

    @Override
    public Collection<IoTSmartNotification> getSmartFeaturesNotifications(String ownerId) {
        return items(IoTSmartNotification.class, "ownerId", ownerId);
    }

    @Override
    public IoTSmartStairSwitch getSmartFeatureStairSwitch(String smartId) {
        return item(IoTSmartStairSwitch.class, "smartId", smartId);
    }

    @Override
    public IoTSmartAirConditioner getSmartFeatureAc(String smartId) {
        return item(IoTSmartAirConditioner.class, "smartId", smartId);
    }

    @Override
    public IoTSmartMotionNotDetected getSmartFeatureMotionNotDetected(String smartId) {
        return item(IoTSmartMotionNotDetected.class, "smartId", smartId);
    }

    @Override
    public IoTSmartNotification getSmartFeatureNotification(String smartId) {
        return item(IoTSmartNotification.class, "smartId", smartId);
    }

    @Override
    public Collection<IoTSmartTrigger> getSmartTriggerByDeviceId(String objectId) {
        return items(IoTSmartTrigger.class, "deviceId", objectId);
    }

    @Override
    public Collection<IoTSmartSchedule> getSmartSchedules() {
        return getAllAutomationFeature(IoTSmartSchedule.class);
    }

    @Override
    public IoTSmartSchedule getSmartScheduleItem(String id) {
        return item(IoTSmartSchedule.class, "id", id);
    }

    @Override
    public Collection<IoTSmartSchedule> getSmartSchedule(String smartId) {
        return items(IoTSmartSchedule.class, "smartId", smartId);
    }

    /** The last created (the store keeps the cloud's order). */
    @Override
    public IoTSmartSchedule getNewestSmartSchedule(String smartId) {
        ArrayList<IoTSmartSchedule> all = new ArrayList<>(getSmartSchedule(smartId));
        // Copied into a list so the last element can be taken; an empty result gives null.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Override
    public IoTReverseOnOff getSmartReverseOnOff(String ownerId) {
        return item(IoTReverseOnOff.class, "ownerId", ownerId);
    }

    @Override
    public Collection<IoTSmartTrigger> getAllTriggers() {
        return getAllAutomationFeature(IoTSmartTrigger.class);
    }

    /** Adds the entity when its id is null, else updates it. */
    @SuppressWarnings("unchecked")
    private <T> void edit(T entity, RequestCallback<T> callback) {
        // idOf reads the id field reflectively and throws IllegalArgumentException for a class
        // without one.
        post((Class<T>) entity.getClass(), SmartApi.idOf(entity) == null ? "add" : "update", json.toJson(entity), callback);
    }

    /** fields: name, value, ...; null values are left out. */
    private <T> void send(Class<T> kind, String verb, RequestCallback<T> callback, Object... fields) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Pairs are read two at a time, so an odd count throws at fields[i + 1] and a non-String
        // name throws ClassCastException; ("id", "x", "label", "y") becomes {id: x, label: y},
        // with the order kept by LinkedHashMap.
        for (int i = 0; i < fields.length; i += 2) {
            body.put((String) fields[i], fields[i + 1]);
        }
        post(kind, verb, json.toJson(body), callback);
    }

    private <T> void post(Class<T> kind, String verb, String body, RequestCallback<T> callback) {
        service.getCloudController().send(new SmartApi<T>(SmartApi.resource(kind) + "/" + verb, body, kind), new RequestCallback<T>() {
            @Override
            public void onSuccess(T result) {
                // The id is read from the cloud's answer, so on remove it is the answer's id, not
                // the caller's, that leaves the store.
                String id = SmartApi.idOf(result);
                if (verb.equals("remove")) {
                    DeviceCache.getInstance().remove(kind, id);
                } else {
                    DeviceCache.getInstance().save(result);
                    // Rereading by id hands the callback the stored copy, so later reads and the
                    // callback see the same entity.
                    result = item(kind, "id", id);
                }
                // A null callback is allowed: the store is still updated and nothing is reported.
                if (callback != null) callback.onSuccess(result);
            }

            @Override
            public void onFailure(int code, String message) {
                if (callback != null) callback.onFailure(code, message);
            }
        });
    }

    private boolean known(String smartId, RequestCallback<?> callback) {
        // A failed check has already reported code 10 to the callback, so the caller must send
        // nothing more.
        if (get(smartId) != null) return true;
        refuse(callback, "no smart " + smartId);
        return false;
    }

    private static void refuse(RequestCallback<?> callback, String message) {
        if (callback != null) callback.onFailure(UNKNOWN_ID, message);
    }

    private String at(String location) {
        // A null location becomes the service's current location id at the time of the call.
        return location != null ? location : service.getLocationId();
    }

    private static <E> E item(Class<E> kind, String field, Object value) {
        return DeviceCache.getInstance().getItem(kind, field, value);
    }

    private static <E> Collection<E> items(Class<E> kind, String field, Object value) {
        return DeviceCache.getInstance().getItems(kind, kind, field, value);
    }

    private static <E> E first(Collection<E> items, Predicate<E> match) {
        return items.stream().filter(match).findFirst().orElse(null);
    }

    private static boolean sameDays(int[] a, int[] b) {
        // Two null arrays count as the same days; one null and one not never match.
        if (a == null || b == null) return a == b;
        // Sorting clones leaves the caller's and the stored arrays in their order; {5, 1} equals
        // {1, 5}, but {1, 1, 5} differs from {1, 5} because repeated days count.
        int[] x = a.clone(), y = b.clone();
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }
}
