// Stand-in for the host platform's clock.
package rogo.iot.module.platform.utils;

public class TimeUtil {

    /** Seconds since the epoch. */
    public static int getAppUtc() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
