/*
 * Posts a new element description for one device to device/updateelement and decodes the returned
 * Device.
 */
package jalvelix;

public abstract class UpdateElementApi extends PostApiRequest<Device> {

	private final String tag = "ApiUpdateElement";

	public UpdateElementApi(String deviceId, int element, String jsonInfo) {
		// jsonInfo is inserted as a raw JSON value, so it must already be valid JSON; for example,
		// ("d1", 0, "{}") gives {"uuid":"d1", "element":0, "elementInfo":{} }.
		super(String.format("{\"uuid\":\"%s\", \"element\":%d, \"elementInfo\":%s }", deviceId, element, jsonInfo));
	}

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		return String.format(ApiConfig.baseUrl + "device/updateelement?key=%s", key) + ApiConfig.buildQuery(baseUrl, tzOffset, dstOffset);
	}

	@Override
	protected void onResult(String result) {
		JsonCodec codec = new JsonCodec();
		setResult(codec.fromJson(result, Device.class));
	}

}
