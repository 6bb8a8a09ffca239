// Stand-in for the host platform layer: the newest instance is the current platform and owns its handlers and DAO store.
package rogo.iot.module.platform;

import java.util.ArrayList;
import java.util.List;

import rogo.iot.module.platform.ble.IoTBleConnection;
import rogo.iot.module.platform.ble.IoTBleScanner;
import rogo.iot.module.platform.ble.IoTBleServer;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.dao.IoTDaoStore;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.mqtt.IoTMqttHandler;

public class IoTPlatform {

    private static IoTPlatform current;

    private final IoTMDnsDiscoveryHandler mdnsHandler = new IoTMDnsDiscoveryHandler();
    private final IoTRunnableHandler runnableHandler = new IoTRunnableHandler();
    private final IoTMqttHandler mqttHandler = new IoTMqttHandler();
    private final IoTDaoStore daoStore = new IoTDaoStore();
    private final IoTBleServer bleServer = new IoTBleServer();
    private final List<String> trackedEvents = new ArrayList<>();

    public IoTPlatform() {
        synchronized (IoTPlatform.class) {
            current = this;
        }
    }

    private static synchronized IoTPlatform get() {
        return current != null ? current : new IoTPlatform();
    }

    public static void printLogTracking() {
        IoTPlatform p = get();
        synchronized (p.trackedEvents) {
            ILogR.D("IoTPlatform", "tracked events", p.trackedEvents);
        }
    }

    public static void logTracking(String event) {
        IoTPlatform p = get();
        synchronized (p.trackedEvents) {
            p.trackedEvents.add(event);
        }
        ILogR.D("IoTPlatform", "track", event);
    }

    public static void resetAppData() {
        get().daoStore.clear();
    }

    public static IoTMDnsDiscoveryHandler facMDnsDiscoveryHandler() {
        return get().mdnsHandler;
    }

    /** A new scanner each call: each has its own callbacks and scan/stop. */
    public static IoTBleScanHandler facBleScanHandler() {
        return new IoTBleScanner();
    }

    /** A new GATT client connection each call (one per link). */
    public static IoTBleConnectionHandler facBleConnectionHandler() {
        return new IoTBleConnection();
    }

    /** The platform's one GATT server. */
    public static IoTBleServerHandler facBleServerHandler() {
        return get().bleServer;
    }

    public static IoTRunnableHandler facRunnableHandler() {
        return get().runnableHandler;
    }

    public static IoTMqttHandler facMqttHandler() {
        return get().mqttHandler;
    }

    public static IoTDaoStore facDaoStore() {
        return get().daoStore;
    }
}
