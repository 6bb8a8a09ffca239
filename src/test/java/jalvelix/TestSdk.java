package jalvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.callback.SuccessStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;
import rogo.iot.module.rogocore.sdk.handler.SdkBaseHandler;
import rogo.iot.module.utils.ByteUtil;
import standin.CloudStandIn;

/**
 * What the test classes share: a cloud stand-in of their own, an account signed in at the sign-in
 * client, the SDK started through its facade, and recorders for its callbacks.
 */
final class TestSdk {
    static CloudStandIn cloud;

    /** The facade's own handle on its handler (a protected static): SdkBase keeps one per JVM. */
    static class Facade extends SmartSdk {
        /**
         * The SDK handle is reached through a subclass because the field is protected; nothing
         * else in the tests can read it.
         */
        static SdkBaseHandler handler() {
            return instance;
        }

        static void clear() {
            // Without this, the next test class would find the previous class's handler still set
            // in the same JVM.
            instance = null;
        }
    }

    interface Call<T> {
        void run(T arg) throws Exception;
    }

    /** No SDK handler and an empty store yet, a new cloud stand-in, and a new account signed in; returns its email. */
    static String signedIn() throws Exception {
        Facade.clear();
        // The store is cleared too, so cached devices and locations from an earlier class cannot
        // satisfy a lookup.
        DeviceCache.getInstance().clear();
        cloud = new CloudStandIn();
        cloud.start();
        // A random email gives every class a fresh account, so sign-up never collides.
        String email = UUID.randomUUID() + "@example.org";
        assertEquals(0, auth(cb -> IoTAuthHandler.instance().signUp(email, "pw", cb)));
        assertEquals(0, auth(cb -> IoTAuthHandler.instance().signIn(email, "pw", null, null, cb)));
        return email;
    }

    /** initV2 on a new platform, the app's location, then connectService, answered signed in. */
    static void connect(String location) throws Exception {
        new SmartSdk().initV2(new IoTPlatform());
        SmartSdk.setAppLocation(location);
        connect();
    }

    static void connect() throws Exception {
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        SmartSdk.connectService(connected::complete);
        assertTrue(connected.get(3, TimeUnit.SECONDS));
    }

    /** Closes the service, leaves no handler for the next class, stops the cloud stand-in. */
    static void stop() {
        if (Facade.handler() != null) {
            SmartSdk.closeConnectionService();
        }
        Facade.clear();
        cloud.stop();
    }

    /** {access, refresh} of the sign-in client's session. */
    static String[] tokens() {
        // t is read as soon as getAccessToken returns, so only a callback made before that return
        // fills it. Otherwise, or on failure, both entries stay null.
        String[] t = new String[2];
        IoTAuthHandler.instance().getAccessToken(null, new GetTokenCallback() {
            public void onAccessToken(String access, String refresh) {
                t[0] = access;
                t[1] = refresh;
            }

            public void onGetTokenFailure(int code, String message) {
            }
        });
        return t;
    }

    /** A client request to the cloud stand-in with the session's key, as another app of the account makes it. */
    static String request(String path, String body) throws Exception {
        // The key joins an existing query with "&", otherwise it starts one: "device/get/x"
        // becomes "device/get/x?key=…".
        return cloud.request(path + (path.contains("?") ? "&" : "?") + "key=" + tokens()[0], body);
    }

    /** 0 on success, else the code the callback got. */
    static int auth(Call<AuthRequestCallback> call) throws Exception {
        CompletableFuture<Integer> done = new CompletableFuture<>();
        call.run(new AuthRequestCallback() {
            public void onSuccess() {
                done.complete(0);
            }

            public void onFailure(int code, String message) {
                done.complete(code);
            }
        });
        // A callback that never fires ends in a TimeoutException after 3 s rather than a hang.
        return done.get(3, TimeUnit.SECONDS);
    }

    /** 0 on success, else the code the callback got. */
    static int status(Call<SuccessStatusCallback> call) throws Exception {
        CompletableFuture<Integer> done = new CompletableFuture<>();
        call.run(new SuccessStatusCallback() {
            public void onSuccess() {
                done.complete(0);
            }

            public void onFailure(int code, String message) {
                done.complete(code);
            }
        });
        return done.get(3, TimeUnit.SECONDS);
    }

    /** Completes with the result, or exceptionally with "code message". */
    static <T> RequestCallback<T> request(CompletableFuture<T> result) {
        return new RequestCallback<T>() {
            public void onSuccess(T value) {
                result.complete(value);
            }

            public void onFailure(int code, String message) {
                // An AssertionError is used so that result() can rethrow the cause with the "code
                // message" text intact.
                result.completeExceptionally(new AssertionError(code + " " + message));
            }
        };
    }

    /** What the callback got; a failure is thrown as an AssertionError "code message". Waits past a 5 s ack. */
    static <T> T result(Call<RequestCallback<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.run(request(result));
        try {
            // 6 s leaves a second of margin over a 5 s ack wait inside the SDK.
            return result.get(6, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The only exceptional completion comes from request() above, so the cause is always
            // an AssertionError.
            throw (AssertionError) e.getCause();
        }
    }

    /** "code message" of the failure the callback got. */
    static <T> String failure(Call<RequestCallback<T>> call) throws Exception {
        try {
            result(call);
        } catch (AssertionError e) {
            return e.getMessage();
        }
        // A call that succeeds is itself a test failure here.
        throw new AssertionError("no failure");
    }

    /** What an ack callback with this timeout hears: "status:result". */
    static String heard(long timeout, Call<AckStatusCallback> call) throws Exception {
        CompletableFuture<String> heard = new CompletableFuture<>();
        call.run(new AckStatusCallback(timeout) {
            @Override
            public void onStatus(int ackId, IoTAckStatus status, int result) {
                heard.complete(status + ":" + result);
            }
        });
        // The wait is one second past the ack's own timeout, so a timeout status still arrives
        // before this gives up.
        return heard.get(timeout + 1000, TimeUnit.MILLISECONDS);
    }

    static String heard(Call<AckStatusCallback> call) throws Exception {
        return heard(2000, call);
    }

    /** A random BLE mac, as "AA:BB:CC:DD:EE:FF". */
    static String mac() {
        byte[] b = ByteUtil.randomBytes(6);
        // %02X on a byte prints its unsigned value, so -1 becomes "FF" and every part has two
        // digits.
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one that is already true passes without
        // sleeping; otherwise it is polled every 20 ms for up to 2 s.
        for (long end = System.currentTimeMillis() + 2000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "not reached in 2 s");
        }
    }
}
