/*
 * Sends device commands built with one shared MsgBlockBuilder, each as a sequence-form message
 * whose first three bytes select the command. Each command takes a new id from nextSequence,
 * starts the message and adds its fields. Commands that expect a reply register an ack callback
 * under that id or key. The finished bytes go to sendDeviceCmd or, for the mode and delete-timeout
 * messages, to sendToCloud on a formatted topic. Replies and timeouts reach the callbacks later,
 * and the callbacks turn them into RequestCallback or SuccessStatus results. Some methods build
 * inside synchronized(lock) and the others use the builder without it.
 */
package jalvelix;

import java.util.Arrays;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTSpotifyServiceInfo;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.utils.ByteUtil;

public abstract class SmartManageDeviceService extends BaseService {

	private final String serviceName = "RogoSmartManageDeviceService";
	
	private Object lock = new Object();
	/**
	 * Shared by every command; each startMsg allocates a fresh payload, so arrays already returned
	 * by finish are not rewritten by the next message.
	 */
	private MsgBlockBuilder msgBuilder = new MsgBlockBuilder();

	public SmartManageDeviceService()
	{
		ILogR.D(serviceName,"onCreate");
	}
	
	@Override
	public void run()
	{
		super.run();
		// Writes the current sequence id into bytes 7-8 of whatever message the builder holds, and
		// only if that message is in sequence form.
		msgBuilder.setSeqId(getCurrentSeqId());
	}
	
	/**
	 * get spotify information
	 * @param uuid the device will receive the command
	 * @param timeOutSeconds reply timeout, also sent to the device
	 */
	public void getSpotifyInfo(String uuid, final String spotifyId, int timeOutSeconds, final RequestCallback<IoTSpotifyServiceInfo> callback)
	{
		final Device dev = DeviceCache.getInstance().getItem(Device.class, "uuid", uuid);
		if(dev!=null)
		{
			int seqId = nextSequence();
			// The timeout goes into byte 3 and also sets the ack wait: 30 seconds gives byte 3 =
			// 30 and a 30000 ms callback.
			msgBuilder.startMsg((byte) 10, (byte) -16, (byte) -61, seqId).setValuePair(ByteUtil.getUByte(timeOutSeconds), 0);
			msgBuilder.addEid(dev.getEid());
			msgBuilder.addString(spotifyId);
			
			// pid
			int[] pid = DeviceCache.getDeviceAddress(uuid);
			
			// If either the device or its address is missing, nothing is sent and the callback is
			// never called.
			if(pid!=null)
			{
				AckCallback ackCallback = new AckCallback<AckPayload>(timeOutSeconds*1000) {
					@Override
					public void onData(AckPayload payload) {
						// save data into the device	
						if(spotifyId.equals(payload.getRequestKey()))
						{
							// Runs only for replies whose request key equals spotifyId; the values
							// are stored on the cached device before updateDevice is called.
							dev.getInfo().setSpotifyId(payload.getSpotifyId());
							dev.getInfo().setSpotifyName(payload.getSpotifyName());
							// update the data
							getDeviceManager().updateDevice(dev.getUuid(), dev.getInfo(), new EntityCallback<Device>() {
								
								@Override
								public void onSuccess(Device entity) {
									IoTSpotifyServiceInfo serviceInfo = new IoTSpotifyServiceInfo();
									serviceInfo.setSpotifyId(payload.getSpotifyId());
									serviceInfo.setSpotifyName(payload.getSpotifyName());
									callback.onSuccess(serviceInfo);
								}
								
								@Override
								public void onFailure(int errCode, String message) {
									callback.onFailure(errCode, message);
								}
							});
						}
					}

					@Override
					public void onStatus(int ackId, IoTAckStatus status, int errCode) {
						// A timeout and a failure reply both end in onFailure(-1, ...); a success
						// reply reports nothing here because the data comes through onData.
						if(status==IoTAckStatus.Timeout){
							callback.onFailure(-1, "Timeout");
						}else if(status == IoTAckStatus.RepliedStatusSuccess){
						}else if(status == IoTAckStatus.RepliedStatusFailure){
							callback.onFailure(-1, "RepliedStatusFailure");
						}
					}  
					
				};
				// The callback is registered before the command is sent, so even a very fast reply
				// finds it under this seq id.
				putAckCallback(seqId, ackCallback);
				sendDeviceCmd(uuid, pid[1], msgBuilder.finish(),true);
			}
		}
	}
	
