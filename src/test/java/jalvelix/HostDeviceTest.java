/*
 * Checks that the radio network status the host device service reports reaches the app's
 * host-device callback. The test installs an IoTServiceDevice whose one working member keeps the
 * IoTDeviceApp handed over during initV2. It then calls onRadioNwkStatus on that app directly and
 * reads the cluster and flag back from a queue.
 */
package jalvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTDeviceSpecInfo;
import rogo.iot.module.platform.service.IoTDeviceApp;
import rogo.iot.module.platform.service.IoTServiceDevice;
import rogo.iot.module.rogocore.sdk.SmartSdk;
import rogo.iot.module.rogocore.sdk.callback.LocalDeviceEventCallback;

/** The SDK on a host device: what the host device service reports reaches the app's host-device callbacks. */
class HostDeviceTest {
    /**
     * Set from setDeviceApp during SDK init and read by the test, so it is volatile.
     */
    static volatile IoTDeviceApp app;

    @AfterAll
    static void stop() {
        // setDevIoT is static, so without this the service would stay installed for whatever runs
        // next in the JVM.
        IoTServiceDevice.setDevIoT(null);
        TestSdk.stop();
    }

    @Test
    void radioNetworkStatusFollowsTheActiveFlag() throws Exception {
        TestSdk.signedIn();
        IoTServiceDevice.setDevIoT(new IoTServiceDevice() {
            public void setDeviceApp(IoTDeviceApp deviceApp) { app = deviceApp; }
            public String getLocalDevMac() { return null; }
            public void startAuthenticatedMode(String deviceUuid, String locationId, String groupId, int eid, String baseUrl, String userId,
                    String token, String meshUuid, String networkKeys, String appKeys, SuccessStatus cb) { }
            public void startNonAuthenticatedMode() { }
            public boolean hasEidDevice(int eid) { return false; }
            public void signOut() { }
            public void controlDevice(int endPointId, int targetAddr, int[] elementIds, int[] values) { }
            public void controlLocation(int[] values, int entityType) { }
            public void controlGroup(int groupAddr, int[] values, int entityType) { }
            public IoTDeviceSpecInfo getDeviceSpecInfo() { return null; }
        });
        // setDeviceApp fills in app only during this init, so setDevIoT must come first or app
        // stays null below.
        new SmartSdk().initV2(new IoTPlatform());
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        SmartSdk.registerHostDeviceEventCallback(new LocalDeviceEventCallback() {
            public void onNwkStatus(int cluster, boolean isOk) { heard.add(cluster + " " + isOk); }
            public void onDeviceMacFound(int radioType, String mac) { }
        });
        // The third argument differs (-70, then 1), but only the cluster and the active flag reach
        // onNwkStatus, and the two events arrive in call order.
        app.onRadioNwkStatus(true, 5, -70);
        app.onRadioNwkStatus(false, 5, 1);
        assertEquals("5 true", heard.poll(1, TimeUnit.SECONDS));
        assertEquals("5 false", heard.poll(1, TimeUnit.SECONDS));
    }
}
