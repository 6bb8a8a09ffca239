package jalvelix;

import static rogo.iot.module.platform.entity.IoTElmStateBlock.DIM;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.FAN_SPEED;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.FAN_SWING;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.HSV;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.KELVIN;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.LOCK;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.MODE;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.ON_OFF;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.OPEN_CLOSE;
import static rogo.iot.module.platform.entity.IoTElmStateBlock.TEMP_SET;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoT3rdCameraInfo;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTIrRemote;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;
import rogo.iot.module.rogocore.sdk.handler.ControlHandler;

/**
 * Device, group and scene control through the service's senders. A command writes attributes: a
 * frame carries one, as the values {attribute id, value...} that IoTElmStateBlock keeps and reads
 * back (its format byte is that attribute id). A command of several attributes sends a frame for
 * each, the power last, and its callback hears once: the first failure or timeout, else the last
 * success. Devices are reached over the local network (the cloud when that fails), groups and the
 * location over the cloud. An id that is no device, group or the location ends in FailureByInput
 * with code 10; inputs that do not fit end in FailureByInput with code 2.
 */
public class ControlHandlerImpl implements ControlHandler {
    /** Attribute ids IoTElmStateBlock has no name for: commands whose state is not read back. */
    public static final int IR_CMD = 0x20, KEY_CODE = 0x21, NORMAL_MODE = 0x22, MOTOR_MOVE = 0x23, MOTOR_TYPE = 0x24,
            MOTOR_CALIB = 0x25, SCENE = 0x26;
    /** Device settings {SETTING, type, data...}, read back by IoTElmStateBlock.getB7 (IoTObjState.getEqSetting). */
    public static final int SETTING = 0xB7, EQUALIZER = 1;
    /**
     * These are the result codes sent with FailureByInput: 10 for an id that is not found, 2 for
     * input that does not fit.
     */
    private static final int UNKNOWN_ID = 10, BAD_INPUT = 2;

    private final SmartService service;

    public ControlHandlerImpl(SmartService service) {
        this.service = service;
    }

    @Override
    public void activeScenario(String scenario, AckStatusCallback callback) {
        Location location = DeviceCache.getInstance().getItem(Location.class, "uuid", service.getLocationId());
        if (location == null || scenario == null) {
            // The location is checked before the scenario, so a missing location reports 10 even
            // when scenario is null.
            fail(callback, location == null ? UNKNOWN_ID : BAD_INPUT);
            return;
        }
        // The scene name goes as a text attribute (see text) to the whole location.
        service.controlLocation(location, SCENE, 0, false, callback, text(SCENE, scenario));
    }

    @Override
    public void sendAndroidKeyCode(IoTDevice object, int keyCode, AckStatusCallback callback) {
        Device device = object == null ? null : DeviceCache.findDevice(object.getUuid());
        if (device == null) {
            fail(callback, UNKNOWN_ID);
            return;
        }
        // Device commands try the local network first, so discovery starts before sending.
        service.discoverLocationDevices();
        // Index 4 of the device's ids is the element that receives the key code.
        service.controlDeviceByEid(device, DeviceCache.getIds(device)[4], new int[]{KEY_CODE, keyCode}, callback);
    }

    @Override
    public void controlGroupPower(String groupId, boolean power, int brightness, AckStatusCallback callback) {
        Group group = DeviceCache.getInstance().getItem(Group.class, "uuid", groupId);
        if (group == null) {
            fail(callback, UNKNOWN_ID);
            return;
        }
        // Two frames are sent, brightness first and power last. The callback hears once through
        // join.
        AckStatusCallback[] acks = join(callback, 2);
        service.controlGroup(group, DIM, 0, false, acks[0], DIM, brightness);
        service.controlGroup(group, ON_OFF, 0, false, acks[1], ON_OFF, power ? 1 : 0);
    }

    @Override
    public void controlDevicePower(String objectId, int channelIndex, boolean power, AckStatusCallback callback) {
        write(objectId, new int[]{channelIndex}, callback, onOff(power));
    }

    @Override
    public void controlDevicePower(String objectId, int[] channelIndex, boolean power, AckStatusCallback callback) {
        // An empty array counts as null, so the command goes to the device's first element.
        write(objectId, channelIndex != null && channelIndex.length > 0 ? channelIndex : null, callback, onOff(power));
    }

