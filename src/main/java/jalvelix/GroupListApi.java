/*
 * Fetches every group for the key from group/get, with no offset query, and decodes the JSON array
 * into an ArrayList of Group.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public abstract class GroupListApi extends GetApiRequest<ArrayList<Group>> {

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		return String.format(ApiConfig.baseUrl + "group/get?key=%s", key);
	}

	@Override
	protected void onResult(String result) {
		JsonCodec codec = new JsonCodec();
		// The TypeToken carries the generic element type through to the decoder.
		Type t = new TypeToken<ArrayList<Group>>() {}.getType();
		ArrayList<Group> d = codec.fromJson(result, t);
		setResult(d);
	}

}
