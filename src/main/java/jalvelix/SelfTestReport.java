package jalvelix;

import java.util.HashMap;

import rogo.iot.module.rogocore.sdk.entity.IoTSelfTestResult;

/**
 * Results of a device self test, by element id (as text); BaseService fills the map from the reply.
 */
public class SelfTestReport {
    /**
     * getResults hands out this same map, so callers fill and read it directly.
     */
    private final HashMap<String, IoTSelfTestResult> results = new HashMap<>();

    public HashMap<String, IoTSelfTestResult> getResults() {
        return results;
    }
}