    @Override
    public void controlDevicePower(IoTDevice light, boolean power, AckStatusCallback callback) {
        write(light == null ? null : light.getUuid(), null, callback, onOff(power));
    }

    @Override
    public void controlIr(String objectId, int cmd, AckStatusCallback callback) {
        write(objectId, null, callback, new int[]{IR_CMD, cmd});
    }

    @Override
    public void controlMode(String objectId, int mode, AckStatusCallback callback) {
        write(objectId, null, callback, new int[]{MODE, mode});
    }

    @Override
    public void controlTempSet(String objectId, int temp, AckStatusCallback callback) {
        write(objectId, null, callback, new int[]{TEMP_SET, temp});
    }

    @Override
    public void controlFanSpeed(String objectId, int speed, AckStatusCallback callback) {
        write(objectId, null, callback, new int[]{FAN_SPEED, speed});
    }

    @Override
    public void controlFanSwing(String objectId, int force, AckStatusCallback callback) {
        write(objectId, null, callback, new int[]{FAN_SWING, force});
    }

    @Override
    public void controlAc(String objectId, boolean power, int mode, int temp, int speed, AckStatusCallback callback) {
        // This sends four frames (mode, temperature, fan speed, then power) under one callback.
        write(objectId, null, callback, new int[]{MODE, mode}, new int[]{TEMP_SET, temp}, new int[]{FAN_SPEED, speed}, onOff(power));
    }

    /** hsv as given (hue, saturation[, value]), each rounded: IoTElmStateBlock.getHsv reads them back. */
    @Override
    public void controlLightHsv(String objectId, boolean power, float[] hsv, AckStatusCallback callback) {
        if (hsv == null) {
            fail(callback, BAD_INPUT);
            return;
        }
        // For example, {120.4f, 50f} becomes {HSV, 120, 50}. An empty hsv sends just {HSV}.
        int[] values = new int[hsv.length + 1];
        values[0] = HSV;
        for (int i = 0; i < hsv.length; i++) {
            values[i + 1] = Math.round(hsv[i]);
        }
        write(objectId, null, callback, values, onOff(power));
    }

    /** dim 0..1000, kelvin in K, as IoTObjState.getDim/getKelvin read them. */
    @Override
    public void controlDimKelvin(String objectId, boolean power, int dim, int kelvin, AckStatusCallback callback) {
        // For a device, channels lists every element, so all its channels change. For a group or
        // the location it is null, and write ignores it there.
        write(objectId, channels(objectId), callback, new int[]{DIM, dim}, new int[]{KELVIN, kelvin}, onOff(power));
    }

    /** dim and kelvin as sliders 0..1, the inverse of IoTObjState.getDimSlide/getKelvinSlide. */
    @Override
    public void controlDimKelvin(String objectId, boolean power, float dim, float kelvin, AckStatusCallback callback) {
        controlDimKelvin(objectId, power, dimOf(dim), kelvinOf(kelvin), callback);
    }

    @Override
    public void controlDim(String objectId, boolean power, int dim, AckStatusCallback callback) {
        write(objectId, channels(objectId), callback, new int[]{DIM, dim}, onOff(power));
    }

    @Override
    public void controlDim(String objectId, boolean power, float dim, AckStatusCallback callback) {
        controlDim(objectId, power, dimOf(dim), callback);
    }

    @Override
    public void controlBrightness(String objectId, boolean power, boolean brightness, AckStatusCallback callback) {
        write(objectId, null, callback, new int[]{NORMAL_MODE, brightness ? 1 : 0}, onOff(power));
    }

    @Override
    public void controlKelvin(String objectId, boolean power, int kelvin, AckStatusCallback callback) {
        write(objectId, channels(objectId), callback, new int[]{KELVIN, kelvin}, onOff(power));
    }

    @Override
    public void controlKelvin(String objectId, boolean power, float kelvin, AckStatusCallback callback) {
        controlKelvin(objectId, power, kelvinOf(kelvin), callback);
    }

    @Override
    public void controlMotorCurtain(String objectId, boolean power, int data, AckStatusCallback callback) {
        write(objectId, null, callback, new int[]{OPEN_CLOSE, data}, onOff(power));
    }

