package jalvelix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cloud config shared under a sharing code (posted before by requestVerifiedConfig).
 * No one is signed in yet, so it goes without a key. The constructor starts the request.
 */
public abstract class ApiGetCloudCfg extends GetApiRequest<String> {
    private final String sharingCode;
    private final String userName;

    public ApiGetCloudCfg(String sharingCode, String userName) {
        // Fields are set before execute because buildUrl reads them. A subclass's own fields are
        // not yet set when execute runs.
        this.sharingCode = sharingCode;
        this.userName = userName;
        execute(null, null);
    }

    @Override
    protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
        // sharingCode must not be null, since URLEncoder.encode throws on null.
        return ApiConfig.baseUrl + "cloudconfig/get/" + URLEncoder.encode(sharingCode, StandardCharsets.UTF_8)
                + "?user=" + URLEncoder.encode(String.valueOf(userName), StandardCharsets.UTF_8);
    }
}
