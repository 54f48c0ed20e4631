/*
 * Checks app_id, timestamp and md5 sig on the loopback address, then answers non-OAuth calls by
 * echoing back the parameters it received. This differs from the real open platform, which returns
 * business data. Issued tokens live only in memory and are gone on restart.
 */
package com.sankuai.meituan.shangou.open.stub;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the open platform (the retail/commerce platform's open API) that the SDK in
 * com.sankuai.meituan.shangou.open.sdk calls. It is not the platform: it only keeps the rules the
 * SDK relies on, on 127.0.0.1.
 * <ul>
 * <li>Every /api/v1/** call must carry a known app_id, a timestamp (seconds) within 10 minutes of
 * now and a sig equal to md5hex("http://" + Host + path + "?" + the other parameters as key=value
 * sorted by key, joined by "&" + the app's secret). Refusals are answered with HTTP 200 and an
 * error in the body.</li>
 * <li>/api/v1/oauth/authorize (app_poi_code, response_type=token) issues a new access and refresh
 * token for the app and store; /api/v1/oauth/token (grant_type=refresh_token, refresh_token)
 * exchanges a refresh token it issued for a new pair, and answers an unknown one with status
 * 1001.</li>
 * <li>Any other path is recorded and answered with the parameters received; a multipart call's
 * binary part "file" is answered with its size (the video upload path requires one).</li>
 * </ul>
 * Run: main([port [settings file]]); the settings file is a properties file of app_id=secret
 * lines; without one the app YOUR_APP_ID with secret YOUR_APP_SECRET is known.
 */
public class OpenPlatformServer {

    public static final int DEFAULT_PORT = 18086;

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_REFRESH_TOKEN_ERROR = 1001;
    public static final int STATUS_BAD_REQUEST = 700;
    public static final int STATUS_TIMESTAMP_ERROR = 701;
    public static final int STATUS_SIG_ERROR = 703;
    public static final int STATUS_UNKNOWN_APP = 705;

    private static final long MAX_CLOCK_SKEW_SECONDS = 600;
    private static final String VIDEO_UPLOAD_PATH = "/api/v1/ecommerce/video/upload";

    /** One accepted call: method, path, the parameters (without sig), and the binary part's size or -1. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final int fileSize;

        Call(String method, String path, Map<String, String> params, int fileSize) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.fileSize = fileSize;
        }
    }

    private final Map<String, String> secrets;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private final SecureRandom random = new SecureRandom();
    /** app_id + "_" + app_poi_code -> {access token, refresh token} */
    private final Map<String, String[]> tokensByStore = new HashMap<String, String[]>();
    /** refresh token -> app_id + "_" + app_poi_code */
    private final Map<String, String> storeByRefreshToken = new HashMap<String, String>();

    public OpenPlatformServer(int port, Map<String, String> secrets) throws IOException {
        this.secrets = new HashMap<String, String>(secrets);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::handle);
        server.setExecutor(executor);
    }

    public static Map<String, String> defaultApps() {
        // A single fixed app id and secret, used when main gets no settings file. The real
        // platform would not accept this pair.
        return Collections.singletonMap("YOUR_APP_ID", "YOUR_APP_SECRET");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Map<String, String> apps = defaultApps();
        if (args.length > 1) {
            Properties properties = new Properties();
            try (Reader reader = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            apps = new HashMap<String, String>();
            for (String appId : properties.stringPropertyNames()) {
                apps.put(appId, properties.getProperty(appId).trim());
            }
        }
        OpenPlatformServer platform = new OpenPlatformServer(port, apps);
        platform.start();
        System.out.println("open platform stand-in on http://127.0.0.1:" + platform.getPort() + " for apps " + apps.keySet());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Call> getCalls() {
        synchronized (calls) {
            return new ArrayList<Call>(calls);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            int fileSize = -1;
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                fileSize = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0], params);
            } else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.ISO_8859_1), params);
            }
            Map<String, Object> answer = answer(exchange, path, params, fileSize);
            send(exchange, 200, JSON.toJSONString(answer));
        } catch (RuntimeException e) {
            send(exchange, 500, JSON.toJSONString(Collections.singletonMap("error", String.valueOf(e))));
        }
    }

    private Map<String, Object> answer(HttpExchange exchange, String path, Map<String, String> params, int fileSize) {
        boolean oauth = path.startsWith("/api/v1/oauth/");
        String appId = params.get("app_id");
        String secret = appId == null ? null : secrets.get(appId);
        if (secret == null) {
            return error(oauth, STATUS_UNKNOWN_APP, "unknown app_id");
        }
        String timestamp = params.get("timestamp");
        if (timestamp == null || !timestamp.matches("\\d{1,12}")
                || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(timestamp)) > MAX_CLOCK_SKEW_SECONDS) {
            return error(oauth, STATUS_TIMESTAMP_ERROR, "timestamp missing or out of range");
        }
        Map<String, String> signed = new TreeMap<String, String>(params);
        String sig = signed.remove("sig");
        StringBuilder base = new StringBuilder("http://").append(exchange.getRequestHeaders().getFirst("Host"))
                .append(path).append('?');
        boolean first = true;
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            base.append(first ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
            first = false;
        }
        base.append(secret);
        if (sig == null || !sig.equals(DigestUtils.md5Hex(base.toString().getBytes(StandardCharsets.UTF_8)))) {
            return error(oauth, STATUS_SIG_ERROR, "sig error");
        }
        params.remove("sig");
        calls.add(new Call(exchange.getRequestMethod(), path, params, fileSize));

        if (path.equals("/api/v1/oauth/authorize")) {
            return authorize(appId, params);
        }
        if (path.equals("/api/v1/oauth/token")) {
            return refresh(appId, params);
        }
        if (path.equals(VIDEO_UPLOAD_PATH) && fileSize < 0) {
            return error(false, STATUS_BAD_REQUEST, "no video data");
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("data", "ok");
        answer.put("path", path);
        answer.put("method", exchange.getRequestMethod());
        answer.put("params", params);
        if (fileSize >= 0) {
            answer.put("size", fileSize);
        }
        return answer;
    }

    private synchronized Map<String, Object> authorize(String appId, Map<String, String> params) {
        String poiCode = params.get("app_poi_code");
        if (poiCode == null || poiCode.isEmpty() || !"token".equals(params.get("response_type"))) {
            return error(true, STATUS_BAD_REQUEST, "app_poi_code and response_type=token are required");
        }
        return issue(appId + "_" + poiCode);
    }

    private synchronized Map<String, Object> refresh(String appId, Map<String, String> params) {
        if (!"refresh_token".equals(params.get("grant_type"))) {
            return error(true, STATUS_BAD_REQUEST, "grant_type must be refresh_token");
        }
        String store = storeByRefreshToken.get(params.get("refresh_token"));
        if (store == null || !store.startsWith(appId + "_")) {
            return error(true, STATUS_REFRESH_TOKEN_ERROR, "invalid refresh_token");
        }
        return issue(store);
    }

    /** A new token pair for the store; the store's previous refresh token stops working. */
    private Map<String, Object> issue(String store) {
        String[] old = tokensByStore.get(store);
        if (old != null) {
            storeByRefreshToken.remove(old[1]);
        }
        String[] tokens = {newToken("at_"), newToken("rt_")};
        tokensByStore.put(store, tokens);
        storeByRefreshToken.put(tokens[1], store);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("status", STATUS_SUCCESS);
        answer.put("message", "success");
        answer.put("access_token", tokens[0]);
        answer.put("refresh_token", tokens[1]);
        return answer;
    }

    private String newToken(String prefix) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** OAuth answers carry status and message; other answers the platform's data/error form. */
    private static Map<String, Object> error(boolean oauth, int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (oauth) {
            answer.put("status", code);
            answer.put("message", message);
        } else {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("code", code);
            error.put("msg", message);
            answer.put("data", "ng");
            answer.put("error", error);
        }
        return answer;
    }

    /** Adds the parameters of a query string or form body; the first value of a name wins. */
    private static void parseQuery(String query, Map<String, String> params) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
    }

    /**
     * Adds the text parts of a multipart body to params; returns the size of the part named "file"
     * (or -1 if there is none).
     */
    private static int parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int fileSize = -1;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int contentStart = headersEnd + headerEnd.length;
            int contentEnd = next - 2; // the CRLF before the next delimiter
            String name = attribute(headers, "name");
            if ("file".equals(name)) {
                fileSize = contentEnd - contentStart;
            } else if (name != null && !params.containsKey(name)) {
                params.put(name, new String(body, contentStart, contentEnd - contentStart, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return fileSize;
    }

    private static String attribute(String headers, String attribute) {
        String key = " " + attribute + "=\"";
        int at = headers.indexOf(key);
        return at < 0 ? null : headers.substring(at + key.length(), headers.indexOf('"', at + key.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
