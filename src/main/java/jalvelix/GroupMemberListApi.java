/*
 * Fetches all group member records for the key from groupmember/get and decodes the JSON array
 * into an ArrayList of GroupEvent.
 */
package jalvelix;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public abstract class GroupMemberListApi extends GetApiRequest<ArrayList<GroupEvent>> {

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		return String.format(ApiConfig.baseUrl + "groupmember/get?key=%s", key);
	}

	@Override
	protected void onResult(String result) {
		JsonCodec codec = new JsonCodec();
		// The anonymous TypeToken subclass records ArrayList<GroupEvent>, so each element is
		// decoded as a GroupEvent.
		Type t = new TypeToken<ArrayList<GroupEvent>>() {}.getType();
		ArrayList<GroupEvent> d = codec.fromJson(result, t);
		setResult(d);
	}

}
