/*
 * Fetches one device from device/get/{id} and decodes the reply into a Device.
 */
package jalvelix;

public abstract class DeviceGetApi extends GetApiRequest<Device> {

	public DeviceGetApi(String deviceId) {
		super(deviceId);
	}

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		int metadata = 0;
		// The type query parameter is always 0, and no offset query is appended here.
		return String.format( ApiConfig.baseUrl + "device/get/%s?key=%s&type=%d", getDeviceId(), key, metadata);
	}
	
	@Override
	protected void onResult(String result) {
		JsonCodec codec = new JsonCodec();
		setResult(codec.fromJson(result, Device.class));
	}
}
