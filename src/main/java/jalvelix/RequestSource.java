package jalvelix;

/**
 * Who sends a cloud config request; the ordinal is what goes to the cloud, so keep the order.
 */
public enum RequestSource {
    /**
     * Ordinal 0. Add new sources after it, never before.
     */
    App
}
