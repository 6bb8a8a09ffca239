// Stand-in for the vendor's sign-in client: in-memory accounts, fresh random tokens per sign-in, one-time mailed codes, 400/401/404/409 when refused.
package rogo.iot.module.cloudapi.auth;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.callback.RequestCallback;

public class IoTAuthHandler {

    private static final IoTAuthHandler instance = new IoTAuthHandler();

    private final String authApiKey = newToken();
    private final Map<String, String> passwords = new HashMap<>();   // account -> password
    private final Map<String, String> userIds = new HashMap<>();     // account -> user id
    private final Map<String, String> issuedTokens = new HashMap<>(); // access or refresh token -> account
    private final Map<String, Map<String, String>> profiles = new HashMap<>(); // account -> email, name, userType
    private final Map<String, String[]> codes = new HashMap<>();      // one-time code -> {account, what it is for}
    private final Map<String, String> outbox = new HashMap<>();       // address -> the last code mailed there
    private final SecureRandom random = new SecureRandom();
    private String account;
    private String accessToken;
    private String refreshToken;

    public static IoTAuthHandler instance() {
        return instance;
    }

    public void signUp(String email, String password, AuthRequestCallback cb) {
        signUp(email, password, null, null, cb);
    }

    /** Registers an account with its profile; an empty email or password is refused with 400, an existing account with 409. */
    public void signUp(String email, String password, String name, String userType, AuthRequestCallback cb) {
        int code;
        synchronized (this) {
            code = blank(email, password) ? 400 : passwords.containsKey(email) ? 409 : 0;
            if (code == 0) {
                passwords.put(email, password);
                userIds.put(email, newToken());
                Map<String, String> profile = new HashMap<>();
                profile.put("email", email);
                profile.put("name", name);
                profile.put("userType", userType);
                profiles.put(email, profile);
            }
        }
        reply(code, code == 400 ? "empty field" : "account exists", cb);
    }

    /** Signs in again with an access or refresh token this handler issued and did not revoke, or with a login token (once). */
    public void signIn(String token, AuthRequestCallback cb) {
        String acc;
        synchronized (this) {
            acc = token == null ? null : issuedTokens.get(token);
            if (acc == null) acc = take(token, "login");
            if (acc != null) startSession(acc);
        }
        reply(acc != null ? 0 : 401, "invalid token", cb);
    }

    /** Signs in with an account and its password (400 when one is empty); the last two values are not checked. */
    public void signIn(String email, String password, String metadataType, String version, AuthRequestCallback cb) {
        int code;
        synchronized (this) {
            code = blank(email, password) ? 400 : password.equals(passwords.get(email)) ? 0 : 401;
            if (code == 0) startSession(email);
        }
        reply(code, code == 400 ? "empty field" : "wrong account or password", cb);
    }

    /** Mails a one-time reset code to a known account (see lastMail): 400 for an empty address, 404 for an unknown one. */
    public void forgot(String email, AuthRequestCallback cb) {
        int code;
        synchronized (this) {
            code = blank(email) ? 400 : passwords.containsKey(email) ? 0 : 404;
            if (code == 0) mail(email, email, "reset");
        }
        reply(code, code == 400 ? "empty field" : "unknown account", cb);
    }

    /** Sets a new password for the account a reset code was mailed to, and signs it in; the code is used up (401 otherwise). */
    public void updatePasswordOrVerifyAccount(String resetCode, String password, AuthRequestCallback cb) {
        String acc;
        synchronized (this) {
            acc = blank(resetCode, password) ? null : take(resetCode, "reset");
            if (acc != null) {
                passwords.put(acc, password);
                startSession(acc);
            }
        }
        reply(acc != null ? 0 : blank(resetCode, password) ? 400 : 401, "empty field or invalid code", cb);
    }

    /** Mails the signed-in account a one-time code for linking it to a partner's backend (401 when no one is signed in). */
    public void requestOtpPartner(String domain, String partnerId, AuthRequestCallback cb) {
        int code;
        synchronized (this) {
            code = account == null ? 401 : blank(domain, partnerId) ? 400 : 0;
            if (code == 0) mail(account, account, "partner " + domain + " " + partnerId);
        }
        reply(code, code == 400 ? "empty field" : "not signed in", cb);
    }

    /** Trades a partner code for a one-time login token of its account, which signIn(token) takes; 401 for a wrong code. */
    public void getLoginTokenForPartner(String domain, String partnerId, String otp, RequestCallback<String> cb) {
        String token = null;
        synchronized (this) {
            String acc = take(otp, "partner " + domain + " " + partnerId);
            if (acc != null) codes.put(token = newToken(), new String[]{acc, "login"});
        }
        if (token != null) cb.onSuccess(token);
        else cb.onFailure(401, "invalid code");
    }

    /** The stand-in's outbox: the last code mailed to this address, or null. */
    public synchronized String lastMail(String address) {
        return outbox.get(address);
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

    /** The signed-in account's profile (email, name, userType as given at sign-up), or null. */
    public synchronized Map<String, String> getProfile() {
        return account == null ? null : new HashMap<>(profiles.getOrDefault(account, Map.of("email", account)));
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

    private void mail(String address, String acc, String purpose) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(code, new String[]{acc, purpose});
        outbox.put(address, code);
    }

    /** The account a one-time code was issued for, if it was issued for this purpose; the code is used up. */
    private String take(String code, String purpose) {
        String[] c = code == null ? null : codes.get(code);
        if (c == null || !c[1].equals(purpose)) return null;
        codes.remove(code);
        return c[0];
    }

    private static boolean blank(String... values) {
        for (String v : values) {
            if (v == null || v.isEmpty()) return true;
        }
        return false;
    }

    /** code 0: success. */
    private static void reply(int code, String message, AuthRequestCallback cb) {
        if (code == 0) cb.onSuccess();
        else cb.onFailure(code, message);
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