    @Override
    public void controlMovingMotor(String objectId, boolean power, int data, AckStatusCallback callback) {
        write(objectId, null, callback, new int[]{MOTOR_MOVE, data}, onOff(power));
    }

    @Override
    public void controlLock(String objectId, int commandLockDo, AckStatusCallback callback) {
        write(objectId, null, callback, new int[]{LOCK, commandLockDo});
    }

    @Override
    public void setMotorType(String objectId, int commandMotor, AckStatusCallback callback) {
        write(objectId, null, callback, new int[]{MOTOR_TYPE, commandMotor});
    }

    @Override
    public void calibMotor(String objectId, int commandCallib, AckStatusCallback callback) {
        write(objectId, null, callback, new int[]{MOTOR_CALIB, commandCallib});
    }

    /**
     * The default entry of the cloud's IR library (the lowest id) for the device's product: its
     * devType is the category, its manufacturer the brand, its sub type the model.
     */
    @Override
    public void getDeviceRemote(String objectId, RequestCallback<IoTIrRemote> callback) {
        Device device = DeviceCache.findDevice(objectId);
        int[] product = device == null ? null : device.getProductInfos();
        // A product with fewer than three values counts as an unknown id.
        if (product == null || product.length < 3) {
            callback.onFailure(UNKNOWN_ID, "no device with a product of that id");
            return;
        }
        service.getCloudController().send(new IrDefaultLibraryApi(product[1], product[0], product[2]) {
        }, new RequestCallback<HashMap<Integer, IrRemoteData>>() {
            @Override
            public void onSuccess(HashMap<Integer, IrRemoteData> library) {
                if (library == null || library.isEmpty()) {
                    callback.onFailure(404, "no remote in the library");
                    return;
                }
                // TreeMap sorts the keys, so firstEntry is the lowest id. HashMap iteration order
                // would be arbitrary.
                Map.Entry<Integer, IrRemoteData> first = new TreeMap<>(library).firstEntry();
                IrRemoteData remote = first.getValue();
                callback.onSuccess(new IoTIrRemote(objectId, first.getKey(), remote.getProtocol(), remote.getName(), remote.getCodes()));
            }

            @Override
            public void onFailure(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    /** The "cameraInfo" of the device's cloud record (device/get/<id>); 404 when it has none. */
    @Override
    public void get3rdCameraInfo(String objectId, RequestCallback<IoT3rdCameraInfo> callback) {
        service.getCloudController().send(new GetApiRequest<IoT3rdCameraInfo>(objectId) {
            @Override
            protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
                return String.format(ApiConfig.baseUrl + "device/get/%s?key=%s", getDeviceId(), key);
            }

            @Override
            protected void onResult(String result) {
                JSONObject camera = new JSONObject(result).optJSONObject("cameraInfo");
                if (camera == null) {
                    // A record without cameraInfo ends as a 404 error, not as a null result.
                    onError(404, "no camera info");
                } else {
                    setResult(service.getJsonHelper().fromJson(camera.toString(), IoT3rdCameraInfo.class));
                }
            }
        }, callback);
    }

    @Override
    public void setDeviceSetting(String objectId, int type, int[] value, AckStatusCallback callback) {
        // For example, type 1 with value {3, 4} sends {0xB7, 1, 3, 4}. A null value sends {0xB7,
        // type}.
        int[] values = new int[2 + (value == null ? 0 : value.length)];
        values[0] = SETTING;
        values[1] = type;
        if (value != null) {
            System.arraycopy(value, 0, values, 2, value.length);
        }
        write(objectId, null, callback, values);
    }

    @Override
    public void setEqualizerSetting(String objectId, int[] value, AckStatusCallback callback) {
        setDeviceSetting(objectId, EQUALIZER, value, callback);
    }

    @Override
    public void controlDeviceAttribute(String objectId, int[] key, int[] value, AckStatusCallback callback) {
        // Keys and values pair by index. An empty list must be rejected, because write would send
        // nothing and join(…, 0) would never answer the callback.
        if (key == null || value == null || key.length == 0 || key.length != value.length) {
            fail(callback, BAD_INPUT);
            return;
        }
        int[][] attrs = new int[key.length][];
        for (int i = 0; i < key.length; i++) {
            attrs[i] = new int[]{key[i], value[i]};
        }
        write(objectId, null, callback, attrs);
    }

    /** Shows the device's first element; command is as for the four-argument form. */
    @Override
    public void locatePositionDevice(String objectId, int command, SuccessStatus callback) {
        int[] ids = DeviceCache.getCachedIds(objectId);
        // With no cached ids the channel is 0. Otherwise it is index 4 of the ids, as in
        // sendAndroidKeyCode.
        locatePositionDevice(objectId, command, ids == null ? 0 : ids[4], callback);
    }

    /**
     * command: the seconds the device shows where it is, which is also how long its answer is
     * awaited (30 s when not positive); the frame carries the device and the channel (element).
     */
    @Override
    public void locatePositionDevice(String objectId, int command, int channel, SuccessStatus callback) {
        service.discoverLocationDevices();
        service.requestLocatePosition(objectId, channel, command, callback);
    }

    /** selfCheck non-zero asks for the factory test; a success reply gives an empty map, then the report (requestSelfTest). */
    @Override
    public void requestSelfTestDevice(String objectId, int selfCheck, int channelIndex,
                                      RequestCallback<HashMap<String, IoTSelfTestResult>> callback) {
        service.discoverLocationDevices();
        service.requestSelfTest(selfCheck != 0, objectId, channelIndex, 0, callback);
    }

    /**
     * Asks the device's network node for its state (sendDeviceQuery with {selfCheck, channel}) and
     * gives what each element reported, by element id (channel 0: every element). The reply carries
     * int arrays {element, attribute id, value...}.
     */
    @Override
    public void requestSelfTestDeviceNwk(String objectId, int selfCheck, int channelIndex,
                                         RequestCallback<HashMap<String, IoTSelfTestResult>> callback) {
        if (DeviceCache.getCachedIds(objectId) == null) {
            callback.onFailure(UNKNOWN_ID, "Caching not found");
            return;
        }
        service.discoverLocationDevices();
        // The answer is awaited for 30 s. A timeout is reported as code 20, any other failure with
        // its result code.
        service.sendDeviceQuery(objectId, new int[]{selfCheck, channelIndex}, new AckStatusCallback(30000L) {
            @Override
            public void onStatus(int ackId, IoTAckStatus status, int result) {
                if (status == IoTAckStatus.RepliedStatusSuccess) {
                    callback.onSuccess(results(getPayload(), channelIndex));
                } else {
                    callback.onFailure(status == IoTAckStatus.Timeout ? 20 : result, status.name());
                }
            }
        });
    }

    private static HashMap<String, IoTSelfTestResult> results(byte[] payload, int channel) {
        HashMap<String, IoTSelfTestResult> results = new HashMap<>();
        MsgBlockParser parser = new MsgBlockParser();
        parser.parse(payload, 0);
        // The loop stops at the first array with fewer than two values. For example, {2, ON_OFF,
        // 1} is stored under "2" as states[ON_OFF] = {ON_OFF, 1}. If an element repeats an
        // attribute, the last value wins.
        for (int[] state = parser.getIntArray(); state.length >= 2; state = parser.getIntArray()) {
            int element = state[0];
            if (channel == 0 || element == channel) {
                results.computeIfAbsent(String.valueOf(element), k -> new IoTSelfTestResult(element))
                        .getStates().put(state[1], Arrays.copyOfRange(state, 1, state.length));
            }
        }
        return results;
    }

    /**
     * Sends each attribute to objectId: the location or a group (controlGroupOrLocation), or a
     * device's elements (controlDeviceWithValue for one, controlDeviceWithExtra for several), or its
     * first element when elements is null (controlDevice).
     */
    private void write(String objectId, int[] elements, AckStatusCallback callback, int[]... attrs) {
        // The location is matched by id before the cache lookup, so it needs no cached ids.
        boolean isLocation = objectId != null && objectId.equals(service.getLocationId());
        if (!isLocation && (objectId == null || DeviceCache.getCachedIds(objectId) == null)) {
            fail(callback, UNKNOWN_ID);
            return;
        }
        // An id with cached ids but no Device is taken as a group.
        boolean isGroup = !isLocation && DeviceCache.findDevice(objectId) == null;
        if (!isLocation && !isGroup) {
            // Only devices need discovery, because groups and the location go over the cloud.
            service.discoverLocationDevices();
        }
        AckStatusCallback[] acks = join(callback, attrs.length);
        for (int i = 0; i < attrs.length; i++) {
            int[] v = attrs[i];
            if (isLocation || isGroup) {
                // Groups and the location ignore elements. Every frame goes to the whole target.
                service.controlGroupOrLocation(objectId, isLocation, v[0], 0, false, acks[i], v);
            } else if (elements == null) {
                service.controlDevice(objectId, v[0], false, acks[i], v);
            } else if (elements.length == 1) {
                service.controlDeviceWithValue(objectId, elements[0], v[0], false, acks[i], v);
            } else {
                service.controlDeviceWithExtra(objectId, elements, v[0], false, acks[i], v);
            }
        }
    }

    /** n ack waits for one callback, which hears once: the first failure or timeout, else the last success. */
    static AckStatusCallback[] join(AckStatusCallback callback, int n) {
        AckStatusCallback[] acks = new AckStatusCallback[n];
        // A null callback or a single frame needs no joining, so every slot holds the callback
        // itself, possibly null.
        if (callback == null || n == 1) {
            Arrays.fill(acks, callback);
            return acks;
        }
        // The count sits in an array so the anonymous callbacks can change it, and the lock keeps
        // concurrent acks from racing on it.
        int[] left = {n};
        for (int i = 0; i < n; i++) {
            acks[i] = new AckStatusCallback(callback.getTimeout()) {
                @Override
                public void onStatus(int ackId, IoTAckStatus status, int result) {
                    synchronized (left) {
                        // A success decrements the count, and only the one that reaches 0 passes.
                        // A failure passes at once. Setting left to 0 then silences every later
                        // ack.
                        if (left[0] == 0 || (status == IoTAckStatus.RepliedStatusSuccess && --left[0] > 0)) {
                            return;
                        }
                        left[0] = 0;
                    }
                    // The reporting ack's payload is copied onto the callback before onStatus, so
                    // the callback reads that frame's reply.
                    callback.setPayload(getPayload());
                    callback.onStatus(ackId, status, result);
                }
            };
        }
        return acks;
    }

    private static void fail(AckStatusCallback callback, int code) {
        if (callback != null) {
            // The failure is reported at once without sending anything, with ackId -1 because no
            // message exists.
            callback.onStatus(-1, IoTAckStatus.FailureByInput, code);
        }
    }

    /** Every element of a device, for the commands that control all its channels; null for anything else. */
    private static int[] channels(String objectId) {
        Device device = DeviceCache.findDevice(objectId);
        int[] elements = device == null ? null : device.getElementIds();
        // An empty element list counts as none.
        return elements != null && elements.length > 0 ? elements : null;
    }

    private static int[] onOff(boolean power) {
        return new int[]{ON_OFF, power ? 1 : 0};
    }

    private static int dimOf(float slide) {
        // The slider is clamped to 0..1 and then scaled. For example, 0.5 gives 500, and 1.7 gives
        // 1000.
        return Math.round(Math.max(0f, Math.min(1f, slide)) * 1000);
    }

    private static int kelvinOf(float slide) {
        // 0 gives 2700 K, 0.5 gives 4600 K (2700 + 1900), and 1 gives 6500 K.
        return 2700 + Math.round(Math.max(0f, Math.min(1f, slide)) * 3800);
    }

    /** {attribute, byte length, bytes two to a word, high octet first}: a string as StateDecoder reads one. */
    static int[] text(int attr, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The word count rounds up: "abc" gives {attr, 3, 0x6162, 0x6300}, with the last low octet
        // left 0.
        int[] values = new int[2 + (b.length + 1) / 2];
        values[0] = attr;
        values[1] = b.length;
        for (int i = 0; i < b.length; i++) {
            // The & 0xff stops a byte of 0x80 or more from sign-extending into the high bits.
            values[2 + i / 2] |= (b[i] & 0xff) << (i % 2 == 0 ? 8 : 0);
        }
        return values;
    }
}
