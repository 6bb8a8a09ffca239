package jalvelix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import standin.CloudStandIn;

/** Accounts through the facade, in order: Ana and Bob sign up, sign in, reset, link a partner, share. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountTest {
    static final CloudStandIn cloud = new CloudStandIn();
    static final String ana = "ana-" + UUID.randomUUID() + "@example.org", bob = "bob-" + UUID.randomUUID() + "@example.org";
    static final List<String> topics = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        SdkStartTest.Facade.clear();
        cloud.start();
        new SmartSdk().initV2(new IoTPlatform(), topics::add);
    }

    @AfterAll
    static void stop() throws Exception {
        SmartSdk.signOut(done(new CompletableFuture<>()));
        SmartSdk.closeConnectionService();
        SdkStartTest.Facade.clear();
        cloud.stop();
    }

    @Test @Order(1)
    void signUpThenSignInLoadsTheAccount() throws Exception {
        assertEquals(0, call(cb -> SmartSdk.signUp(ana, "pw-a", "Ana", "owner", cb)));
        assertEquals(0, call(cb -> SmartSdk.signUp(bob, "pw-b", "Bob", "member", cb)));
        // what Ana's other phone put in the cloud
        IoTAuthHandler.instance().signIn(ana, "pw-a", null, null, done(new CompletableFuture<>()));
        String key = "?key=" + SdkStartTest.tokens()[0];
        cloud.request("location/add" + key, "{\"uuid\":\"home-ana\"}");
        cloud.request("device/add" + key, "{\"uuid\":\"lamp-ana\",\"label\":\"Lamp\"}");
        cloud.request("group/add" + key, "{\"uuid\":\"group-ana\"}");
        cloud.request("product/add" + key, "{\"modelId\":\"bulb-9\",\"name\":\"Bulb\"}");

        assertEquals(0, call(cb -> SmartSdk.signIn(ana, "pw-a", null, null, cb)));
        assertTrue(SmartSdk.isAuthenticated());
        assertEquals("Ana", SmartSdk.getUserInformation().get("name"));
        assertEquals(ana, SmartSdk.getUserInformation().get("email"));
        assertEquals("home-ana", SmartSdk.getAppLocation());
        assertTrue(topics.contains(SmartSdk.getUserInformation().get("userKey") + "/loc/home-ana/nfy"));
        assertEquals("Lamp", DeviceCache.findDevice("lamp-ana").getLabel());
        assertNotNull(DeviceCache.getInstance().getItem(Group.class, "uuid", "group-ana"));
        assertNotNull(DeviceCache.getInstance().getItem(Location.class, "uuid", "home-ana"));
        assertEquals("Bulb", SmartSdk.getProductModel("bulb-9").getName());
        assertTrue(SmartSdk.isMqttAvailable());
    }

    @Test @Order(2)
    void refusals() throws Exception {
        assertEquals(401, call(cb -> SmartSdk.signIn(ana, "wrong", null, null, cb)));
        assertEquals(401, call(cb -> SmartSdk.signIn("nobody@example.org", "pw", null, null, cb)));
        assertEquals(400, call(cb -> SmartSdk.signIn(ana, "", null, null, cb)));
        assertEquals(400, call(cb -> SmartSdk.signUp("", "pw", "No one", "owner", cb)));
        assertEquals(409, call(cb -> SmartSdk.signUp(bob, "pw", "Bob again", "member", cb)));
        assertEquals(404, call(cb -> SmartSdk.forgot("nobody@example.org", cb)));
    }

    @Test @Order(3)
    void signOutThenTokenSignIn() throws Exception {
        String revoked = SdkStartTest.tokens()[0];
        assertEquals(0, call(SmartSdk::signOut));
        assertFalse(SmartSdk.isAuthenticated());
        assertFalse(SmartSdk.isMqttAvailable());
        assertTrue(SmartSdk.getUserInformation().isEmpty());
        assertNull(DeviceCache.findDevice("lamp-ana"));
        assertEquals(401, call(cb -> SmartSdk.signIn(revoked, cb)));

        IoTAuthHandler.instance().signIn(ana, "pw-a", null, null, done(new CompletableFuture<>()));
        String token = SdkStartTest.tokens()[0];
        assertEquals(0, call(cb -> SmartSdk.signIn(token, cb)));
        assertTrue(SmartSdk.isAuthenticated());
        assertEquals("Lamp", DeviceCache.findDevice("lamp-ana").getLabel());
    }

    @Test @Order(4)
    void forgotThenNewPassword() throws Exception {
        assertEquals(0, call(cb -> SmartSdk.forgot(ana, cb)));
        String code = IoTAuthHandler.instance().lastMail(ana);
        assertEquals(0, call(cb -> SmartSdk.updatePasswordOrVerifyAccount("pw-a2", code, cb)));
        assertTrue(SmartSdk.isAuthenticated());
        assertEquals(401, call(cb -> SmartSdk.updatePasswordOrVerifyAccount("pw-a3", code, cb))); // used up
        assertEquals(401, call(cb -> SmartSdk.signIn(ana, "pw-a", null, null, cb)));
        assertEquals(0, call(cb -> SmartSdk.signIn(ana, "pw-a2", null, null, cb)));
    }

    @Test @Order(5)
    void partnerCodeToLoginTokenToSession() throws Exception {
        CompletableFuture<Integer> requested = new CompletableFuture<>();
        SmartSdk.requestOtpPartner("partner.example", "p-7", status(requested));
        assertEquals(0, requested.get(2, TimeUnit.SECONDS));
        String otp = IoTAuthHandler.instance().lastMail(ana);
        assertNull(loginToken(otp + "0"));
        String login = loginToken(otp);
        assertNotNull(login);

        CompletableFuture<String> access = new CompletableFuture<>();
        SmartSdk.getAccessTokenByCustomToken(login, new GetTokenFromLoginTokenCallback() {
            public void onAccessToken(String accessToken, String refreshToken) { access.complete(accessToken); }
            public void onGetTokenFailure(int code, String message) { access.complete("failed " + code); }
        });
        assertEquals(SdkStartTest.tokens()[0], access.get(2, TimeUnit.SECONDS));
        assertTrue(SmartSdk.isAuthenticated());
        assertEquals(401, call(cb -> SmartSdk.signIn(login, cb))); // a login token opens one session
    }

    @Test @Order(6)
    void sharingCodeOpensTheSharersSession() throws Exception {
        cloud.request("app/add?key=ak-home", "{\"appKey\":\"ak-home\",\"appName\":\"Home\"}");
        SmartSdk.setAppPrefData(AppPrefs.APP_KEY, "ak-home");
        SmartSdk.setAppPrefData(AppPrefs.APP_SECRET_KEY, "sk-home");
        CompletableFuture<String> shared = new CompletableFuture<>();
        SmartSdk.requestSharingCode(request(shared));
        String code = shared.get(2, TimeUnit.SECONDS);
        assertTrue(code.matches("[0-9A-F]{6}"), code);

        assertEquals(0, call(cb -> SmartSdk.signIn(bob, "pw-b", null, null, cb)));
        SmartSdk.setAppLocation("home-bob");
        assertEquals(404, call(cb -> SmartSdk.signInWithSharingCodeUser("zz" + code, cb)));
        assertEquals(0, call(SmartSdk::signOut));
        List<Integer> answers = new CopyOnWriteArrayList<>();
        assertEquals(0, call(cb -> SmartSdk.signInWithSharingCodeUser("+84900000000", code, counted(cb, answers))));
        assertTrue(SmartSdk.isAuthenticated());
        assertEquals("Ana", SmartSdk.getUserInformation().get("name"));
        assertEquals("home-ana", SmartSdk.getAppLocation());
        assertEquals("Home", SmartSdk.getAppPrefData(AppPrefs.APP_NAME));
        assertEquals("Lamp", DeviceCache.findDevice("lamp-ana").getLabel());
        Thread.sleep(300); // startService used to report success twice
        assertEquals(List.of(0), answers);
        // a config with neither an appSecretKey nor a partnerId is refused, though this app holds keys
        cloud.request("cloudconfig/add?key=" + SdkStartTest.tokens()[0], "{\"verifyId\":\"nokeys\",\"config\":{\"locationId\":\"home-ana\",\"token\":\"" + SdkStartTest.tokens()[0] + "\"}}");
        assertEquals(-1, call(cb -> SmartSdk.signInWithSharingCodeUser("nokeys", cb)));
    }

    @Test @Order(7)
    void signedInStartConnectsMqtt() throws Exception {
        SmartSdk.closeConnectionService();
        assertFalse(SmartSdk.isMqttAvailable());
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        SmartSdk.connectService(connected::complete);
        assertTrue(connected.get(2, TimeUnit.SECONDS));
        assertTrue(SmartSdk.isMqttAvailable());
        assertTrue(SmartSdk.isAuthenticated());
    }

    @Test @Order(8)
    void registerDevicePostsItsConfig() throws Exception {
        CompletableFuture<String> posted = new CompletableFuture<>();
        SdkStartTest.service().registerDevice("v-123", "Kitchen lamp", "group-ana", request(posted));
        assertEquals("v-123", posted.get(2, TimeUnit.SECONDS));
        JSONObject config = new JSONObject(cloud.request("cloudconfig/get/v-123", null)).getJSONObject("config");
        assertEquals("Kitchen lamp", config.getString("deviceLabel"));
        assertEquals(SdkStartTest.tokens()[0], config.getString("token"));
    }

    static int call(Consumer<AuthRequestCallback> c) throws Exception {
        CompletableFuture<Integer> result = new CompletableFuture<>();
        c.accept(done(result));
        return result.get(2, TimeUnit.SECONDS);
    }

    static AuthRequestCallback done(CompletableFuture<Integer> result) {
        return SdkStartTest.auth(result);
    }

    static AuthRequestCallback counted(AuthRequestCallback cb, List<Integer> answers) {
        return new AuthRequestCallback() {
            public void onSuccess() { answers.add(0); cb.onSuccess(); }
            public void onFailure(int code, String message) { answers.add(code); cb.onFailure(code, message); }
        };
    }

    static SuccessStatusCallback status(CompletableFuture<Integer> result) {
        return SdkStartTest.status(result);
    }

    static <T> RequestCallback<T> request(CompletableFuture<T> result) {
        return new RequestCallback<T>() {
            public void onSuccess(T value) { result.complete(value); }
            public void onFailure(int code, String message) { result.completeExceptionally(new AssertionError(code + " " + message)); }
        };
    }

    static String loginToken(String otp) throws Exception {
        CompletableFuture<String> token = new CompletableFuture<>();
        SmartSdk.getLoginTokenForPartner("partner.example", "p-7", otp, new RequestCallback<String>() {
            public void onSuccess(String t) { token.complete(t); }
            public void onFailure(int code, String message) { token.complete(null); }
        });
        return token.get(2, TimeUnit.SECONDS);
    }
}
