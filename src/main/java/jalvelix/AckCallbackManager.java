package jalvelix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rogo.iot.module.rogocore.sdk.callback.AckStatusCallback;
import rogo.iot.module.rogocore.sdk.define.IoTAckStatus;

/**
 * Pending ack waits, by message id or by key. Each entry still pending when its timeout passes is
 * removed and told Timeout (result -1); a reply removes the entry first, so it gets no Timeout.
 */
public class AckCallbackManager {
    /**
     * One daemon thread serves the timeouts of every manager, so pending timers never keep the JVM
     * alive. A slow onStatus delays the other timeouts.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ack-timeout");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, AckStatusCallback> byId = new ConcurrentHashMap<>();
    private final Map<String, AckStatusCallback> byKey = new ConcurrentHashMap<>();

    /**
     * A second put under the same id replaces the first. The first entry's timer then finds a
     * different callback and does nothing.
     */
    public void put(int id, AckStatusCallback cb) {
        cb.setAckId(id);
        byId.put(id, cb);
        scheduleTimeout(byId, id, cb);
    }

    public void putByKey(String key, AckStatusCallback cb) {
        byKey.put(key, cb);
        scheduleTimeout(byKey, key, cb);
    }

    /** Removes and returns the entry of this id, or null. */
    public AckStatusCallback remove(int id) {
        return byId.remove(id);
    }

    /** The entry of this id, left in place (a wait that collects several replies), or null. */
    public AckStatusCallback get(int id) {
        return byId.get(id);
    }

    /** The keyed entry if it is a T (removed when asked), else null. */
    public <T> T get(String key, Class<T> type, boolean remove) {
        AckStatusCallback cb = byKey.get(key);
        if (!type.isInstance(cb)) {
            return null;
        }
        if (remove) {
            // Removes only this callback, so an entry put under the key in the meantime stays.
            byKey.remove(key, cb);
        }
        return type.cast(cb);
    }

    private <K> void scheduleTimeout(Map<K, AckStatusCallback> map, K key, AckStatusCallback cb) {
        // With no timeout, the entry stays until a reply or a remove takes it.
        if (cb.getTimeout() <= 0) {
            return;
        }
        timer.schedule(() -> {
            // Both this and a reply's remove take the entry at most once, so a wait gets either
            // its reply or Timeout, never both.
            if (map.remove(key, cb)) {
                cb.onStatus(cb.getAckId(), IoTAckStatus.Timeout, -1);
            }
        }, cb.getTimeout(), TimeUnit.MILLISECONDS);
    }
}
