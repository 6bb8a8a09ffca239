/*
 * Posts a caller-built body to group/add, with the key and offset query appended, and decodes the
 * reply into one Group result.
 */
package jalvelix;

public abstract class AddGroupApi extends PostApiRequest<Group> {

	public AddGroupApi(String data) {
		super(data);
	}

	@Override
	protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
		return String.format(ApiConfig.baseUrl + "group/add?key=%s", key) + ApiConfig.buildQuery(baseUrl, tzOffset, dstOffset);
	}

	@Override
	protected void onResult(String result) {
		JsonCodec codec = new JsonCodec();
		setResult(codec.fromJson(result, Group.class));
	}

}
