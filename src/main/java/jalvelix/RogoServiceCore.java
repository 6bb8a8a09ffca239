package jalvelix;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.entity.IoTDevice;
import rogo.iot.module.rogocore.sdk.entity.IoTGroup;
import rogo.iot.module.rogocore.sdk.entity.IoTLocation;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;
import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;

/**
 * Core service: builds device, group and location commands and sends them
 * locally or via the cloud.
 */
public abstract class RogoServiceCore extends AppServiceBase{

    private final String TAG = "RogoServiceCore";
	private AckCallbackManager ackManager;
	private final Object builderLock = new Object();
	private MsgBlockBuilder commandBuilder;
	private HashMap<String, IoTDevice> deviceMap;
	protected static String getDeviceCmdTopic(){
		return "%s/%s/dev/%s/cmd";
	}

	protected static String getDeviceEidCmdTopic(){
		return "%s/%s/dev/%s/%d/cmd";
	}
	
	protected static String getGroupCmdTopic(){
		return "%s/%s/loc/%s/%d/cmd";
	}
	
	@Override
	public void run() {
		super.run();
		ackManager = new AckCallbackManager();
		deviceMap = new HashMap<String, IoTDevice>();
		commandBuilder = new MsgBlockBuilder();
		// The builder is created once per run(), with the app id as its body and message type 16.
		// Every send path reuses it, which is why it is guarded by builderLock.
		commandBuilder.setBody(getAppIdBytes());
		commandBuilder.setMsgType((byte) 16);
	}

	public String getGatewayId() {
		return getCloudController().getGatewayId();
	}

	public int getProtocolVersion(){
		return 7;
	}
	/**
	 *  sign out and clear app data
	 */
	@Override
	protected void signOutAndClearAppData() {
		ILogR.D(TAG, "signOut");
		getCloudController().signOut();
		AppPrefs.getInstance().clearPref();
		IoTPlatform.resetAppData();
	}
	
	/**
	 * device removed; if it is this local device, sign out and exit
	 */
	@Override
	public void onDeviceRemoved(Device iotDevice, boolean isSelf) {
		if(isSelf){	
			IoTServiceDevice iotDevService = getDeviceService();
			// Only a removal of this local device, matched by MAC, signs out and schedules process
			// exit. The 1000 ms delay lets the sign-out calls run before resetAppData and exit.
			if(null != iotDevService && iotDevService.getLocalDevMac().equals(iotDevice.getMac()) ){
				signOutAndClearAppData();
				iotDevService.signOut();
	        	IoTPlatform.facRunnableHandler().postDelayed(()->{
	        		IoTPlatform.resetAppData();
	        		exitProcess();
	        	}, 1000);
			}
		}
	}
	
	protected static void exitProcess(){
		Runtime.getRuntime().exit(0);
	}

	public abstract void fetchDevices(String userId, boolean force, RequestCallback<Device> callback);


	/*********************************** Send To Cloud And Replied From Cloud *****************************************************/

	@Override
	public void replyCloudConfigAck(String deviceId, String ackKey) {
	    // The trailing true is passed to the ack manager's get for this key. Lookup is by
	    // ackKey, and the deviceId bytes become the callback payload before the success is
	    // reported with result 0.
	    AckStatusCallback callback = getAckManager().get(ackKey, AckStatusCallback.class, true);
		if(null != callback){
		    callback.setPayload(deviceId.getBytes());
		    callback.onStatus(callback.getAckId(), IoTAckStatus.RepliedStatusSuccess, 0);
        }else{
            ILogR.D(TAG,"not found ack status call for cloud config ", ackKey);
        }
	}


