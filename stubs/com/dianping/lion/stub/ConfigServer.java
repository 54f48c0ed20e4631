/*
 * Serves the config client's poll and admin routes from memory, on the loopback address only.
 * Unlike a deployed config server, it cannot be reached from another machine, and it loses every
 * change made after start when it stops.
 */
package com.dianping.lion.stub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the config server of the config client, on 127.0.0.1 only. Answers are computed
 * from the data file given at start and the changes made since (admin route or Java methods).
 * Modify times and release ids are one increasing clock (ms); a deletion is kept (value null) so
 * polls can report it.
 * <p>
 * Answers are {"success":true,"message":null,"result":...}. A poll whose sent times / release ids
 * are all non-zero is a long poll: with nothing newer it is held until a change or holdMillis.
 * <pre>
 * GET  /                          health
 * GET  /metaConfig                meta settings (httpServers, uploadServers: this server unless set)
 * POST /configuration/poll        PollParams -> [ConfigValue{key,value,modifyTime}]
 * POST /configuration/v2/poll     PollParamsV2 -> [{appkey,group,inherit,configs:[{key,name,value,releaseId,modifyTime}]}]
 * POST /fileconfig/poll           FileConfigPollParams -> [{key,value,releaseId,modifyTime,sha256}]
 * POST /uploadStat                [ConfigRecord] kept, see uploads()
 * GET  /regionConfig              the "regionConfig" string of the data
 * POST /admin/set?key=K&value=V   (value may also be the body)      POST /admin/delete?key=K
 *      appkey=A&group=G&key=N  grouped key;  appkey=A&group=G&inherit=true|false
 *      appkey=A&file=F [&sha256=S to send a wrong digest]  file config
 *      meta=M  meta setting;  setting=holdMillis|regionConfig
 * </pre>
 */