	/**
	 * reset the device
	 * @param uuid
	 */
	public void resetDevice(String uuid)
	{
		Device dev = DeviceCache.getInstance().getItem(Device.class, "uuid", uuid);
		
		if(dev!=null)
		{
			int[] pid = DeviceCache.getDeviceAddress(uuid);
			
			if(pid!=null)
			{
				int seqId = nextSequence();
				msgBuilder.startMsg((byte) 10, (byte) -16, (byte) -60, seqId).setValuePair(0, 0);
				msgBuilder.addEid(dev.getEid());
				// No ack callback is registered, so the caller is never told whether the reset
				// reached the device.
				sendDeviceCmd(uuid, pid[1], msgBuilder.finish(),true);
			}
		}
	}
	
	public void requestStatus(String uuid, final SuccessStatus callback)
	{
		Device dev = DeviceCache.getInstance().getItem(Device.class, "uuid", uuid);
		if(dev!=null)
		{
			int[] pid = DeviceCache.getDeviceAddress(uuid);
			
			if(pid!=null)
			{
				int seqId = nextSequence();
				msgBuilder.startMsg((byte) 10, (byte) -16, (byte) -59, seqId).setValuePair(0, 0);
				msgBuilder.addEid(dev.getEid());
				AckStatusCallback ackCallback = new AckStatusCallback(30000L) {
					@Override
					public void onStatus(int ackId, IoTAckStatus status, int errCode) { 
						switch(status)
						{
						case RepliedStatusSuccess:
						case RepliedStatusFailure:
							// Any reply, success or failure, yields onStatus(true); a timeout or
							// any other status calls nothing.
							callback.onStatus(true);
							break;
						default:
							break;
						}
					} 
				};
			
				putAckCallback(seqId, ackCallback);
				
				sendDeviceCmd(uuid, pid[1], msgBuilder.finish(),true);
			}
		}
	}
	
	public void sendInitCommand(String deviceId, AckCallback callback)
	{		
		int seqId = nextSequence();
		msgBuilder.startMsg((byte) 10, (byte) -59, (byte) 2, seqId).setValuePair(1, 0);
		// Registered before the address lookup, so when the address is missing the callback stays
		// stored under seqId and also receives FailureByInput with error 10 at once.
		putAckCallback(seqId, callback);
		
		int[] pid = DeviceCache.getDeviceAddress(deviceId);
		if(pid!=null)
		{
			sendDeviceCmd(deviceId, pid[1], msgBuilder.finish(),true);
		}else
			callback.onStatus(-1, IoTAckStatus.FailureByInput, 10);
	}
	
	public void testIrRemote(String deviceId,String remoteCode, String remoteAction, 
			AckCallback callback)
	{
		int seqId = nextSequence();
		
		ILogR.D(serviceName,"testIrRemote",remoteCode);
		ILogR.D(serviceName,"testIrRemote",remoteAction);
		msgBuilder.startMsg((byte) 10, (byte) -59, (byte) 6, seqId);
		
		msgBuilder.addIrCode(remoteCode);
		msgBuilder.addIrAction(remoteAction);
		
		Device dev = DeviceCache.getInstance().getItem(Device.class, "uuid", deviceId);
		
		byte[] msg = msgBuilder.finish();
		
		ILogR.D(serviceName,"testIrRemote",ByteUtil.bytesToHex(msg));
		
		putAckCallback(seqId,callback);
		
		// The message goes to the device's gateway with its eid as the target; with no cached
		// device the callback stays registered but nothing is sent.
		if(dev!=null)
		sendDeviceCmd(dev.getGatewayUuid(), dev.getEid(),msg,false);
	}
	
