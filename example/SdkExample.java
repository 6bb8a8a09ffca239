import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import standin.CloudStandIn;

/** Starts the SDK against the stand-ins: cloud, sign-in and platform. */
public class SdkExample {
    /**
     * Signs up, then signs in to the same account; both results are printed through one callback.
     */
    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        System.out.println("cloud stand-in at " + cloud.start());
        // an account the app signed in with earlier: it kept the session's tokens
        IoTAuthHandler auth = IoTAuthHandler.instance();
        AuthRequestCallback print = new AuthRequestCallback() {
            public void onSuccess() { System.out.println("auth ok"); }
            public void onFailure(int code, String message) { System.out.println("auth failed " + code + " " + message); }
        };
        auth.signUp("ana@example.org", "secret", print);
        auth.signIn("ana@example.org", "secret", null, null, print);
        // These are read right after getAccessToken returns, so they are set only if the callback
        // ran by then. They stay null on a token failure.
        String[] tokens = new String[2];
        auth.getAccessToken(null, new GetTokenCallback() {
            public void onAccessToken(String access, String refresh) { tokens[0] = access; tokens[1] = refresh; }
            public void onGetTokenFailure(int code, String message) { }
        });
        // the account's home and a product model, put in the cloud through its own requests
        cloud.request("location/add?key=" + tokens[0], "{\"uuid\":\"home-1\"}");
        cloud.request("product/add?key=" + tokens[0], "{\"modelId\":\"lamp-01\",\"name\":\"Ceiling lamp\"}");

        new SmartSdk().initV2(new IoTPlatform(), tokens[0], tokens[1]);
        // await returns false after 10 s if connectService never calls back; the example goes on
        // either way.
        CountDownLatch connected = new CountDownLatch(1);
        SmartSdk.connectService(signedIn -> { System.out.println("connected, signed in: " + signedIn); connected.countDown(); });
        System.out.println("answered in time: " + connected.await(10, TimeUnit.SECONDS));
        System.out.println("SDK " + SmartSdk.version() + ", location " + SmartSdk.getAppLocation()
                + ", lamp-01 is '" + SmartSdk.getProductModel("lamp-01").getName() + "', mqtt " + SmartSdk.isMqttAvailable()
                + ", control " + SmartSdk.isControlAvailable());
        SmartSdk.closeConnectionService();
        System.out.println("closed: mqtt " + SmartSdk.isMqttAvailable() + ", control " + SmartSdk.isControlAvailable());
        cloud.stop();
        System.exit(0); // the platform stand-in's timer and TCP threads would keep exec:java waiting
    }
}
