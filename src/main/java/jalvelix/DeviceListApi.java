/*
 * Fetches all devices for the key from device/get and decodes the JSON array into an ArrayList of
 * Device.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public abstract class DeviceListApi extends GetApiRequest<ArrayList<Device>> {

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		return String.format(ApiConfig.baseUrl + "device/get?key=%s", key);
	}

	@Override
	protected void onResult(String result) {
		JsonCodec codec = new JsonCodec();
		// Gson's TypeToken keeps the element type, which a plain Class literal would lose to
		// erasure.
		Type t = new TypeToken<ArrayList<Device>>() {}.getType();
		ArrayList<Device> d = codec.fromJson(result, t);
		setResult(d);
	}

}
