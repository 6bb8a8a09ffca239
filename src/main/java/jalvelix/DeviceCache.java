package jalvelix;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.dao.IoTDaoStore;
import rogo.iot.module.platform.entity.IoTElmStateBlock;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;

/**
 * The local data: the platform's store (devices, groups, locations, product models as the cloud
 * sync saves them) and the object states of the devices, which live only here, one per eid.
 * Ids and models are read from the store, so they follow every change to it.
 */
public class DeviceCache {
    private static final String TAG = "DeviceCache";
    private static final int DATABASE_VERSION = 1;
    /** Target types of getCachedIds slot 3; RogoServiceCore passes 2 (location) itself. */
    private static final int TARGET_DEVICE = 0, TARGET_GROUP = 1;

    public static StateDecoder stateDecoder = new StateDecoder();
    /**
     * Keyed by eid. Each state carries the uuid it was built for, so objStateOf can tell when an
     * eid now belongs to another device. Only touched inside synchronized methods.
     */
    private static final HashMap<Integer, IoTObjState> objStates = new HashMap<>();
    /**
     * Per uuid, readings keyed by time in the high 32 bits and attribute id in the low 32.
     */
    private static final HashMap<String, TreeMap<Long, int[]>> sensorLogs = new HashMap<>();

    public static IoTDaoStore getInstance() {
        return IoTPlatform.facDaoStore();
    }

    public static int getDatabaseVersion() {
        return DATABASE_VERSION;
    }

    /** Rebuilds the object states from the stored devices (their values start empty). */
    public static synchronized void init() {
        objStates.clear();
        for (Device device : getInstance().getAll(Device.class, Device.class)) {
            objStateOf(device);
        }
        ILogR.D(TAG, "init", objStates.size());
    }

    public static Device findDevice(String uuid) {
        return getInstance().getItem(Device.class, "uuid", uuid);
    }

    public static IoTProductModel getProductModel(String modelId) {
        return getInstance().getItem(IoTProductModel.class, "modelId", modelId);
    }

    /**
     * The addressing of a device or group, as RogoServiceCore reads it:
     * [0] target id: the device's eid, or the group's address;
     * [1] endpoint id: the eid the message goes to, that of the device carrying the target's
     *     traffic (its root or gateway when it has one, else the device itself; the group address
     *     for a group);
     * [2] unused (0);
     * [3] target type: 0 device, 1 group (2, location, RogoServiceCore passes itself);
     * [4] element: the device's first element (its eid when it has none); the group address.
     * Null when no device or group has this uuid.
     */
    public static int[] getCachedIds(String uuid) {
        Device device = findDevice(uuid);
        if (device != null) {
            return getIds(device);
        }
        Group group = getInstance().getItem(Group.class, "uuid", uuid);
        // A group uses its address in every slot except the unused one and the type.
        return group != null ? new int[]{group.getEid(), group.getEid(), 0, TARGET_GROUP, group.getEid()} : null;
    }

    /** getCachedIds' array for this device. */
    public static int[] getIds(Device device) {
        int[] elements = device.getElementIds();
        // The carrier is looked up in the store on every call.
        return new int[]{device.getEid(), carrier(device).getEid(), 0, TARGET_DEVICE,
                elements != null && elements.length > 0 ? elements[0] : device.getEid()};
    }

    /** getCachedIds' array, for devices only. */
    public static int[] getDeviceAddress(String uuid) {
        Device device = findDevice(uuid);
        return device != null ? getIds(device) : null;
    }

    /**
     * The id the device's messages are sent to on the local network: the uuid of the device
     * carrying its traffic (see getCachedIds slot 1). An unknown uuid is its own id.
     */
    public static String getDeviceId(String uuid) {
        Device device = findDevice(uuid);
        return device != null ? carrier(device).getUuid() : uuid;
    }

