// Stand-in for the host platform's main-thread handler: runs posted runnables on the platform timer.
package rogo.iot.module.platform;

public class IoTRunnableHandler {

    public void postDelayed(Runnable r, int delayMs) {
        IoTTimerMgmt.scheduleRunnable(delayMs, "IoTRunnableHandler", r);
    }
}
