/*
 * Posts a caller-built body to groupmember/update, adding the key and offset query, and decodes
 * the reply as a GroupEvent result.
 */
package jalvelix;

public abstract class GroupMemberUpdateApi extends PostApiRequest<GroupEvent> {

	public GroupMemberUpdateApi(String data) {
		super(data);
	}

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		return String.format(ApiConfig.baseUrl + "groupmember/update?key=%s", key) + ApiConfig.buildQuery(baseUrl, tzOffset, dstOffset);
	}

	@Override
	protected void onResult(String result) {
		JsonCodec codec = new JsonCodec();
		setResult(codec.fromJson(result, GroupEvent.class));
	}

}
