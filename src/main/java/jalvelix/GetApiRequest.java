package jalvelix;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;

/**
 * One cloud HTTP request (GET; PostApiRequest sends a body). It runs on its own thread: a 2xx
 * answer goes to onResult(body), which decodes it and calls setResult; anything else to onError.
 */
public abstract class GetApiRequest<T> {
    private final String deviceId;
    /**
     * Set by execute or fail before any result. Thread.start makes it visible to the worker
     * thread.
     */
    private RequestCallback<T> callback;

    public GetApiRequest() {
        this(null);
    }

    public GetApiRequest(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    protected abstract String buildUrl(String key, String tzOffset, String dstOffset, String baseUrl);

    protected abstract void onResult(String result);

    protected void setResult(T r) {
        if (callback != null) callback.onSuccess(r);
    }

    protected void onError(int httpCode, String message) {
        if (callback != null) callback.onFailure(httpCode, message);
    }

    /** The JSON body to POST, or null for a GET. */
    String getBody() {
        return null;
    }

    /** Starts the request with key (the access token) in the URL; results go to cb. */
    void execute(String key, RequestCallback<T> cb) {
        callback = cb;
        Thread t = new Thread(() -> run(key), "api-request");
        // Daemon, so a pending request does not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    /** Reports a failure that happened before the request could start. */
    void fail(RequestCallback<T> cb, int code, String message) {
        callback = cb;
        onError(code, message);
    }

    private void run(String key) {
        int code;
        String body;
        try {
            TimeZone tz = TimeZone.getDefault();
            // Both offsets are in seconds. Example: UTC+7 gives "25200". getDSTSavings is the
            // zone's saving whether or not it is in effect now.
            String url = buildUrl(key, String.valueOf(tz.getRawOffset() / 1000), String.valueOf(tz.getDSTSavings() / 1000), ApiConfig.baseUrl);
            ILogR.D("ApiRequest", url);
            HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
            String out = getBody();
            if (out != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // Closing the stream before getResponseCode finishes sending the body.
                try (OutputStream os = c.getOutputStream()) {
                    os.write(out.getBytes(StandardCharsets.UTF_8));
                }
            }
            code = c.getResponseCode();
            // Codes of 400 and up read the error stream, which may be null; the body is then
            // empty.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // -1 marks a failure with no HTTP code, such as a bad URL, connection or I/O error.
            onError(-1, String.valueOf(e));
            return;
        }
        // 3xx answers read the input stream but still go to onError.
        if (code / 100 == 2) {
            // This call is outside the try, so an exception in onResult does not reach onError.
            onResult(body);
        } else {
            onError(code, body);
        }
    }
}
