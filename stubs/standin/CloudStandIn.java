// Stand-in for the vendor cloud's HTTP API: an in-memory JSON record store per resource, served on 127.0.0.1 (com.sun.net.httpserver).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jalvelix.ApiConfig;
import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;

/**
 * Answers `<resource>/get`, `get/<id>`, `add`, `update`, `remove` and the particular paths the SDK uses
 * (user/get: the signed-in user's record, made on first sight; device/addir, device/updateelement,
 * device/removeelement, irremote/getdefault/..) from the
 * records it was given. A `key` must be the signed-in user's access token (401 otherwise), except for
 * app/ (keyed by the app key) and cloudconfig/get/<id> (the config's id is its key). Records are keyed by uuid (a new one when added without), or by the
 * field ID_FIELDS names for the catalog and config resources, or by id for the smart resources (smart*).
 */
public class CloudStandIn {
    private static final Map<String, String> ID_FIELDS = Map.of("product", "modelId", "attribute", "type", "label", "id",
            "app", "appKey", "cloudconfig", "verifyId", "irremote", "id");

    private final Map<String, Map<String, JSONObject>> records = new HashMap<>();
    private HttpServer server;
    private ExecutorService threads;
    private String baseUrl;

    /** Listens on an ephemeral port of 127.0.0.1 and points ApiConfig.baseUrl at it; returns that URL. */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "CloudStandIn");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(threads);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ApiConfig.baseUrl = baseUrl;
        return baseUrl;
    }

    public synchronized void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** A client request as the SDK makes it (POST when body is not null); returns the answer, throws on non-2xx. */
    public String request(String pathAndQuery, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(baseUrl + pathAndQuery).toURL().openConnection();
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        if (code / 100 != 2) throw new IOException(code + " " + new String(c.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(1).split("/", 3);
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object[] answer;
        try {
            answer = answer(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : null, query.get("key"), body);
        } catch (RuntimeException e) {
            answer = new Object[]{400, String.valueOf(e.getMessage())};
        }
        byte[] out = String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders((Integer) answer[0], out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** {http code, answer}. */
    private synchronized Object[] answer(String resource, String verb, String id, String key, String body) {
        boolean byId = resource.equals("cloudconfig") && verb.equals("get") && id != null;
        if (!byId && (key == null || !resource.equals("app") && !key.equals(accessToken()))) return new Object[]{401, "invalid key"};
        Map<String, JSONObject> table = records.computeIfAbsent(resource, r -> new LinkedHashMap<>());
        String idField = ID_FIELDS.getOrDefault(resource, resource.startsWith("smart") ? "id" : "uuid");
        if (verb.equals("get") || verb.equals("getdefault")) {
            if (resource.equals("user") && id == null) {
                Map<String, String> profile = IoTAuthHandler.instance().getProfile();
                if ((id = IoTAuthHandler.instance().getUserId()) == null || profile == null) return new Object[]{401, "not signed in"};
                // the user's record, made from the sign-in service's profile when the user is first seen
                table.putIfAbsent(id, new JSONObject(profile).put("uuid", id).put("userKey", UUID.randomUUID().toString().replace("-", "")));
            }
            if (id == null) return new Object[]{200, new JSONArray(table.values())};
            JSONObject found = table.get(id.toLowerCase());
            if (found == null) return new Object[]{404, "not found"};
            return new Object[]{200, verb.equals("getdefault") ? found.get("library") : found};
        }
        JSONObject in = new JSONObject(body);
        if (verb.equals("add") || verb.equals("addir")) {
            if (!in.has(idField)) in.put(idField, UUID.randomUUID().toString());
            String newId = String.valueOf(in.get(idField)).toLowerCase();
            if (table.containsKey(newId)) return new Object[]{409, "exists"};
            table.put(newId, in);
            return new Object[]{200, resource.equals("cloudconfig") ? in.get(idField) : in};
        }
        JSONObject record = table.get(String.valueOf(in.opt(idField)).toLowerCase());
        if (record == null) return new Object[]{404, "not found"};
        switch (verb) {
            case "update":
                for (String f : in.keySet()) record.put(f, in.get(f));
                return new Object[]{200, record};
            case "remove":
                return new Object[]{200, table.remove(String.valueOf(in.get(idField)).toLowerCase())};
            case "updateelement": // the given fields replace those of the element's info
                JSONObject infos = record.optJSONObject("elementInfos", new JSONObject());
                JSONObject info = infos.optJSONObject(String.valueOf(in.getInt("element")), new JSONObject());
                for (String f : in.getJSONObject("elementInfo").keySet()) info.put(f, in.getJSONObject("elementInfo").get(f));
                record.put("elementInfos", infos.put(String.valueOf(in.getInt("element")), info));
                return new Object[]{200, record};
            case "removeelement":
                JSONArray kept = new JSONArray();
                for (Object e : record.optJSONArray("elementIds", new JSONArray())) {
                    if (((Number) e).intValue() != in.getInt("element")) kept.put(e);
                }
                record.put("elementIds", kept);
                record.optJSONObject("elementInfos", new JSONObject()).remove(String.valueOf(in.getInt("element")));
                return new Object[]{200, record};
            default:
                return new Object[]{404, "no such path"};
        }
    }

    private static String accessToken() {
        String[] token = new String[1];
        IoTAuthHandler.instance().getAccessToken(null, new GetTokenCallback() {
            @Override
            public void onAccessToken(String accessToken, String refreshToken) {
                token[0] = accessToken;
            }

            @Override
            public void onGetTokenFailure(int code, String message) {
            }
        });
        return token[0];
    }
}