    public static String getDeviceIdByEid(int eid) {
        Device device = getInstance().getItem(Device.class, "eid", eid);
        return device != null ? carrier(device).getUuid() : null;
    }

    public static synchronized IoTObjState getObjState(int eid) {
        Device device = getInstance().getItem(Device.class, "eid", eid);
        return device != null ? objStateOf(device) : null;
    }

    /**
     * Keeps values (an attribute's value array, attribute id first) in element id's state block of
     * the device, through StateUtil.merge: returns values when they changed the block, else null.
     */
    public static synchronized int[] cacheValue(String uuid, int id, int[] values) {
        Device device = findDevice(uuid);
        // Null or empty values change nothing and report no change.
        if (device == null || values == null || values.length == 0) {
            return null;
        }
        IoTObjState state = objStateOf(device);
        IoTElmStateBlock block = state.getElementState(id);
        if (block == null) {
            block = new IoTElmStateBlock(id);
            state.addIoTElementState(block);
        }
        return StateUtil.merge(block, values);
    }

    /** Keeps readings {time, attribute id, value...} of the device's sensor log (one per time and attribute). */
    public static synchronized void cacheSensorLog(String uuid, List<int[]> readings) {
        TreeMap<Long, int[]> log = sensorLogs.computeIfAbsent(uuid, k -> new TreeMap<>());
        for (int[] r : readings) {
            // Key = time << 32 | attribute as unsigned, so a reading with the same time and
            // attribute replaces the earlier one. Example: time 5, attribute 3 gives 21474836483.
            // Each reading needs at least two ints.
            log.put((long) r[0] << 32 | r[1] & 0xffffffffL, r);
        }
    }

    /** The kept readings of the device with from <= time <= to, of the attribute (0: all); null when none. */
    public static synchronized IoTLogSensor getSensorLog(String uuid, int from, int to, int attribute) {
        TreeMap<Long, int[]> log = sensorLogs.get(uuid);
        // subMap throws when its from key exceeds its to key, so an inverted range returns null
        // first.
        if (log == null || from > to) {
            return null;
        }
        IoTLogSensor found = new IoTLogSensor(uuid, from, to);
        // Runs from (from, attribute 0) to (to, attribute 0xffffffff) inclusive, so every
        // attribute at both boundary times is included.
        for (int[] r : log.subMap((long) from << 32, true, (long) to << 32 | 0xffffffffL, true).values()) {
            if (attribute == 0 || r[1] == attribute) {
                found.getReadings().add(r);
            }
        }
        // Gives null rather than an empty log.
        return found.getReadings().isEmpty() ? null : found;
    }

    public static void cacheValues(String uuid, int[] ids, int[] values) {
        // The same values go to every listed element. Each merge is a separate locked call.
        for (int id : ids) {
            cacheValue(uuid, id, values);
        }
    }

    private static Device carrier(Device device) {
        // The root is preferred over the gateway. Only one hop is taken, and a carrier uuid not in
        // the store falls back to the device itself.
        String carrierUuid = device.getRootUuid() != null ? device.getRootUuid() : device.getGatewayUuid();
        Device carrier = carrierUuid != null ? findDevice(carrierUuid) : null;
        return carrier != null ? carrier : device;
    }

    /** The device's state, made (one empty block per element) when missing or held by another uuid. */
    private static IoTObjState objStateOf(Device device) {
        IoTObjState state = objStates.get(device.getEid());
        // An eid now held by another uuid gets a fresh state, so it never shows the previous
        // device's values.
        if (state == null || !Objects.equals(state.getId(), device.getUuid())) {
            state = new IoTObjState(device.getUuid());
            int[] elements = device.getElementIds() != null ? device.getElementIds() : new int[0];
            for (int elm : elements) {
                state.addIoTElementState(new IoTElmStateBlock(elm));
            }
            // the element its commands and getters use
            state.setNwkAddr(getIds(device)[4]);
            objStates.put(device.getEid(), state);
        }
        return state;
    }
}
