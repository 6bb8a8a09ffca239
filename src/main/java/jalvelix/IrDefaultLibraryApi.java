/*
 * Fetches the default IR remote data for a category, brand and model triple and decodes it into a
 * map with Integer keys and IrRemoteData values.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import rogo.iot.module.platform.ILogR;

public abstract class IrDefaultLibraryApi extends GetApiRequest<HashMap<Integer, IrRemoteData>> {

	private int categoryId;
	private int brandId;
	private int modelId;
	
	/**
	 * The three ids are kept in fields and read only when buildUrl runs; for example, (1, 2, 3)
	 * yields irremote/getdefault/1/2/3.
	 */
	public IrDefaultLibraryApi(int categoryId, int brandId, int modelId) {
		super();
		this.categoryId = categoryId;
		this.brandId = brandId;
		this.modelId = modelId;
	}

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		// The address logged here is not the one this method returns.
		ILogR.D("ApiGetIrRemoteLibData; ", String.format( "https://partner.example/3rd/tuya/data/%d/%d/%d", this. categoryId, this.brandId, this.modelId));
		return String.format(ApiConfig.baseUrl + "irremote/getdefault/%d/%d/%d?key=%s", this. categoryId, this.brandId, this.modelId, key);
	}

	@Override
	protected void onResult(String result) {
		JsonCodec codec = new JsonCodec();
		// The token's type tells the codec to build Integer keys and IrRemoteData values instead
		// of a raw map.
		Type t = new TypeToken<HashMap<Integer, IrRemoteData>>() {}.getType();
		HashMap<Integer, IrRemoteData> d = codec.fromJson(result, t);
		setResult(d);
	}

}