public class ConfigServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String DEFAULT_GROUP = "default";

    private static class Entry {
        final String value, sha256;
        final long time;

        Entry(String value, long time, String sha256) {
            this.value = value;
            this.time = time;
            this.sha256 = sha256;
        }
    }

    private static class Group {
        boolean inherit;
        final Map<String, Entry> configs = new LinkedHashMap<String, Entry>();
    }

    private final Map<String, Entry> keys = new LinkedHashMap<String, Entry>();
    private final Map<String, Map<String, Group>> groups = new LinkedHashMap<String, Map<String, Group>>();
    private final Map<String, Map<String, Entry>> files = new LinkedHashMap<String, Map<String, Entry>>();
    private final Map<String, String> meta = new LinkedHashMap<String, String>();
    private final List<Map<String, Object>> uploads = new ArrayList<Map<String, Object>>();
    private volatile String regionConfig;
    private volatile long holdMillis = 5000;
    private long clock;
    private volatile boolean running = true;
    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws Exception {
        ConfigServer s = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("config server stand-in on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    /** Starts on 127.0.0.1; port 0 takes a free port; data may be null. */
    public static ConfigServer start(int port, File data) throws IOException {
        ConfigServer s = new ConfigServer();
        if (data != null) s.load(JSON.readTree(data));
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        running = false;
        synchronized (this) {
            notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void load(JsonNode d) {
        long t = tick();
        holdMillis = d.path("holdMillis").asLong(holdMillis);
        if (d.hasNonNull("regionConfig")) regionConfig = text(d.get("regionConfig"));
        for (Map.Entry<String, JsonNode> e : fields(d.path("meta"))) meta.put(e.getKey(), text(e.getValue()));
        for (Map.Entry<String, JsonNode> e : fields(d.path("configs"))) keys.put(e.getKey(), new Entry(text(e.getValue()), t, null));
        for (Map.Entry<String, JsonNode> app : fields(d.path("groups"))) {
            for (Map.Entry<String, JsonNode> g : fields(app.getValue())) {
                Group group = group(app.getKey(), g.getKey());
                group.inherit = g.getValue().path("inherit").asBoolean(false);
                for (Map.Entry<String, JsonNode> c : fields(g.getValue().path("configs"))) {
                    group.configs.put(c.getKey(), new Entry(text(c.getValue()), t, null));
                }
            }
        }
        for (Map.Entry<String, JsonNode> app : fields(d.path("files"))) {
            for (Map.Entry<String, JsonNode> f : fields(app.getValue())) {
                String content = text(f.getValue());
                fileMap(app.getKey()).put(f.getKey(), new Entry(content, t, sha256(content)));
            }
        }
    }

    private static Iterable<Map.Entry<String, JsonNode>> fields(final JsonNode n) {
        return () -> n.fields();
    }

    /** A string stays as it is; numbers, lists and objects become their JSON text. */
    private static String text(JsonNode n) {
        return n.isTextual() ? n.asText() : n.toString();
    }

    private long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    private Group group(String appkey, String group) {
        Map<String, Group> app = groups.get(appkey);
        if (app == null) groups.put(appkey, app = new LinkedHashMap<String, Group>());
        Group g = app.get(group);
        if (g == null) app.put(group, g = new Group());
        return g;
    }

    private Map<String, Entry> fileMap(String appkey) {
        Map<String, Entry> m = files.get(appkey);
        if (m == null) files.put(appkey, m = new LinkedHashMap<String, Entry>());
        return m;
    }

    static String sha256(String content) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(md.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Newer than t; deletions only for a client that holds a release (t > 0). */
    private static boolean newer(Entry e, long t) {
        return e != null && e.time > t && (e.value != null || t > 0);
    }

    // ---- changes for in-process tests; each returns the new modify time / release id

    public synchronized long set(String key, String value) {
        return change(keys, key, value, null);
    }

    public synchronized long delete(String key) {
        return change(keys, key, null, null);
    }

    public synchronized long setGroupConfig(String appkey, String group, String name, String value) {
        return change(group(appkey, group).configs, name, value, null);
    }

    public synchronized long deleteGroupConfig(String appkey, String group, String name) {
        return change(group(appkey, group).configs, name, null, null);
    }

    /** Whether a non-default group falls back to the default group; read by the next full load. */
    public synchronized void setInherit(String appkey, String group, boolean inherit) {
        group(appkey, group).inherit = inherit;
    }

    public synchronized long setFile(String appkey, String name, String content) {
        return setFile(appkey, name, content, null);
    }

    /** sha256Override, when not null, is sent instead of the true digest (to test the client's check). */
    public synchronized long setFile(String appkey, String name, String content, String sha256Override) {
        return change(fileMap(appkey), name, content, sha256Override != null ? sha256Override : sha256(content));
    }

    public synchronized long deleteFile(String appkey, String name) {
        return change(fileMap(appkey), name, null, null);
    }

    /** value null removes the setting. */
    public synchronized void setMeta(String key, String value) {
        if (value == null) meta.remove(key);
        else meta.put(key, value);
    }

    public void setRegionConfig(String regionConfig) {
        this.regionConfig = regionConfig;
    }

    public void setHoldMillis(long holdMillis) {
        this.holdMillis = holdMillis;
    }

    /** The records received on /uploadStat, oldest first. */
    public synchronized List<Map<String, Object>> uploads() {
        return new ArrayList<Map<String, Object>>(uploads);
    }

    /** Deleting what does not exist changes nothing and returns 0. */
    private long change(Map<String, Entry> map, String name, String value, String sha) {
        Entry old = map.get(name);
        if (value == null && (old == null || old.value == null)) return 0;
        long t = tick();
        map.put(name, new Entry(value, t, sha));
        notifyAll();
        return t;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = read(ex.getRequestBody());
            Object result;
            switch (path) {
            case "/":
                send(ex, 200, "ok");
                return;
            case "/metaConfig":
                result = metaConfig();
                break;
            case "/configuration/poll":
                result = poll(0, JSON.readTree(body));
                break;
            case "/configuration/v2/poll":
                result = poll(1, JSON.readTree(body));
                break;
            case "/fileconfig/poll":
                result = poll(2, JSON.readTree(body));
                break;
            case "/uploadStat":
                List<Map<String, Object>> records = JSON.readValue(body, new TypeReference<List<Map<String, Object>>>() {});
                synchronized (this) {
                    uploads.addAll(records);
                }
                result = records.size();
                break;
            case "/regionConfig":
                if ((result = regionConfig) == null) throw new IllegalStateException("no region config");
                break;
            case "/admin/set":
            case "/admin/delete":
                result = admin(path.endsWith("set"), q, q.containsKey("value") ? q.get("value") : body);
                break;
            default:
                answer(ex, 404, false, "no route: " + path, null);
                return;
            }
            answer(ex, 200, true, null, result);
        } catch (Exception e) {
            answer(ex, 500, false, String.valueOf(e), null);
        }
    }

    private synchronized Map<String, String> metaConfig() {
        Map<String, String> m = new LinkedHashMap<String, String>(meta);
        if (!m.containsKey("httpServers")) m.put("httpServers", address());
        if (!m.containsKey("uploadServers")) m.put("uploadServers", address());
        return m;
    }

    private Object admin(boolean set, Map<String, String> q, String value) {
        String appkey = q.get("appkey");
        String group = q.containsKey("group") ? q.get("group") : DEFAULT_GROUP;
        String key = q.get("key");
        if (set && value == null && !q.containsKey("inherit")) throw new IllegalArgumentException("value missing");
        if (q.containsKey("meta")) {
            setMeta(q.get("meta"), set ? value : null);
            return q.get("meta");
        } else if ("holdMillis".equals(q.get("setting"))) {
            setHoldMillis(Long.parseLong(value));
            return value;
        } else if ("regionConfig".equals(q.get("setting"))) {
            setRegionConfig(set ? value : null);
            return value;
        } else if (q.containsKey("file")) {
            return set ? setFile(appkey, q.get("file"), value, q.get("sha256")) : deleteFile(appkey, q.get("file"));
        } else if (appkey != null && key == null && q.containsKey("inherit")) {
            setInherit(appkey, group, Boolean.parseBoolean(q.get("inherit")));
            return q.get("inherit");
        } else if (key == null) {
            throw new IllegalArgumentException("key missing");
        } else if (appkey != null) {
            return set ? setGroupConfig(appkey, group, key, value) : deleteGroupConfig(appkey, group, key);
        }
        return set ? set(key, value) : delete(key);
    }

    /** kind 0: keys, 1: grouped, 2: file configs. Holds a long poll until an answer or holdMillis. */
    private synchronized List<Object> poll(int kind, JsonNode p) throws InterruptedException {
        List<JsonNode> times = new ArrayList<JsonNode>(p.path("namespaces").findValues("releaseId"));
        for (String m : new String[] { "projects", "groups", "keys" }) {
            for (JsonNode t : p.path(m)) times.add(t);
        }
        boolean longPoll = true;
        for (JsonNode t : times) longPoll &= t.asLong() != 0;
        long deadline = System.currentTimeMillis() + holdMillis;
        List<Object> result = compute(kind, p);
        long left;
        while (longPoll && result.isEmpty() && running && (left = deadline - System.currentTimeMillis()) > 0) {
            wait(left);
            result = compute(kind, p);
        }
        return result;
    }

    private List<Object> compute(int kind, JsonNode p) {
        return kind == 0 ? computeKeys(p) : kind == 1 ? computeGroups(p) : computeFiles(p);
    }

    /** projects: keys "project.*"; groups: keys "group.*" (ds groups); keys: the key itself. */
    private List<Object> computeKeys(JsonNode p) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Entry> e : keys.entrySet()) {
            String k = e.getKey();
            int dot = k.indexOf('.');
            String project = dot > 0 ? k.substring(0, dot) : k;
            List<JsonNode> asked = new ArrayList<JsonNode>();
            asked.add(p.path("projects").path(project));
            asked.add(p.path("keys").path(k));
            for (Map.Entry<String, JsonNode> g : fields(p.path("groups"))) {
                if (k.equals(g.getKey()) || k.startsWith(g.getKey() + ".")) asked.add(g.getValue());
            }
            for (JsonNode t : asked) {
                if (!t.isMissingNode() && newer(e.getValue(), t.asLong())) out.put(k, cv(k, e.getValue(), 0));
            }
        }
        return new ArrayList<Object>(out.values());
    }

    /**
     * One notification per asked namespace with something newer; a full load (release id 0) always
     * gets one, and a full load of an inheriting group also gets the default group's configs.
     */
    private List<Object> computeGroups(JsonNode p) {
        List<Object> out = new ArrayList<Object>();
        for (JsonNode ns : p.path("namespaces")) {
            String appkey = ns.path("appkey").asText();
            String group = ns.path("group").asText(DEFAULT_GROUP);
            long rid = ns.path("releaseId").asLong();
            String name = "KEY".equals(ns.path("batchMode").asText()) ? ns.path("name").asText() : null;
            Map<String, Group> app = groups.get(appkey);
            Group g = app == null ? null : app.get(group);
            List<Object> configs = groupConfigs(g, name, rid);
            if (rid == 0 || !configs.isEmpty()) {
                out.add(notification(appkey, group, g != null && g.inherit && !DEFAULT_GROUP.equals(group), configs));
            }
            if (rid == 0 && name == null && g != null && g.inherit && !DEFAULT_GROUP.equals(group)) {
                out.add(notification(appkey, DEFAULT_GROUP, false, groupConfigs(app.get(DEFAULT_GROUP), null, 0)));
            }
        }
        return out;
    }

    private static List<Object> groupConfigs(Group g, String name, long rid) {
        List<Object> l = new ArrayList<Object>();
        if (g != null) {
            for (Map.Entry<String, Entry> e : g.configs.entrySet()) {
                if ((name == null || name.equals(e.getKey())) && newer(e.getValue(), rid)) l.add(cv(e.getKey(), e.getValue(), 1));
            }
        }
        return l;
    }

    /** A ConfigValue of kind 0 (key), 1 (grouped: name, releaseId) or 2 (file: releaseId, sha256). */
    private static Map<String, Object> cv(String key, Entry e, int kind) {
        Map<String, Object> cv = new LinkedHashMap<String, Object>();
        cv.put("key", key);
        if (kind == 1) cv.put("name", key);
        cv.put("value", e.value);
        cv.put("modifyTime", e.time);
        if (kind > 0) cv.put("releaseId", e.time);
        if (kind == 2) cv.put("sha256", e.sha256);
        return cv;
    }

    private static Map<String, Object> notification(String appkey, String group, boolean inherit, List<Object> configs) {
        Map<String, Object> n = new LinkedHashMap<String, Object>();
        n.put("appkey", appkey);
        n.put("group", group);
        n.put("inherit", inherit);
        n.put("configs", configs);
        return n;
    }

    private List<Object> computeFiles(JsonNode p) {
        List<Object> out = new ArrayList<Object>();
        Map<String, Entry> app = files.get(p.path("appkey").asText());
        for (Map.Entry<String, JsonNode> k : fields(p.path("keys"))) {
            Entry e = app == null ? null : app.get(k.getKey());
            if (newer(e, k.getValue().asLong())) out.add(cv(k.getKey(), e, 2));
        }
        return out;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                q.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return sc.hasNext() ? sc.next() : null;
    }

    private static void answer(HttpExchange ex, int status, boolean success, String message, Object result) throws IOException {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("success", success);
        m.put("message", message);
        m.put("result", result);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(ex, status, JSON.writeValueAsString(m));
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
