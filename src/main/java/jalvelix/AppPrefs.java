/*
 * Keeps the app's preferences in one shared in-memory map and fills some of them from the cloud.
 * The typed getters read a key and return the caller's default when the key is missing or holds a
 * value of the other type. The static shortcuts all read through the single instance.
 * syncAppBaseInfo copies the app record found under the app key, and fetchUserInfo first gets an
 * access token from IoTAuthHandler, then fetchUserInfoWithToken stores that token, the user key
 * and the raw record.
 */
package jalvelix;

import java.util.HashMap;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * The app's preferences and keys: one in-memory instance,
 * string and int values by key. The app sets its keys with setString/setInt under the keys below.
 */
public class AppPrefs {
    public static final String APP_KEY = "app_key", APP_SECRET_KEY = "app_key_secret", PARTNER_ID = "app_partner_id",
            PARTNER_KEY = "app_partner_key", APP_ID = "app_id", REGION = "app_region", APP_NAME = "app_name",
            PACKAGE_NAME = "app_package", ENDPOINT = "app_endpoint", USER_KEY = "user_key", TOKEN = "token",
            USER_INFO = "user_info";
    private static final AppPrefs instance = new AppPrefs();
    /**
     * Each value keeps the type it was set with, so a key written by setInt reads as the default
     * through getString, and the other way round.
     */
    private final HashMap<String, Object> values = new HashMap<>();

    public static AppPrefs getInstance() {
        return instance;
    }

    public synchronized int getInt(String key, int def) {
        Object v = values.get(key);
        // For example, after setString(PARTNER_KEY, "5"), getInt(PARTNER_KEY, 0) returns 0,
        // because the stored value is a String.
        return v instanceof Integer ? (Integer) v : def;
    }

    public synchronized void setInt(String key, int value) {
        values.put(key, value);
    }

    public synchronized String getString(String key, String def) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : def;
    }

    public synchronized void setString(String key, String value) {
        values.put(key, value);
    }

    /**
     * This removes every key, the app keys included, so getAppKey then returns null and
     * getEndpoint falls back to ApiConfig.baseUrl.
     */
    public synchronized void clearPref() {
        values.clear();
    }

    public static String getUserId() {
        // The user id comes from the auth handler's session, not from this map, so clearPref
        // leaves it unchanged.
        return IoTAuthHandler.instance().getUserId();
    }

    /** The access token user info was last fetched with. */
    public static String getToken() {
        return instance.getString(TOKEN, null);
    }

    public static String getUserKey() {
        return instance.getString(USER_KEY, null);
    }

    public static String getAppName() {
        return instance.getString(APP_NAME, null);
    }

    public static String getPackageName() {
        return instance.getString(PACKAGE_NAME, null);
    }

    public static String getEndpoint() {
        // The default is read from ApiConfig.baseUrl at each call, so a later change to baseUrl
        // shows here until an endpoint is stored.
        return instance.getString(ENDPOINT, ApiConfig.baseUrl);
    }

    public static String getAppKey() {
        return instance.getString(APP_KEY, null);
    }

    public static String getAppSecretKey() {
        return instance.getString(APP_SECRET_KEY, null);
    }

    public static String getAppId() {
        return instance.getString(APP_ID, null);
    }

    public static int getPartnerKey() {
        return instance.getInt(PARTNER_KEY, 0);
    }

    public static String getRegion() {
        return instance.getString(REGION, null);
    }

    public static void saveAppKeys(String appKey, String appSecretKey) {
        instance.setString(APP_KEY, appKey);
        instance.setString(APP_SECRET_KEY, appSecretKey);
    }

    /** True when the app keys held are those of this partner. */
    public static boolean loadPartnerKeys(String partnerId) {
        // A null partnerId returns false without a lookup; otherwise the stored partner id must
        // match and both app keys must be present.
        return partnerId != null && partnerId.equals(instance.getString(PARTNER_ID, null))
                && getAppKey() != null && getAppSecretKey() != null;
    }

    /** Reads the app's record (keyed by its app key) from the cloud into the preferences. */
    public static void syncAppBaseInfo(SuccessStatus cb) {
        // Without an app key no request is made, and cb hears false at once.
        if (getAppKey() == null) {
            cb.onStatus(false);
            return;
        }
        new GetApiRequest<Boolean>() {
            @Override
            protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
                // The same app key, the one execute is given below, fills both the path and the
                // key query.
                return String.format(ApiConfig.baseUrl + "app/get/%s?key=%s", key, key);
            }

            @Override
            protected void onResult(String result) {
                JSONObject app = new JSONObject(result);
                // Each pair maps a JSON field name to a preference key; a field missing from the
                // record leaves the earlier stored value in place.
                String[][] fields = {{"appId", APP_ID}, {"appName", APP_NAME}, {"packageName", PACKAGE_NAME},
                        {"region", REGION}, {"endpoint", ENDPOINT}, {"partnerId", PARTNER_ID}};
                for (String[] f : fields) {
                    if (app.has(f[0])) {
                        instance.setString(f[1], app.getString(f[0]));
                    }
                }
                if (app.has("partnerKey")) {
                    // partnerKey is stored with setInt so that getPartnerKey can read it; stored
                    // as a String, it would read as 0.
                    instance.setInt(PARTNER_KEY, app.getInt("partnerKey"));
                }
                setResult(true);
            }
        }.execute(getAppKey(), new RequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                cb.onStatus(true);
            }

            @Override
            public void onFailure(int code, String message) {
                cb.onStatus(false);
            }
        });
    }

    /** fetchUserInfoWithToken with the signed-in user's access token. */
    public static void fetchUserInfo(RequestCallback<UserInfo> cb) {
        IoTAuthHandler.instance().getAccessToken(null, new GetTokenCallback() {
            @Override
            public void onAccessToken(String accessToken, String refreshToken) {
                fetchUserInfoWithToken(accessToken, cb);
            }

            @Override
            public void onGetTokenFailure(int code, String message) {
                // When no token can be had, no user request is made, and the code and message go
                // to cb unchanged.
                cb.onFailure(code, message);
            }
        });
    }

    /** Reads the user's record from the cloud with token as key, and keeps the token, the user key and the record (JSON). */
    public static void fetchUserInfoWithToken(String token, RequestCallback<UserInfo> cb) {
        new GetApiRequest<UserInfo>() {
            @Override
            protected String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl) {
                return String.format(ApiConfig.baseUrl + "user/get?key=%s", key);
            }

            @Override
            protected void onResult(String result) {
                UserInfo user = new JsonCodec().fromJson(result, UserInfo.class);
                // The token is stored only after the record has been parsed, so getToken returns
                // the token of the last fetch that got this far.
                instance.setString(TOKEN, token);
                instance.setString(USER_KEY, user.getUserKey());
                instance.setString(USER_INFO, result);
                setResult(user);
            }
        }.execute(token, cb);
    }
}
