package jalvelix;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.SmartSdkEventCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTEventNotify;
import rogo.iot.module.rogocore.sdk.entity.IoTProductModel;
import rogo.iot.module.rogocore.sdk.handler.NotificationHandler;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;
import standin.CloudStandIn;

/** The SDK's start through the facade, in order: SdkBase keeps one handler per JVM. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SdkStartTest {
    /** The facade's own handle on its handler (a protected static). */
    static class Facade extends SmartSdk {
        static SdkBaseHandler handler() { return instance; }
        static void clear() { instance = null; }
    }

    static final CloudStandIn cloud = new CloudStandIn();
    static final String email = UUID.randomUUID() + "@example.org";
    static final IoTPlatform platform = new IoTPlatform();
    static final NotificationHandler notifications = topic -> { };

    @BeforeAll
    static void startCloud() throws Exception {
        Facade.clear();
        cloud.start();
        IoTAuthHandler.instance().signUp(email, "pw", auth(new CompletableFuture<>()));
        signIn();
        cloud.request("location/add?key=" + tokens()[0], "{\"uuid\":\"home-1\"}");
        cloud.request("product/add?key=" + tokens()[0], "{\"modelId\":\"lamp-01\",\"name\":\"Lamp\"}");
        cloud.request("attribute/add?key=" + tokens()[0], "{\"type\":2,\"name\":\"brightness\"}");
        cloud.request("label/add?key=" + tokens()[0], "{\"id\":\"attr.dim\",\"text\":\"Dim\"}");
    }

    @AfterAll
    static void stopAll() {
        LocalControlConfig.enabled = true;
        if (Facade.handler() != null) SmartSdk.closeConnectionService();
        Facade.clear(); // the next test class starts its own SDK
        cloud.stop();
    }

    @Test @Order(1)
    void facadeBeforeInitThrows() {
        assertFalse(SmartSdk.isAlreadyInit());
        assertThrows(NullPointerException.class, () -> SmartSdk.connectService(signedIn -> { }));
        assertThrows(NullPointerException.class, SmartSdk::isControlAvailable);
        new SmartSdk().setNotificationHandler(notifications); // ignored before init
    }

    @Test @Order(2)
    void initWithTokensResumesSessionAndKeepsFirstHandler() throws Exception {
        String[] old = tokens();
        new SmartSdk().initV2(platform, "not-a-token", old[1], notifications);
        assertTrue(SmartSdk.isAlreadyInit());
        assertTrue(IoTAuthHandler.instance().isAuthenticated());
        assertNotEquals(old[0], tokens()[0]); // the refresh token opened a new session
        assertSame(notifications, SmartSdk.notificationHandler());
        assertEquals("1.1.0-alpha", SmartSdk.version());
        SdkBaseHandler first = Facade.handler();
        new SmartSdk().initV2(platform, topic -> { });
        assertSame(first, Facade.handler());
        assertSame(notifications, SmartSdk.notificationHandler());
        assertTrue(SmartSdk.isControlAvailable()); // the local network runs from initV2
        assertFalse(SmartSdk.isMqttAvailable());
    }

    @Test @Order(3)
    void connectSignedInThenSignedOut() throws Exception {
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        SmartSdk.connectService(connected::complete);
        assertTrue(connected.get(3, TimeUnit.SECONDS));
        assertTrue(SmartSdk.isAuthenticated());
        assertTrue(SmartSdk.isMqttAvailable());
        assertEquals(email, SmartSdk.getUserInformation().get("email"));
        assertEquals("home-1", SmartSdk.getAppLocation());
        assertEquals("Lamp", SmartSdk.getProductModel("lamp-01").getName());
        SmartSdk.closeConnectionService();
        assertFalse(SmartSdk.isMqttAvailable());
        assertFalse(SmartSdk.isControlAvailable());

        IoTAuthHandler.instance().signOut(auth(new CompletableFuture<>()));
        CompletableFuture<Boolean> again = new CompletableFuture<>();
        SmartSdk.connectService(again::complete);
        assertFalse(again.get(1, TimeUnit.SECONDS));
        assertFalse(SmartSdk.isMqttAvailable());
        assertTrue(SmartSdk.isControlAvailable());
        SmartSdk.disableLocalControl();
        try {
            assertFalse(SmartSdk.isControlAvailable());
        } finally {
            LocalControlConfig.enabled = true;
        }
    }

    @Test @Order(4)
    void localSendHonoursDisableLocalControl() throws Exception {
        SmartSdk.setAppLocation("home-1");
        SmartService service = service();
        try (ServerSocket device = new ServerSocket(0)) {
            device.setSoTimeout(500);
            IoTPlatform.facMDnsDiscoveryHandler().discoverService(service.getLocationServiceName()); // what the 15 s timer does
            IoTMDnsDiscoveryHandler.registerService(service.getLocationServiceName(),
                    new IoTMDnsServiceInfo("01_a1b2c3", "127.0.0.1", device.getLocalPort()));
            byte[] frame = new byte[12];
            frame[0] = 0x0a;
            CompletableFuture<Boolean> sent = new CompletableFuture<>();
            service.sendToDeviceWithStatus("a1b2c3", frame, sent::complete);
            try (Socket s = device.accept()) {
                assertEquals(12, s.getInputStream().readAllBytes().length);
            }
            assertTrue(sent.get(1, TimeUnit.SECONDS));

            SmartSdk.disableLocalControl();
            CompletableFuture<Boolean> refused = new CompletableFuture<>();
            service.sendToDeviceWithStatus("a1b2c3", frame, refused::complete);
            assertFalse(refused.get(1, TimeUnit.SECONDS));
            assertThrows(SocketTimeoutException.class, device::accept);
        } finally {
            LocalControlConfig.enabled = true;
            IoTMDnsDiscoveryHandler.unregisterService(service.getLocationServiceName(), "01_a1b2c3");
        }
    }

    @Test @Order(5)
    void callbacksGetWhatTheServiceReportsUntilUnregistered() throws Exception {
        List<String> got = new ArrayList<>();
        SmartSdkEventCallback first = (name, type, result) -> got.add("1:" + name + type + result);
        SmartSdkEventCallback second = (name, type, result) -> got.add("2:" + name);
        SmartSdk.registerEventCallback(first);
        SmartSdk.registerEventCallback(second);
        SmartSdk.setServiceEventCallback((name, type, result) -> got.add("svc:" + name));
        SmartSdk.registerDeviceStateCallback((dev, elm, value) -> got.add("state:" + dev + elm + value[1]));
        SmartSdk.registerAuthenRequestListener((dev, code) -> got.add("auth:" + dev + code));
        SmartSdk.registerHostDeviceEventCallback(new rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback() {
            public void onNwkStatus(int cluster, boolean isOk) { got.add("nwk:" + cluster + isOk); }
            public void onDeviceMacFound(int radioType, String mac) { got.add("mac:" + radioType + mac); }
        });
        SmartService service = service();
        service.onEventNotify("dev-1", IoTEventNotify.EDU, null);
        AppStateListener listener = service.getEventListener();
        listener.onStateUpdated("dev-1", 3, new int[]{1, 1});
        listener.onSharingCode("dev-1", "c0de");
        listener.onNwkStatus(2, true);
        listener.onDeviceMacFound(3, "aa:bb");
        assertEquals(List.of("1:dev-1EDUfalse", "2:dev-1", "svc:dev-1", "state:dev-131", "auth:dev-1c0de", "nwk:2true", "mac:3aa:bb"), got);

        got.clear();
        SmartSdk.unregisterEventCallback(second);
        service.notifyEvent("dev-2", IoTEventNotify.EDD);
        assertEquals(List.of("1:dev-2EDDtrue", "svc:dev-2"), got);
    }

    @Test @Order(6)
    void appDataAndCatalogResync() throws Exception {
        SmartSdk.setAppLocation("home-2");
        assertEquals("home-2", SmartSdk.getAppLocation());
        SmartSdk.setAppPrefData("theme", "dark");
        assertEquals("dark", SmartSdk.getAppPrefData("theme"));
        assertEquals("{\"a\":1}", ((JsonCodec) SmartSdk.getJsonUtil()).toJson(java.util.Map.of("a", 1)));

        CompletableFuture<Integer> refused = new CompletableFuture<>();
        SmartSdk.resyncListModel(status(refused)); // signed out since the previous test
        assertEquals(401, refused.get(1, TimeUnit.SECONDS));

        signIn();
        cloud.request("product/add?key=" + tokens()[0], "{\"modelId\":\"plug-02\",\"name\":\"Plug\"}");
        cloud.request("label/update?key=" + tokens()[0], "{\"id\":\"attr.dim\",\"text\":\"Brightness\"}");
        CompletableFuture<Integer> synced = new CompletableFuture<>();
        SmartSdk.resyncListModel(status(synced));
        assertEquals(0, synced.get(2, TimeUnit.SECONDS));
        assertEquals("Plug", SmartSdk.getProductModel("plug-02").getName());
        assertEquals(2, Facade.handler().getAllProduct().stream().map(IoTProductModel::getModelId).distinct().count());
        assertEquals("brightness", SmartSdk.getAttributeDesc(2).getName());
        assertEquals("Brightness", SmartSdk.getLabel("attr.dim"));
        assertNull(SmartSdk.getLabel("attr.none"));
    }

    static SmartService service() throws Exception {
        java.lang.reflect.Field f = DefaultSdkHandler.class.getDeclaredField("service");
        f.setAccessible(true);
        return (SmartService) f.get(Facade.handler());
    }

    static void signIn() throws Exception {
        CompletableFuture<Integer> done = new CompletableFuture<>();
        IoTAuthHandler.instance().signIn(email, "pw", null, null, auth(done));
        assertEquals(0, done.get(1, TimeUnit.SECONDS));
    }

    static String[] tokens() {
        String[] t = new String[2];
        IoTAuthHandler.instance().getAccessToken(null, new GetTokenCallback() {
            public void onAccessToken(String access, String refresh) { t[0] = access; t[1] = refresh; }
            public void onGetTokenFailure(int code, String message) { }
        });
        return t;
    }

    /** Completes with 0 on success, the code on failure. */
    static AuthRequestCallback auth(CompletableFuture<Integer> done) {
        return new AuthRequestCallback() {
            public void onSuccess() { done.complete(0); }
            public void onFailure(int code, String message) { done.complete(code); }
        };
    }

    static SuccessStatusCallback status(CompletableFuture<Integer> done) {
        return new SuccessStatusCallback() {
            public void onSuccess() { done.complete(0); }
            public void onFailure(int code, String message) { done.complete(code); }
        };
    }
}
