/*
 * Posts a caller-built body to device/addir and turns the JSON reply into one Device via
 * JsonCodec, which onResult passes to setResult.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;

public abstract class AddDeviceIrLearnApi extends PostApiRequest<Device> {

	public AddDeviceIrLearnApi(String data) {
		super(data);
		ILogR.D("ApiAddDeviceIrLearn ", data);
	}

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		// The prefix is the static ApiConfig.baseUrl; the baseUrl argument only feeds buildQuery.
		return String.format(ApiConfig.baseUrl + "device/addir?key=%s", key) + ApiConfig.buildQuery(baseUrl, tzOffset, dstOffset);
	}
	
	@Override
	protected void onResult(String result) {
		JsonCodec codec = new JsonCodec();
		setResult(codec.fromJson(result, Device.class));
	}
}
