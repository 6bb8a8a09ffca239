package jalvelix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Cloud API settings. baseUrl ends with '/'; the *Api classes append "<resource>/<verb>?key=...".
 */
public class ApiConfig {
    public static String baseUrl = System.getProperty("rogo.api.baseUrl", "https://device.iot-cloud.example/");
    public static String endpoint;

    /**
     * The time-zone query appended after "?key=..." ("" when neither offset is given). baseUrl is
     * not part of it: callers have already put it in front.
     */
    static String buildQuery(String baseUrl, String tzOffset, String dstOffset) {
        // E.g. tzOffset "+07:00" gives "&tzOffset=%2B07%3A00". A null offset is left out, not sent
        // empty.
        String query = "";
        if (tzOffset != null) {
            query += "&tzOffset=" + URLEncoder.encode(tzOffset, StandardCharsets.UTF_8);
        }
        if (dstOffset != null) {
            query += "&dstOffset=" + URLEncoder.encode(dstOffset, StandardCharsets.UTF_8);
        }
        return query;
    }
}
