// Stand-in for the host platform's timers: tagged runnables on one scheduled executor (daemon thread).
package rogo.iot.module.platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IoTTimerMgmt {

    private static ScheduledExecutorService executor;
    private static final Map<String, List<Future<?>>> byTag = new HashMap<>();

    public static synchronized void init() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "IoTTimerMgmt");
                t.setDaemon(true);
                return t;
            });
        }
    }

    /** Schedules r after delayMs; other runnables of the same tag stay scheduled. */
    public static synchronized void scheduleRunnable(int delayMs, String tag, Runnable r) {
        init();
        List<Future<?>> futures = byTag.computeIfAbsent(tag, k -> new ArrayList<>());
        futures.removeIf(Future::isDone);
        futures.add(executor.schedule(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                ILogR.E("IoTTimerMgmt", tag, t);
            }
        }, delayMs, TimeUnit.MILLISECONDS));
    }

    /** Cancels every scheduled runnable of the tag. */
    public static synchronized void removeRunnable(String tag) {
        List<Future<?>> futures = byTag.remove(tag);
        if (futures != null) futures.forEach(f -> f.cancel(false));
    }
}
