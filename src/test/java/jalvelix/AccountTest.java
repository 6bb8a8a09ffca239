/*
 * Drives the account flows through SmartSdk's static methods in a fixed order, and each test
 * relies on the session the previous one left. Records are put in the cloud under Ana's account
 * before the SDK signs in. The checks confirm that signing in loads them into the cache and
 * subscribes the location topic, and that signing out clears them. TestSdk.auth gives 0 where the
 * flow succeeds and the failure code where it fails, for example 401 for a wrong password.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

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
import rogo.iot.module.rogocore.sdk.SmartSdk;

/** Accounts through the facade, in order: Ana and Bob sign up, sign in, reset, link a partner, share. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountTest {
    /**
     * The random UUID gives each run addresses the cloud has not seen, so signUp returning 0 does
     * not depend on earlier runs.
     */
    static final String ana = "ana-" + UUID.randomUUID() + "@example.org", bob = "bob-" + UUID.randomUUID() + "@example.org";
    /**
     * Filled by the topic callback passed to initV2; the first test checks that the location
     * notify topic arrives here.
     */
    static final List<String> topics = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        TestSdk.signedIn();
        // Signs the platform-level handler out first, so the SDK starts without a session before
        // initV2 receives topics::add as its topic hook.
        assertEquals(0, TestSdk.auth(IoTAuthHandler.instance()::signOut));
        new SmartSdk().initV2(new IoTPlatform(), topics::add);
    }

    @AfterAll
    static void stop() throws Exception {
        // clears the prefs and app keys this class set
        TestSdk.auth(SmartSdk::signOut);
        TestSdk.stop();
    }

    @Test @Order(1)
    void signUpThenSignInLoadsTheAccount() throws Exception {
        // Both accounts are created up front, and Bob's is used only in the sharing test.
        assertEquals(0, TestSdk.auth(cb -> SmartSdk.signUp(ana, "pw-a", "Ana", "owner", cb)));
        assertEquals(0, TestSdk.auth(cb -> SmartSdk.signUp(bob, "pw-b", "Bob", "member", cb)));
        // what Ana's other phone put in the cloud
        assertEquals(0, TestSdk.auth(cb -> IoTAuthHandler.instance().signIn(ana, "pw-a", null, null, cb)));
        // These requests add records under the Ana session opened on the line above, so the later
        // SmartSdk.signIn has a location, device, group and product to load.
        TestSdk.request("location/add", "{\"uuid\":\"home-ana\"}");
        TestSdk.request("device/add", "{\"uuid\":\"lamp-ana\",\"label\":\"Lamp\"}");
        TestSdk.request("group/add", "{\"uuid\":\"group-ana\"}");
        TestSdk.request("product/add", "{\"modelId\":\"bulb-9\",\"name\":\"Bulb\"}");

        // A wrong password fails with 401, and that failed attempt does not stop the correct
        // password from succeeding right after.
        assertEquals(401, TestSdk.auth(cb -> SmartSdk.signIn(ana, "wrong", null, null, cb)));
        assertEquals(0, TestSdk.auth(cb -> SmartSdk.signIn(ana, "pw-a", null, null, cb)));
        assertTrue(SmartSdk.isAuthenticated());
        assertEquals("Ana", SmartSdk.getUserInformation().get("name"));
        assertEquals("home-ana", SmartSdk.getAppLocation());
        // The notify topic joins the userKey from the user information with the location uuid,
        // giving "<userKey>/loc/home-ana/nfy".
        assertTrue(topics.contains(SmartSdk.getUserInformation().get("userKey") + "/loc/home-ana/nfy"));
        assertEquals("Lamp", DeviceCache.findDevice("lamp-ana").getLabel());
        assertNotNull(DeviceCache.getInstance().getItem(Group.class, "uuid", "group-ana"));
        assertEquals("Bulb", SmartSdk.getProductModel("bulb-9").getName());
        assertTrue(SmartSdk.isMqttAvailable());
    }

    @Test @Order(2)
    void signOutThenTokenSignIn() throws Exception {
        // Sign-out is checked on both the facade and IoTAuthHandler. It must also drop the broker
        // connection, empty the user information and remove the cached device.
        assertEquals(0, TestSdk.auth(SmartSdk::signOut));
        assertFalse(SmartSdk.isAuthenticated());
        assertFalse(IoTAuthHandler.instance().isAuthenticated());
        assertFalse(SmartSdk.isMqttAvailable());
        assertTrue(SmartSdk.getUserInformation().isEmpty());
        assertNull(DeviceCache.findDevice("lamp-ana"));

        // The platform handler signs in directly to get a token. Element 0 of TestSdk.tokens() is
        // then passed to the token form of signIn, which must reload the cached devices.
        assertEquals(0, TestSdk.auth(cb -> IoTAuthHandler.instance().signIn(ana, "pw-a", null, null, cb)));
        String token = TestSdk.tokens()[0];
        assertEquals(0, TestSdk.auth(cb -> SmartSdk.signIn(token, cb)));
        assertTrue(SmartSdk.isAuthenticated());
        assertEquals("Lamp", DeviceCache.findDevice("lamp-ana").getLabel());
    }

    @Test @Order(3)
    void forgotThenNewPassword() throws Exception {
        // The reset code is read from the last mail recorded for Ana and paired with the new
        // password; after this only "pw-a2" signs in.
        assertEquals(0, TestSdk.auth(cb -> SmartSdk.forgot(ana, cb)));
        String code = IoTAuthHandler.instance().lastMail(ana);
        // Setting the password with the code also leaves the SDK signed in.
        assertEquals(0, TestSdk.auth(cb -> SmartSdk.updatePasswordOrVerifyAccount("pw-a2", code, cb)));
        assertTrue(SmartSdk.isAuthenticated());
        assertEquals(0, TestSdk.auth(cb -> SmartSdk.signIn(ana, "pw-a2", null, null, cb)));
    }

    @Test @Order(4)
    void partnerCodeToLoginTokenToSession() throws Exception {
        // The OTP is read from Ana's mailbox, which relies on her session from the previous test;
        // TestSdk.status covers a status callback and TestSdk.result a valued one.
        assertEquals(0, TestSdk.status(cb -> SmartSdk.requestOtpPartner("partner.example", "p-7", cb)));
        String otp = IoTAuthHandler.instance().lastMail(ana);
        String login = TestSdk.result(cb -> SmartSdk.getLoginTokenForPartner("partner.example", "p-7", otp, cb));

        // The callback has two methods, so the future completes either way. A failure puts "failed
        // <code>" in it, which fails the equality check rather than waiting out the 2 s.
        CompletableFuture<String> access = new CompletableFuture<>();
        SmartSdk.getAccessTokenByCustomToken(login, new GetTokenFromLoginTokenCallback() {
            public void onAccessToken(String accessToken, String refreshToken) {
                access.complete(accessToken);
            }

            public void onGetTokenFailure(int code, String message) {
                access.complete("failed " + code);
            }
        });
        assertEquals(TestSdk.tokens()[0], access.get(2, TimeUnit.SECONDS));
        assertTrue(SmartSdk.isAuthenticated());
    }

    @Test @Order(5)
    void sharingCodeOpensTheSharersSession() throws Exception {
        // Registers app key "ak-home" named "Home" in the cloud and stores the key and secret in
        // the app prefs; with these set, requestSharingCode returns six uppercase hex characters.
        TestSdk.cloud.request("app/add?key=ak-home", "{\"appKey\":\"ak-home\",\"appName\":\"Home\"}");
        SmartSdk.setAppPrefData(AppPrefs.APP_KEY, "ak-home");
        SmartSdk.setAppPrefData(AppPrefs.APP_SECRET_KEY, "sk-home");
        String code = TestSdk.result(SmartSdk::requestSharingCode);
        assertTrue(code.matches("[0-9A-F]{6}"), code);

        // Bob signs in and out first, so the sharing-code sign-in starts after another user's
        // session. The name check then shows the session it opened is Ana's.
        assertEquals(0, TestSdk.auth(cb -> SmartSdk.signIn(bob, "pw-b", null, null, cb)));
        assertEquals(0, TestSdk.auth(SmartSdk::signOut));
        assertEquals(0, TestSdk.auth(cb -> SmartSdk.signInWithSharingCodeUser(code, cb)));
        assertEquals("Ana", SmartSdk.getUserInformation().get("name"));
        assertEquals("Lamp", DeviceCache.findDevice("lamp-ana").getLabel());

        // The phone-number form is called with a raw callback so its reports can be counted. After
        // a 300 ms wait, answers must hold exactly one 0, so a second report or a failure fails
        // the test.
        assertEquals(0, TestSdk.auth(SmartSdk::signOut));
        List<Integer> answers = new CopyOnWriteArrayList<>();
        SmartSdk.signInWithSharingCodeUser("+84900000000", code, new AuthRequestCallback() {
            public void onSuccess() {
                answers.add(0);
            }

            public void onFailure(int code, String message) {
                answers.add(code);
            }
        });
        TestSdk.await(() -> !answers.isEmpty());
        // Besides the session, this sign-in sets the app location and the app name stored with the
        // "ak-home" key registered above.
        assertEquals("home-ana", SmartSdk.getAppLocation());
        assertEquals("Home", SmartSdk.getAppPrefData(AppPrefs.APP_NAME));
        assertEquals("Lamp", DeviceCache.findDevice("lamp-ana").getLabel());
        Thread.sleep(300); // time for a second report
        assertEquals(List.of(0), answers);
        // a config with neither an appSecretKey nor a partnerId is refused, though this app holds keys
        TestSdk.request("cloudconfig/add", "{\"verifyId\":\"nokeys\",\"config\":{\"locationId\":\"home-ana\",\"token\":\"" + TestSdk.tokens()[0] + "\"}}");
        // The code here is the verifyId of a config added directly, which has a location and token
        // but no appSecretKey or partnerId; the sign-in answers -1.
        assertEquals(-1, TestSdk.auth(cb -> SmartSdk.signInWithSharingCodeUser("nokeys", cb)));
    }
}