	public void addDevice(Device iotDevice, int timeout, RequestCallback<Device> callback) {
        // The cloud add proceeds only when isCloudReady() is true; otherwise the caller gets error
        // 23. The location and partner id are stamped onto the device before sending, with the
        // partner id defaulting to "RG".
        if(isCloudReady()){
            if(null != iotDevice){
                iotDevice.setLocationId(getRootId());
                iotDevice.setPartnerId(AppPrefs.getInstance().getString("app_partner_id", "RG"));
                getCloudController().addDevice(iotDevice,timeout, new EntityCallback<Device>() {

                    @Override
                    public void onSuccess(Device result) {
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFailure(int errorKey, String errorMessage) {
                        ILogR.D("DeviceAddCallback request cloud failure", errorKey, errorMessage);
                        callback.onFailure(errorKey, errorMessage);
                    }
                });
            }else{
                // Error 2 is reported for a null device. The root id is not checked here.
                callback.onFailure(2, "device iot is null or root id is not exist");
            }
        }else{
            ILogR.D("IOTMSG_NOTREADY", "Cloud Message Not Ready");
            callback.onFailure(23, "Cloud Message Not Ready");
        }
	}
	
    /**
     * user key from the config, or the gateway id when none is stored
     */
	public String getCurrentUserKey(){
		String userKey = AppPrefs.getUserKey();
		// A user key is required to format every command topic. The gateway id serves as the key
		// only when none is stored.
		if(userKey == null){
			userKey = getCloudController().getGatewayId();
		}
		return userKey;
	}
	
	/**
     * root location id from the cloud controller
     */
	public String getRootId(){
		return getCloudController().getRootId();
	}
	
	/**
	 * user id of the signed-in account
	 */
	public String getUserId(){
		return IoTAuthHandler.instance().getUserId();
	}
	

	/*********************************** Send Device Message *****************************************************/

	public void onDeviceStatus(String uuid, int status) {}
	
	public void onDeviceEvent(String uuid, int event) {}

	@Override
	public boolean controlDeviceMulti(String uuid, int[] values, int[] key) {
		int[] caching = DeviceCache.getCachedIds(uuid);
		if (caching != null) {
			// The single commandBuilder is shared, so everything from startMsg to finish must run
			// under builderLock. Another thread starting a message in between would corrupt this one.
			synchronized (builderLock) {
				// Unlike its siblings, this method reads the cache before taking builderLock. Only the
				// build and send are guarded.
				int messageId = nextSequence();
				commandBuilder.startMsg((byte)9, (byte)1, (byte)0, messageId).setValues(key);
				commandBuilder.setTarget(caching[0],caching[3],values);
				sendDeviceCmd(DeviceCache.getDeviceId(uuid), caching[1], commandBuilder.finish(), false);

				// Caches the value for each element of values against the same key array. The
				// command itself was sent with values as the target list and key as the payload.
				for (int value : values) {
					DeviceCache.cacheValue(uuid, value, key);
				}
			}
			return true;
		} else {
			return false;
		}
	}
	@Override
	public boolean controlDeviceLevel(String uuid, int[] key, int value) {
		synchronized (builderLock) {
			int[] caching = DeviceCache.getCachedIds(uuid);
			if (caching != null) {
				commandBuilder.startMsg((byte)9, (byte)1, (byte)0, nextSequence()).setValuePair(value, 0).setValues(key);
				commandBuilder.setTarget(caching[0],caching[3],new int[] { caching[4] });
				sendGroupCmdLocal(caching[1], commandBuilder.finish());
				return true;
			} else {
				return false;
			}
		}
	}
	@Override
	public boolean controlBroadcast(String target, int[] data, int key) {
		synchronized (builderLock) {
			commandBuilder.startMsg((byte)9, (byte)1, (byte)0, nextSequence()).setValuePair(key, 0).setValues(data);
			// 49152 is used both as the target id and as the group address here, the same as in
			// controlLocation and controlGroupOrLocation. The method returns false even after
			// sending.
			commandBuilder.setTarget(49152, 2, new int[]{49152});
			sendGroupCmdLocal(49152, commandBuilder.finish());
		}
		return false;
	}
	/**
	 * send data to a single device endpoint
	 */
	public void controlDevice(String uuid, int value_format, boolean toCloud, AckStatusCallback ackStatusCallback, int... value_data) {
		synchronized (builderLock) {
			int[] caching = DeviceCache.getCachedIds(uuid);
			ILogR.D(TAG, "controlDevice1", uuid, value_format, Arrays.toString(caching));
			if (caching != null) {
				// When hasEidDevice is true for this endpoint, the raw values go straight to the
				// device service. No message is built, no ack is registered and nothing is cached,
				// so ackStatusCallback is never invoked on this path.
				if (hasEidDevice(caching[1])) {
					//data pass-through.
					getDeviceService().controlDevice(caching[1], caching[0], new int[]{caching[4]},value_data);
				} else {
					int messageId = nextSequence();
					// putAckCallback ignores a null callback, so the call is safe without a
					// separate null check.
					putAckCallback(messageId, ackStatusCallback);
					// Message type 10 is used only when a callback is given, so the callback is
					// stored under messageId before the send. A fast reply then finds it. Type 9
					// carries no callback.
					commandBuilder.startMsg(ackStatusCallback != null ? (byte)10 : (byte)9, (byte)1, (byte)0, messageId).setValuePair(0, value_format).setValues(value_data);
					commandBuilder.setTarget(caching[0],caching[3],new int[] { caching[4] });
					sendDeviceCmd(DeviceCache.getDeviceId(uuid), caching[1], commandBuilder.finish(), toCloud);
					DeviceCache.cacheValue(uuid, caching[4], value_data);
				}
			}
		}
	}

	/**
	 * send data to the given endpoint of a single device
	 */
	public void controlDeviceWithValue(String uuid,int endpoint_id, int value_format, boolean toCloud, AckStatusCallback ackStatusCallback, int... value_data) {
		synchronized (builderLock) {
			ILogR.D(TAG, "controlDevice", uuid, endpoint_id, value_format, Arrays.toString(value_data), (ackStatusCallback != null));
			int[] caching = DeviceCache.getCachedIds(uuid);
			if(caching != null){
				if (hasEidDevice(caching[1])) {
					//data pass-through.
					getDeviceService().controlDevice(caching[1], caching[0], new int[]{endpoint_id},value_data);
				}else{
					String deviceId = DeviceCache.getDeviceId(uuid);
					int messageId = nextSequence();
                    putAckCallback(messageId, ackStatusCallback);
                    commandBuilder.startMsg(ackStatusCallback != null ? (byte)10 : (byte)9, (byte)1, (byte)0, messageId).setValuePair(0, value_format).setValues(value_data);
                    commandBuilder.setTarget(caching[0],caching[3],new int[] { endpoint_id });
                    sendDeviceCmd(deviceId, caching[1], commandBuilder.finish(), toCloud);
                    DeviceCache.cacheValue(uuid, endpoint_id, value_data);
				}
			}
		}
	}

	/**
	 * send data to several endpoints of a device, looking the device up in the database when it is not cached
	 */
	public void controlDeviceWithExtra(String uuid, int[] ids, int value_format, boolean toCloud, AckStatusCallback ackStatusCallback, int... value_data) {
		synchronized (builderLock) {
			ILogR.D(TAG, "controlDevice3 start", uuid, Arrays.toString(ids), value_format);
			int[] caching =  DeviceCache.getCachedIds(uuid);
			// Unlike the other control methods, a cache miss falls back to the database record.
			// The method silently returns only when no row has that uuid.
			if(caching == null){
				Device iotDevice = DeviceCache.getInstance().getItem(Device.class, "uuid", uuid);
				if(iotDevice == null){
					return;
				}
				caching = DeviceCache.getIds(iotDevice);
			}
			if (hasEidDevice(caching[1])) {
				//data pass-through.
				getDeviceService().controlDevice(caching[1], caching[0], ids, value_data);
			}else{
				ILogR.D(TAG, "controlDevice3 caching not null");
				int messageId = nextSequence();
				putAckCallback(messageId, ackStatusCallback);
				commandBuilder.startMsg(ackStatusCallback != null ? (byte)10 : (byte)9, (byte)1, (byte)0, messageId).setValuePair(0, value_format).setValues(value_data);
				commandBuilder.setTarget(caching[0],caching[3],ids);
				sendDeviceCmd(DeviceCache.getDeviceId(uuid), caching[1], commandBuilder.finish(), toCloud);
				// Values are cached per id in ids, in contrast to the single-endpoint cacheValue
				// used by the other variants.
				DeviceCache.cacheValues(uuid, ids, value_data);
			}
			
		}
	}

	/**
	 * send data to the whole location
	 */
	public void controlLocation(IoTLocation location, int entityFormat, int entityType,boolean toCloud, AckStatusCallback ackStatusCallback, int... values) {
		ILogR.D(TAG, "controlLocation", entityType, entityFormat);
		if (location == null)
			return;
		// The device service gets the location command first. The local group send to address
		// 49152 then follows regardless of toCloud, and the ack callback waits under the message id
		// (type 10 when there is one).
		if (hasDeviceService()) {
			getDeviceService().controlLocation(values, entityType);
		}
		synchronized (builderLock) {
			int messageId = nextSequence();
			putAckCallback(messageId, ackStatusCallback);
			commandBuilder.startMsg(ackStatusCallback != null ? (byte)10 : (byte)9, (byte)1, (byte)0, messageId).setValuePair(entityType, entityFormat).setValues(values);
			commandBuilder.setTarget(49152, 2, new int[]{49152});
			sendGroupCmdLocal(49152, commandBuilder.finish());
		}
	}
	
	/**
	 * send data to a group, or to the whole location when isLocation is set
	 */
	public void controlGroupOrLocation(String objId, boolean isLocation,int entityFormat, int entityType, boolean toCloud, AckStatusCallback ackStatusCallback, int... value){
		ILogR.D(TAG, "controlGroup with is location", isLocation, objId, entityType, entityFormat);
		synchronized (builderLock) {
			int messageId = nextSequence();
			putAckCallback(messageId, ackStatusCallback);
			// The message header is built before the branch. When isLocation is false and the
			// cache misses, the started message is never finished or sent, and the next startMsg
			// begins over it.
			commandBuilder.startMsg(ackStatusCallback != null ? (byte)10 : (byte)9, (byte)1, (byte)0, messageId).setValuePair(entityType, entityFormat).setValues(value);
			if(isLocation){
				if (hasDeviceService()) {
					getDeviceService().controlLocation(value, entityType);
				}
				commandBuilder.setTarget(49152, 2, new int[]{49152});
				sendGroupCmdLocal(49152, commandBuilder.finish());
			}else{
				int[] caching = DeviceCache.getCachedIds(objId);
				if(caching != null){
					if (hasDeviceService()) {
						getDeviceService().controlGroup(caching[0], value, entityType);
					}
					commandBuilder.setTarget(caching[0],caching[3],new int[] { caching[4] });
					sendGroupCmdLocal(caching[1], commandBuilder.finish());
				}
			}
		}
	}
	
	/**
	 * send data to a group
	 */
	public void controlGroup(IoTGroup ioTGroup, int entityFormat, int entityType, boolean toCloud, AckStatusCallback ackStatusCallback, int... values) {
		ILogR.D(TAG, "controlGroup", "ioTGroup == null", ioTGroup == null);
		if (ioTGroup == null)
			return;
		synchronized (builderLock) {
			// nextSequence() is consumed even when the cache misses and nothing is sent.
			int messageId = nextSequence();
			putAckCallback(messageId, ackStatusCallback);
			commandBuilder.startMsg(ackStatusCallback != null ? (byte)10 : (byte)9, (byte)1, (byte)0, messageId).setValuePair(entityType, entityFormat).setValues(values);
			int[] caching = DeviceCache.getCachedIds(ioTGroup.getUuid());
			if(caching != null){
				if (hasDeviceService()) {
					getDeviceService().controlGroup(caching[0], values, entityType);
				}
				commandBuilder.setTarget(caching[0],caching[3],new int[] { caching[4] });
				sendGroupCmdLocal(caching[1], commandBuilder.finish());
			}
		}
	}

	/*********************************** Ping Check *****************************************************/
	
	public void pingDevices(Collection<IoTDevice> iotDevices, int eidType) {
		checkDevicesOnline(iotDevices);
	}

	private void checkDevicesOnline(Collection<IoTDevice> iotDevices){
		// When the collection is non-empty, the method takes builderLock and does nothing further. Only
		// an empty or null collection is logged.
		if(iotDevices != null && iotDevices.size() != 0){
			synchronized (builderLock) {
			}
		}else{
			ILogR.D("RogoServiceCore", "pingMuttiDeviceState failure by no device");
		}
	}

	public void onDevicesPinged(Collection<String> iotDeviceIds, int status) {}

	public void queryObjState(String appId, RequestCallback<IoTObjState> callback){}

	/*********************************** Ping Log **********************************************/
	
	public void sendLogSensorPing(String deviceId, int companyId, int radioType, int mac, int command){
		ILogR.D(TAG, "pingLogSensorDevice");
		if(deviceId == null)
			return;
		synchronized (builderLock) {
			int[] caching = DeviceCache.getCachedIds(deviceId);
			if (caching != null) {
    			commandBuilder.startMsg((byte)12, (byte)1, (byte)5, nextSequence());
    			commandBuilder.setSensorPing(caching[0], companyId, radioType, mac, command);
    			sendDeviceCmd(DeviceCache.getDeviceId(deviceId), caching[1], commandBuilder.finish(), false);
			}
		}
	
	}	
	/*********************************** Send SigMsg Message *****************************************************/

    public void controlDeviceByEid(Device cloudDevice, int portValue, int[] values, AckStatusCallback ackStatusCallback) {
		// Like the other senders here, it builds and sends under builderLock.
		// It assumes getIds returns a non-null array with at least two entries.
		int[] ids = DeviceCache.getIds(cloudDevice);
		synchronized (builderLock) {
			int messageId = nextSequence();
			if(ackStatusCallback != null){
				putAckCallback(messageId, ackStatusCallback);
			}
			commandBuilder.startMsg(ackStatusCallback != null ? (byte)10 : (byte)9, (byte)15, (byte)64, messageId);
			commandBuilder.setEidValue(cloudDevice.getEid(),portValue);
			commandBuilder.setValues(values);

			sendDeviceCmd(DeviceCache.getDeviceId(cloudDevice.getUuid()), ids[1], commandBuilder.finish(), false);
		}

	}

	/*********************************** Send SigMsg Message to device Node *****************************************************/
	public void sendDeviceQuery(String uuid, int[] values, final AckStatusCallback ackStatusCallback) {
		int[] ids = DeviceCache.getCachedIds(uuid);
		if (ids == null)
			return;
		int messageId = nextSequence();
		// The ack callback is stored before the frame is sent, so that a reply arriving at once
		// still finds it.
		byte[] frame;
		synchronized (builderLock) {
			commandBuilder.startMsg(ackStatusCallback != null ? (byte)10 : (byte)9, (byte)-16, (byte)-32, messageId).setValuePair(1, 0).setDeviceId(ids[0]).setValues(values);
			frame = commandBuilder.finish();
		}

		if(ackStatusCallback != null){
			putAckCallback(messageId, ackStatusCallback);
		}
		sendDeviceCmd(DeviceCache.getDeviceId(uuid), ids[1], frame, false);

	}

	/*********************************** Send Locate Position Message *****************************************************/
	public void requestLocatePosition(String uuid, int portValue, int timeoutSeconds, final SuccessStatus callback) {
		int[] ids = DeviceCache.getCachedIds(uuid);
		if (ids == null) {
			callback.onStatus(false);
			return;
		}

		int messageId = nextSequence();
		// The message is registered as an ack, then sent. The callback times out after
		// timeoutSeconds*1000 ms, or after 30000 ms when timeoutSeconds is zero or negative. For example,
		// timeoutSeconds = 5 gives 5000 ms.
		byte[] frame;
		synchronized (builderLock) {
			commandBuilder.startMsg((byte)10, (byte)4, (byte)112, messageId).setValuePair(1, 0).setEidValue(ids[0], portValue);
			frame = commandBuilder.finish();
		}

		// The callback wakes on a timeout, a failure or a success reply. Any other status does not
		// reach the caller.
		putAckCallback(messageId,new AckStatusCallback(timeoutSeconds > 0 ? timeoutSeconds * 1000 : 30000L, 0, true) {
			@Override
			public void onStatus(int messageId, IoTAckStatus status, int result) {
				ILogR.D(TAG, "requestLocatePositionDevice:onStatus", status);
				switch (status) {
					case Timeout:
					case RepliedStatusFailure:
						callback.onStatus(false);
						break;
					case RepliedStatusSuccess:
						callback.onStatus(true);
						break;
					default:
						break;
				}

			}
		});
		sendDeviceCmd(DeviceCache.getDeviceId(uuid), ids[1], frame, false);

	}

	/*********************************** Send SelfTest Message *****************************************************/

	public void requestSelfTest(boolean isFactory, String uuid, int portValue,int timeoutSeconds, final RequestCallback<HashMap<String, IoTSelfTestResult>> callback) {
		int[] ids = DeviceCache.getCachedIds(uuid);
		if (ids == null) {
			callback.onFailure(10, "Caching not found");
			return;
		}
		int messageId = nextSequence();
		// sent below, once the ack is registered
		byte[] frame;
		synchronized (builderLock) {
			commandBuilder.startMsg((byte)10, (byte)4, isFactory ? (byte)114 : (byte)113, messageId).setValuePair(1, 0).setEidValue(ids[0], portValue);
			frame = commandBuilder.finish();
		}
 
		// The success status delivers an empty map, and a report may arrive separately through
		// onData with the real results. As a result, callback.onSuccess can be called twice for
		// one request.
		putAckCallback(messageId, new AckCallback<SelfTestReport>(timeoutSeconds > 0 ? timeoutSeconds * 1000 : 30000L) {
			@Override
			public void onStatus(int messageId, IoTAckStatus status, int result) {
				switch (status) {
					case Timeout:
						// Code 20 signals a timeout. A failure reply passes on the device's result
						// code instead.
						callback.onFailure(20, status.name());
						break;
					case RepliedStatusFailure:
						callback.onFailure(result, status.name());
						break;
					case RepliedStatusSuccess:
						callback.onSuccess(new HashMap<String, IoTSelfTestResult>());
						break;
					default:
						break;
				}

			}

			@Override
			public void onData(SelfTestReport selfTestReport) {
				callback.onSuccess(selfTestReport.getResults());
			}
		});
		sendDeviceCmd(DeviceCache.getDeviceId(uuid), ids[1], frame, false);
	}

	/**********************************  send command to device or group method **********************************************/
	
	/**
	 * send to the device locally; when that fails, publish on the device endpoint topic
	 */
	public void sendDeviceCmd(String uuid, int endPointId, byte[] payload, final boolean toCloud) {
		// Runs on the completion of the local send. A false result republishes the same payload on
		// the device endpoint topic; toCloud is not consulted on either path.
		sendToDeviceByIdOrEid(uuid, endPointId, payload,(isSuccess -> {
			if(isSuccess){
				ILogR.D("RogoNetworkCallback", "send via local success");
			}else{
				// The topic fills the "%s/%s/dev/%s/%d/cmd" template with user key, product key,
				// root id and the endpoint id. The endpoint id must stay an int, because %d
				// rejects a String with IllegalFormatConversionException.
				sendLocalFallback(String.format(getDeviceEidCmdTopic(), getCurrentUserKey(), getProductKey(), getRootId(), endPointId), payload);
				ILogR.D("RogoNetworkCallback", "executeDeviceEidCmd send local failure and via mqtt ");
			}
		}));
	}
	
	public void sendGroupCmdWithFallback(int groupId, byte[] payload, boolean toCloud) {
		if (toCloud) {
			sendToCloud(String.format(getGroupCmdTopic(), getCurrentUserKey(), getProductKey(), getRootId(), groupId), payload);
		} else {
			sendToEid(groupId, payload, (isSuccess -> {
				if(isSuccess){
					ILogR.D("RogoServiceCore", "RogoNetworkCallback: send via local success");
				}else{
				   sendToCloud(String.format(getGroupCmdTopic(), getCurrentUserKey(), getProductKey(), getRootId(), groupId), payload);
				}
			}));
		}
	}

	
	public void sendGroupCmdLocal(int groupId, byte[] payload) {
		ILogR.D("RogoServiceCore", "controlGroup executeGroupCmd");
		sendLocalFallback(String.format(getGroupCmdTopic(), getCurrentUserKey(), getProductKey(), getRootId(), groupId), payload);
	}
	
	public void publishGroupCmd(int groupId, byte[] payload) {
		sendToCloud(String.format(getGroupCmdTopic(), getCurrentUserKey(), getProductKey(), getRootId(), groupId), payload);
	}
	
	/*********************************** Send Query Device/Group State Message *****************************************************/
	public void requestDeviceState(String uuid, int port_id, AckStatusCallback ackStatusCallback) {
		synchronized (builderLock) {
			int[] caching = DeviceCache.getCachedIds(uuid);
			if (caching == null) { return; }
			// The state query carries the port id as a 16-bit value, so port ids above 65535 do
			// not fit.
			int messageId = nextSequence();
			putAckCallback(messageId, ackStatusCallback);
			commandBuilder.startMsg((byte)10, (byte)-64, (byte)1, messageId).setValue16(port_id);
			sendDeviceCmd(DeviceCache.getDeviceId(uuid), caching[1], commandBuilder.finish(), false);
		}
	}
	

	/*********************************** Device CallBack Send Ack Message *****************************************************/
    public void removeAckCallback(AckStatusCallback callback) {
		// The callback is removed by its ack id, so it must have been registered under that same
		// id.
		ackManager.remove(callback.getAckId());
	}

	public void removeAckById(int messageId) {
    	ackManager.remove(messageId);
	}

	public void putAckCallbackByKey(String key, AckStatusCallback ackStatusCallback) {
		if(ackStatusCallback != null){
			ackManager.putByKey(key, ackStatusCallback);
		}
	}

	protected void putAckCallback(int messageId, AckStatusCallback ackStatusCallback) {
		if(ackStatusCallback != null){
			ackManager.put(messageId, ackStatusCallback);
		}
	}

	public AckCallbackManager getAckManager() {
		return ackManager;
	}



}
