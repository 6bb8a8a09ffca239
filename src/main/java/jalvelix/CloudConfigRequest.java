package jalvelix;

/**
 * Posts a cloud config (a config object under a verify id, see SmartService) and hands back the
 * cloud's answer as text. Sent with CloudController.postConfig.
 */
public abstract class CloudConfigRequest extends PostApiRequest<String> {

    public CloudConfigRequest(String jsonBody) {
        super(jsonBody);
    }

    @Override
    protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
        // Only the key goes into the query. The baseUrl, tzOffset and dstOffset arguments are not
        // used here.
        return String.format(ApiConfig.baseUrl + "cloudconfig/add?key=%s", key);
    }

    @Override
    protected void onResult(String result) {
        onSuccess(result);
    }

    protected abstract void onSuccess(String result);
}
