package jalvelix;

/**
 * Switch for local (LAN) control; SdkBase reads it.
 */
public class LocalControlConfig {
    /**
     * Global for the process; local control starts on.
     */
    public static boolean enabled = true;
}
