/*
 * Removes one element of a device by posting its uuid and element index, then decodes the reply as
 * a Device result.
 */
package jalvelix;

import rogo.iot.module.platform.ILogR;

public abstract class DeleteElementApi extends PostApiRequest<Device> {

	private final String tag = "ApiDeleteElement";

	public DeleteElementApi(String deviceId, int element) {
      // The body comes from string formatting; for example ("d1", 2) gives {"uuid":"d1",
      // "element":2}.
      super(String.format("{\"uuid\":\"%s\", \"element\":%d}", deviceId, element));
	}

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		return String.format(ApiConfig.baseUrl + "device/removeelement?key=%s", key) + ApiConfig.buildQuery(baseUrl, tzOffset, dstOffset);
	}

	@Override
	protected void onResult(String result) {
		ILogR.D(tag, "onResult", result);
		JsonCodec codec = new JsonCodec();
		setResult(codec.fromJson(result, Device.class));
	}

}