	public void testIrProtocol(String deviceId,int ir_protocol, long itemCode)
	{
		int seqId = nextSequence();
		
		ILogR.D(serviceName,"testIrPrtc",ir_protocol,itemCode);
		
		// setValue16 puts the protocol in bytes 3-4, then the bytes of the item code from
		// longToBytes are appended; no callback is registered.
		msgBuilder.startMsg((byte) 10, (byte) -59, (byte) 11, seqId).
		setValue16(ir_protocol).
		addBytes(ByteUtil.longToBytes(itemCode));
		
		Device dev = DeviceCache.getInstance().getItem(Device.class, "uuid", deviceId);
		
		byte[] msg = msgBuilder.finish();
		
		if(dev!=null)
		sendDeviceCmd(deviceId, dev.getEid(),msg,false);
	}
	
	public void testIrProtocolAc(String deviceId,int ir_protocol, int[] msgByte)
	{
		int seqId = nextSequence();
		
		ILogR.D(serviceName,"testIrPrtcAc",ir_protocol, Arrays.toString(msgByte));
		
		// Works like testIrProtocol, but header byte 12 is used and an int array is appended in
		// place of the long.
		msgBuilder.startMsg((byte) 10, (byte) -59, (byte) 12, seqId).
		setValue16(ir_protocol).
		addIntArray(msgByte);
		
		Device dev = DeviceCache.getInstance().getItem(Device.class, "uuid", deviceId);
		
		byte[] msg = msgBuilder.finish();
		
		if(dev!=null)
		sendDeviceCmd(deviceId, dev.getEid(),msg,false);
	}

	/***
	 * delete device
	 * @param uuid
	 */
	@Override
	public void deleteDevice(String uuid, boolean sendToDevice,final RequestCallback<Device> callback)
	{
		// Without a cloud connection the callback fails at once with code 23.
		if(isCloudReady()){
		synchronized (lock) {

			// The lock covers only issuing the removal; the callbacks below run later without it
			// unless they take it again.
			getDeviceManager().removeDevice(uuid, new EntityCallback<Device>() {
				
				@Override
				public void onSuccess(final Device entity) {
					// A device with a root uuid gets 5000 ms to acknowledge, keyed by its uuid; a
					// device without one succeeds at once.
					if(entity.getRootUuid()!=null)
					{
						AckCallback ackCallback = new AckCallback<AckReply>(5000L,0){
							@Override
							public void onData(AckReply payload) {
								callback.onSuccess(entity);
							}
	
							@Override
							public void onStatus(int ackId, IoTAckStatus status, int errCode) {
								if(status==IoTAckStatus.Timeout){
									// This runs later on the callback thread, so it takes the lock
									// before using the shared builder.
									synchronized (lock) {
										// On timeout a removal message carrying the uuid goes to
										// the gateway's cloud topic, and the caller still gets
										// onSuccess, so a reply and a timeout both end in success.
										msgBuilder.startMsg((byte) 10, (byte) -68, (byte) 18, nextSequence());
										msgBuilder.addString(entity.getUuid());
										String topic = String.format(RogoServiceCore.getDeviceCmdTopic(), getCurrentUserKey(), getLocationId(), entity.getGatewayUuid());

										sendToCloud(topic, msgBuilder.finish());
									}
									callback.onSuccess(entity);
								}
							}
						};
	
						putAckCallbackByKey(entity.getUuid(), ackCallback);
					}else
					{
						callback.onSuccess(entity);
					}
				}

				@Override
				public void onFailure(int errCode, String message) {
					ILogR.D("RequestDeleteDeviceCallback failure",errCode,message);
					callback.onFailure(errCode, message);
				}
				
			});
			
		}
	}else
		callback.onFailure(23, "Cloud Message Not Ready");
}
	
