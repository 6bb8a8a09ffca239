/*
 * Fetches one group from group/get/{id}, with the id supplied by the subclass through getGroupId,
 * and decodes it into a Group.
 */
package jalvelix;

public abstract class GroupGetApi extends GetApiRequest<Group> {

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		return String.format(ApiConfig.baseUrl + "group/get/%s?key=%s", getGroupId(), key);
	}

	@Override
	protected void onResult(String result) {
		JsonCodec codec = new JsonCodec();
		setResult(codec.fromJson(result, Group.class));
	}

	protected abstract String getGroupId();
}
