// Stand-in for the host platform's MQTT client: one client of an in-process broker (filters with + and #), delivery in order on one thread.
package rogo.iot.module.platform.mqtt;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rogo.iot.module.platform.ILogR;

public class IoTMqttHandler {

    private static final CopyOnWriteArrayList<IoTMqttHandler> broker = new CopyOnWriteArrayList<>();
    private static final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IoTMqttBroker");
        t.setDaemon(true);
        return t;
    });

    private final Set<String> filters = ConcurrentHashMap.newKeySet();
    private volatile String clientId;
    private volatile IoTMqttCallback callback;

    public void connect(String clientId, IoTMqttCallback cb) {
        this.clientId = clientId;
        this.callback = cb;
        broker.addIfAbsent(this);
    }

    public boolean isConnected() {
        return broker.contains(this);
    }

    public void subscribe(String topicFilter) {
        filters.add(topicFilter);
    }

    /** Delivers to every connected client with a matching filter (the sender too); dropped when not connected. */
    public void publish(String topic, byte[] payload) {
        if (!isConnected()) {
            ILogR.D("IoTMqttHandler", "publish while disconnected, dropped", topic);
            return;
        }
        byte[] message = payload == null ? new byte[0] : payload.clone();
        delivery.execute(() -> {
            for (IoTMqttHandler client : broker) {
                if (client.filters.stream().anyMatch(f -> matches(f, topic))) {
                    try {
                        client.callback.onMessage(topic, message.clone());
                    } catch (Exception e) {
                        ILogR.E("IoTMqttHandler", "callback of", client.clientId, "failed", e);
                    }
                }
            }
        });
    }

    /** Leaves the broker; subscriptions are dropped (clean session). */
    public void disconnect() {
        broker.remove(this);
        filters.clear();
    }

    static boolean matches(String filter, String topic) {
        String[] f = filter.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) return true;
            if (i >= t.length || !(f[i].equals("+") || f[i].equals(t[i]))) return false;
        }
        return f.length == t.length;
    }
}
