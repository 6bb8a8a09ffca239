// Stand-in for the vendor's sign-in client: in-memory accounts, fresh random tokens per sign-in, 401 when refused.
package rogo.iot.module.cloudapi.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;

public class IoTAuthHandler {

    private static final IoTAuthHandler instance = new IoTAuthHandler();

    private final String authApiKey = newToken();
    private final Map<String, String> passwords = new HashMap<>();   // account -> password
    private final Map<String, String> userIds = new HashMap<>();     // account -> user id
    private final Map<String, String> issuedTokens = new HashMap<>(); // access or refresh token -> account
    private String account;
    private String accessToken;
    private String refreshToken;

    public static IoTAuthHandler instance() {
        return instance;
    }

    /** The stand-in's entry for registering an account; an existing account is refused with 409. */
    public void signUp(String email, String password, AuthRequestCallback cb) {
        boolean ok;
        synchronized (this) {
            ok = email != null && password != null && !passwords.containsKey(email);
            if (ok) {
                passwords.put(email, password);
                userIds.put(email, newToken());
            }
        }
        reply(ok, 409, "account exists or is invalid", cb);
    }

    /** Signs in again with an access or refresh token this handler issued and did not revoke. */
    public void signIn(String token, AuthRequestCallback cb) {
        boolean ok;
        synchronized (this) {
            String acc = token == null ? null : issuedTokens.get(token);
            ok = acc != null;
            if (ok) startSession(acc);
        }
        reply(ok, 401, "invalid token", cb);
    }

    /** Signs in with an account and its password; the last two values are not checked. */
    public void signIn(String email, String password, String metadataType, String version, AuthRequestCallback cb) {
        boolean ok;
        synchronized (this) {
            ok = password != null && password.equals(passwords.get(email));
            if (ok) startSession(email);
        }
        reply(ok, 401, "wrong account or password", cb);
    }

    /** Sets a new password for a known account and signs it in. */
    public void updatePasswordOrVerifyAccount(String email, String password, AuthRequestCallback cb) {
        boolean ok;
        synchronized (this) {
            ok = password != null && passwords.containsKey(email);
            if (ok) {
                passwords.put(email, password);
                startSession(email);
            }
        }
        reply(ok, 401, "unknown account", cb);
    }

    public void signOut(AuthRequestCallback cb) {
        synchronized (this) {
            issuedTokens.remove(accessToken);
            issuedTokens.remove(refreshToken);
            account = accessToken = refreshToken = null;
        }
        cb.onSuccess();
    }

    public synchronized boolean isAuthenticated() {
        return account != null;
    }

    public synchronized String getUserId() {
        return account == null ? null : userIds.get(account);
    }

    public String getAuthApiKey() {
        return authApiKey;
    }

    public void getAccessToken(String clientId, GetTokenCallback cb) {
        String access, refresh;
        synchronized (this) {
            access = accessToken;
            refresh = refreshToken;
        }
        if (access != null) cb.onAccessToken(access, refresh);
        else cb.onGetTokenFailure(401, "not signed in");
    }

    private void startSession(String email) {
        account = email;
        accessToken = newToken();
        refreshToken = newToken();
        issuedTokens.put(accessToken, email);
        issuedTokens.put(refreshToken, email);
    }

    private static void reply(boolean ok, int code, String message, AuthRequestCallback cb) {
        if (ok) cb.onSuccess();
        else cb.onFailure(code, message);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