	/**
	 * Returns true only when the cloud is ready, the device is cached and groupCmd is 3 or 4; in
	 * every other case nothing is sent. Example: groupCmd 4 with value1 5 and value2 1 gives
	 * header 10, -60, -63 and bytes 3-4 = 1, 5, because the pair is stored in reverse order.
	 */
	public boolean sendAckCommand(String uuid, int groupCmd, int value1, int value2, AckCallback callback){
		if(isCloudReady())
		{
			Device dev = DeviceCache.getInstance().getItem(Device.class, "uuid", uuid);
			int msgAckId = nextSequence();
			if(dev!=null)
			{
				synchronized (lock) {
					switch(groupCmd)
					{
					case 3:
						msgBuilder.startMsg((byte) 10, (byte) -61, (byte) -63, msgAckId);
						break;
					case 4:
						msgBuilder.startMsg((byte) 10, (byte) -60, (byte) -63, msgAckId);
						break;
					default:
						return false;
					}
					msgBuilder.setValuePair(value2, value1);
					msgBuilder.addEid(dev.getEid());

					 byte[] msgByteArrays = msgBuilder.finish();
					putAckCallback(msgAckId,callback);
					 // Unlike getSpotifyInfo, resetDevice and requestStatus, this sends to the
					 // device eid rather than to the cached address.
					 sendDeviceCmd(uuid, dev.getEid(), msgByteArrays,true);

					return true;
				}
			}
		}
		return false;
	}
	
	public void startIrLearn(int oldId, String uuid)
	{
		Device dev = DeviceCache.getInstance().getItem(Device.class, "uuid", uuid);
		// The old ack is dropped before the device lookup, so it is removed even when the uuid is
		// not cached.
		removeAckById(oldId);

		if(dev!=null)
		{
			synchronized (lock) {

				msgBuilder.startMsg((byte) 10, (byte) -61,
						(byte) -62,nextSequence());
				msgBuilder.addEid(dev.getEid());

				sendDeviceCmd(uuid,dev.getEid(), msgBuilder.finish(),true);
			}
		}
	}

	/**
	 * Each mode command uses first header byte 12 and goes straight to the group command topic for
	 * the root id, with no device lookup; modes one to three differ only in the second byte.
	 */
	public void sendModeOne(AckCallback callback)
	{
		synchronized (lock) {
			int seqId = nextSequence();
			msgBuilder.startMsg((byte) 12, (byte) -62, (byte) -64, seqId);
			putAckCallback(seqId,callback);
			String topic = String.format(getGroupCmdTopic(), getCurrentUserKey(), getLocationId(), getRootId(), 49152);
			sendToCloud(topic, msgBuilder.finish());
		}
	}
	public void sendModeTwo(AckCallback callback)
	{
		synchronized (lock) {
			int seqId = nextSequence();
			msgBuilder.startMsg((byte) 12, (byte) -61, (byte) -64, seqId);
			putAckCallback(seqId,callback);
			String topic = String.format(getGroupCmdTopic(), getCurrentUserKey(), getLocationId(), getRootId(), 49152);
			sendToCloud(topic, msgBuilder.finish());
		}
	}
	public void sendModeThree(AckCallback callback)
	{
		synchronized (lock) {
			int seqId = nextSequence();
			msgBuilder.startMsg((byte) 12, (byte) -60, (byte) -64, seqId);
			putAckCallback(seqId,callback);
			String topic = String.format(getGroupCmdTopic(), getCurrentUserKey(), getLocationId(), getRootId(), 49152);
			sendToCloud(topic, msgBuilder.finish());
		}
	}
	public void sendModeFour(AckCallback callback)
	{
		synchronized (lock) {
			int seqId = nextSequence();
			// Mode four differs from the others in both the second and the third header byte.
			msgBuilder.startMsg((byte) 12, (byte) -59, (byte) 1, seqId);
			putAckCallback(seqId,callback);
			String topic = String.format(getGroupCmdTopic(), getCurrentUserKey(), getLocationId(), getRootId(), 49152);
			sendToCloud(topic, msgBuilder.finish());
		}
	}


}
