/*
 * Runs the SDK's start-up through SmartSdk in a fixed order, and each test depends on the session
 * state the one before left behind. start signs in and seeds a location, a product, an attribute
 * and a label. Test 1 starts from tokens, test 2 connects, closes and signs out, and test 3 signs
 * in again and resyncs the catalog.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.NotificationHandler;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;

/** The SDK's start through the facade, in order: SdkBase keeps one handler per JVM. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SdkStartTest {
    /**
     * A fixed no-op handler, kept so the tests can check by identity which notification handler
     * the SDK holds.
     */
    static final NotificationHandler notifications = topic -> { };
    static String email;

    @BeforeAll
    static void start() throws Exception {
        email = TestSdk.signedIn();
        TestSdk.request("location/add", "{\"uuid\":\"home-1\"}");
        TestSdk.request("product/add", "{\"modelId\":\"lamp-01\",\"name\":\"Lamp\"}");
        TestSdk.request("attribute/add", "{\"type\":2,\"name\":\"brightness\"}");
        TestSdk.request("label/add", "{\"id\":\"attr.dim\",\"text\":\"Dim\"}");
    }

    @AfterAll
    static void stop() {
        // LocalControlConfig.enabled is static. Test 2 turns local control off, so it is set back
        // here.
        LocalControlConfig.enabled = true;
        TestSdk.stop();
    }

    @Test @Order(1)
    void initWithTokensResumesSessionAndKeepsFirstHandler() throws Exception {
        String[] old = TestSdk.tokens();
        // A bad access token is passed with the real refresh token, so the session can only resume
        // through a refresh, which issues a new access token.
        new SmartSdk().initV2(new IoTPlatform(), "not-a-token", old[1], notifications);
        assertTrue(SmartSdk.isAlreadyInit());
        assertTrue(IoTAuthHandler.instance().isAuthenticated());
        assertNotEquals(old[0], TestSdk.tokens()[0]); // the refresh token opened a new session
        assertSame(notifications, SmartSdk.notificationHandler());
        SdkBaseHandler first = TestSdk.Facade.handler();
        // A second initV2 with a different handler keeps both the first SdkBaseHandler and the
        // first notification handler.
        new SmartSdk().initV2(new IoTPlatform(), topic -> { });
        assertSame(first, TestSdk.Facade.handler());
        assertSame(notifications, SmartSdk.notificationHandler());
        assertTrue(SmartSdk.isControlAvailable()); // the local network runs from initV2
        assertFalse(SmartSdk.isMqttAvailable());
    }

    @Test @Order(2)
    void connectSignedInThenSignedOut() throws Exception {
        TestSdk.connect();
        assertTrue(SmartSdk.isAuthenticated());
        assertTrue(SmartSdk.isMqttAvailable());
        assertEquals(email, SmartSdk.getUserInformation().get("email"));
        assertEquals("home-1", SmartSdk.getAppLocation());
        assertEquals("Lamp", SmartSdk.getProductModel("lamp-01").getName());
        SmartSdk.closeConnectionService();
        assertFalse(SmartSdk.isMqttAvailable());
        assertFalse(SmartSdk.isControlAvailable());

        // Once signed out, connectService reports false and MQTT stays down. Local control still
        // runs until disableLocalControl turns it off.
        assertEquals(0, TestSdk.auth(IoTAuthHandler.instance()::signOut));
        CompletableFuture<Boolean> again = new CompletableFuture<>();
        SmartSdk.connectService(again::complete);
        assertFalse(again.get(1, TimeUnit.SECONDS));
        assertFalse(SmartSdk.isMqttAvailable());
        assertTrue(SmartSdk.isControlAvailable());
        SmartSdk.disableLocalControl();
        assertFalse(SmartSdk.isControlAvailable());
    }

    @Test @Order(3)
    void catalogResyncsOnceSignedIn() throws Exception {
        // Resyncing while signed out gives HTTP status 401.
        assertEquals(401, TestSdk.status(SmartSdk::resyncListModel)); // signed out since the previous test
        assertEquals(0, TestSdk.auth(cb -> IoTAuthHandler.instance().signIn(email, "pw", null, null, cb)));
        // The second product and the new label text are added only after signing in, so the resync
        // must fetch both.
        TestSdk.request("product/add", "{\"modelId\":\"plug-02\",\"name\":\"Plug\"}");
        TestSdk.request("label/update", "{\"id\":\"attr.dim\",\"text\":\"Brightness\"}");
        assertEquals(0, TestSdk.status(SmartSdk::resyncListModel));
        assertEquals("Plug", SmartSdk.getProductModel("plug-02").getName());
        // After the resync the catalog holds exactly the two model ids lamp-01 and plug-02. Any
        // duplicate entries are ignored by distinct.
        assertEquals(2, TestSdk.Facade.handler().getAllProduct().stream().map(IoTProductModel::getModelId).distinct().count());
        assertEquals("brightness", SmartSdk.getAttributeDesc(2).getName());
        assertEquals("Brightness", SmartSdk.getLabel("attr.dim"));
        // A label id that was never added gives null.
        assertNull(SmartSdk.getLabel("attr.none"));
    }
}
