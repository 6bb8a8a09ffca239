package jalvelix;

/**
 * The steps of WileConfigHandler.configureDevice, reported in this order.
 */
public enum ConfigStep {
    /**
     * Keep this declaration order: it is the order the steps are reported in.
     */
    CONFIG_API_URL, CONFIG_HTTPS_CERT, CONFIG_MQTT_URL, CONFIG_MQTT_CERT
}
