/*
 * Fetches one group member record from groupmember/get/{id}, with the id taken from the subclass's
 * getMemberId, and decodes it as a GroupEvent.
 */
package jalvelix;

public abstract class GroupMemberGetApi extends GetApiRequest<GroupEvent> {

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		return String.format(ApiConfig.baseUrl + "groupmember/get/%s?key=%s", getMemberId(), key);
	}

	@Override
	protected void onResult(String result) {
		JsonCodec codec = new JsonCodec();
		setResult(codec.fromJson(result, GroupEvent.class));
	}

	protected abstract String getMemberId();
}
