// Stand-in for the applet store (the SDK's `apiServer`), which cannot be had here: a small HTTP
// server on 127.0.0.1 and a free port, plain mode only (encryptServerData=false, no ftpkg). It is
// given a folder of applets (one sub-folder per appId: `record.json`, the store's record of the
// applet, `package/`, the files of its zip, and `subpackages/<name>/` for each subpackage the
// record names) and a framework folder; it zips each on start and
// serves the records, the zips with their md5, each record's run-time domains, privacy settings, favourites, net-disk uploads,
// feedback, report settings and private reports, short links, the user's managed applets and versions and SM4 keys, message templates and the users' answers, at the paths of network/api/StoreApi, and the applets' background
// fetch (`/fetch/<appId>`). Replies use the store's envelope {data, errcode, errMsg,
// hashcode}.
package appletstore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AppletStoreServer {
    private static final String PREFIX = "/api/v1/mop/";
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, JsonObject> records = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final String frameworkVersion;
    private final String frameworkMd5;
    /** Requests as received: "METHOD path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Net-disk files as uploaded, by the path handed back. */
    public final Map<String, byte[]> netDisk = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The last body received on each path. */
    public final Map<String, String> bodies = Collections.synchronizedMap(new HashMap<>());
    /** The private (APM) reports as received, as JSON text. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** Feedback bodies as received. */
    public final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    /** The short links made, by code. */
    public final Map<String, String> shortLinks = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, ByteArrayOutputStream> slices = new HashMap<>();
    /** Each user's favourites (by user id, or encrypted user id), appId to the time it was added. */
    private final Map<String, LinkedHashMap<String, Long>> favourites = new HashMap<>();
    /** Each applet's message templates (appId to template id to {title, subscribeType, channels}), as set by [addMessageTemplate]. */
    private final Map<String, LinkedHashMap<String, JsonObject>> templates = new HashMap<>();
    /** Each user's answers to templates, by "appId/user/templateId": {authorizationType, accepted channel codes}. */
    private final Map<String, JsonObject> templateAnswers = new HashMap<>();
    /** The users' SM4 keys, by "appId/user". */
    private final Map<String, JsonObject> cryptoKeys = new HashMap<>();
    /** How long a user's SM4 key lasts. */
    public volatile long cryptoKeyLifeMillis = 3_600_000;
    /** When set, the sliced upload is answered 404, as stores that only know the old upload. */
    public volatile boolean legacyNetDiskOnly;
    /** When set, each file is sent only after this many milliseconds, as over a slow network. */
    public volatile long fileDelayMillis;

    private AppletStoreServer(File applets, File framework, String frameworkVersion) throws IOException {
        this.frameworkVersion = frameworkVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] frameworkZip = zip(framework);
        files.put("framework-" + frameworkVersion + ".zip", frameworkZip);
        frameworkMd5 = md5(frameworkZip);
        File[] dirs = applets.listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                JsonObject record = JsonParser.parseString(new String(
                        Files.readAllBytes(new File(dir, "record.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                byte[] zip = zip(new File(dir, "package"));
                files.put(dir.getName() + ".zip", zip);
                record.addProperty("appId", dir.getName());
                record.addProperty("fileMd5", md5(zip));
                // A subpackage named in the record is the zip of subpackages/<name>.
                if (record.has("packages")) {
                    for (com.google.gson.JsonElement element : record.getAsJsonArray("packages")) {
                        JsonObject pkg = element.getAsJsonObject();
                        String name = pkg.get("name").getAsString();
                        byte[] sub = zip(new File(dir, "subpackages/" + name));
                        files.put(dir.getName() + "/" + name + ".zip", sub);
                        pkg.addProperty("filename", name + ".zip");
                        pkg.addProperty("fileMd5", md5(sub));
                    }
                }
                records.put(dir.getName(), record);
            }
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static AppletStoreServer start(File applets, File framework, String frameworkVersion) throws IOException {
        return new AppletStoreServer(applets, framework, frameworkVersion);
    }

    /** The store's address, for FinStoreConfig.apiServer. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A served file's bytes, e.g. "framework-<version>.zip" or "<appId>.zip". */
    public byte[] file(String name) {
        return files.get(name);
    }

    /** Serves other bytes under a file's name; the records keep the checksums taken at the start. */
    public void replaceFile(String name, byte[] data) {
        files.put(name, data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = readAll(exchange.getRequestBody());
            bodies.put(path, new String(body, StandardCharsets.UTF_8));
            if (path.startsWith("/fetch/")) {
                backgroundFetch(exchange, path.substring(7), query);
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                Thread.sleep(fileDelayMillis);
                send(exchange, 200, files.get(path.substring(7)));
            } else if (path.startsWith("/s/") && shortLinks.containsKey(path.substring(3))) {
                exchange.getResponseHeaders().add("Location", shortLinks.get(path.substring(3)));
                send(exchange, 302, new byte[0]);
            } else if (path.startsWith("/api/v2/mop/")) {
                reply(exchange, 400, null, "ECODE_ENCRYPTION_NOT_SERVED", "This store serves plain replies only", null);
            } else if (path.startsWith(PREFIX)) {
                api(exchange, path.substring(PREFIX.length()), query, body);
            } else {
                reply(exchange, 404, null, "ECODE_NOT_FOUND", "No such path", null);
            }
        } catch (Exception e) {
            reply(exchange, 500, null, "ECODE_SERVER", String.valueOf(e), null);
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws IOException {
        switch (path) {
            case "runtime/applet/version": {
                JsonObject record = applet(query.get("appId"));
                String sequence = query.get("sequence");
                if (record == null || !String.valueOf(record.get("sequence")).equals(sequence)) {
                    reply(exchange, 404, null, "ECODE_APP_VERSION_NOT_FOUND", "No such applet version", null);
                } else {
                    reply(exchange, 200, record, "OK", "", hash(record));
                }
                return;
            }
            case "runtime/applet/gray":
            case "runtime/applet/info": {
                String appId = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("appId").getAsString();
                JsonObject record = applet(appId);
                if (record == null) {
                    reply(exchange, 404, null, "ECODE_APP_NOT_FOUND", "No such applet: " + appId, null);
                } else {
                    String hash = hash(record);
                    // The caller's copy is current: the reply carries no data.
                    reply(exchange, 200, hash.equals(query.get("hashcode")) ? null : record, "OK", "", hash);
                }
                return;
            }
            case "runtime/latest-basic-pack": {
                String name = "framework-" + frameworkVersion + ".zip";
                JsonObject info = new JsonObject();
                info.addProperty("version", frameworkVersion);
                info.addProperty("downUrl", url() + "/files/" + name);
                info.addProperty("downMd5", frameworkMd5);
                reply(exchange, 200, info, "OK", "", null);
                return;
            }
            case "runtime/netdisk/upload": {
                if (legacyNetDiskOnly) {
                    send(exchange, 404, "404 page not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String originId = query.get("originId");
                ByteArrayOutputStream file;
                synchronized (slices) {
                    file = slices.computeIfAbsent(originId, k -> new ByteArrayOutputStream());
                }
                file.write(part(exchange, body, "file"));
                JsonObject data = new JsonObject();
                data.addProperty("originId", originId);
                if (query.get("sliceNum").equals(query.get("sliceCount"))) {
                    String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                    netDisk.put("netdisk/" + id, file.toByteArray());
                    data.addProperty("path", "netdisk/" + id);
                } else {
                    data.addProperty("path", "");
                }
                reply(exchange, 200, data, "OK", "", null);
                return;
            }
            case "runtime/netdisk/old-upload": {
                String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                netDisk.put("netdisk/" + id, part(exchange, body, "uploadFile"));
                JsonObject data = new JsonObject();
                data.addProperty("netdiskID", id);
                data.addProperty("resourceID", id);
                reply(exchange, 200, data, "OK", "", null);
                return;
            }
            case "runtime/feedback":
                feedback.add(new String(body, StandardCharsets.UTF_8));
                reply(exchange, 200, null, "OK", "", null);
                return;
            case "runtime/applet/domain": {
                // The applet's run-time domains: its record's runtimeDomain, none when it names none.
                JsonObject record = applet(query.get("appId"));
                if (record == null) {
                    reply(exchange, 404, null, "ECODE_APP_NOT_FOUND", "No such applet", null);
                } else {
                    reply(exchange, 200, record.has("runtimeDomain") ? record.getAsJsonObject("runtimeDomain") : new JsonObject(), "OK", "", null);
                }
                return;
            }
            case "runtime/applet/privacy": {
                JsonObject record = applet(query.get("appId"));
                JsonObject setting = record != null && record.has("privacy")
                        ? record.getAsJsonObject("privacy").deepCopy() : new JsonObject();
                setting.addProperty("appId", query.get("appId"));
                reply(exchange, 200, setting, "OK", "", null);
                return;
            }
            case "runtime/favorite/state":
            case "runtime/favorite/state/crypt-type": {
                JsonObject data = new JsonObject();
                data.addProperty("isFavorite", favouritesOf(query.get("currentUserId"), query.get("encryptedUserId"))
                        .containsKey(query.get("appId")));
                reply(exchange, 200, data, "OK", "", null);
                return;
            }
            case "runtime/favorite/add":
            case "runtime/favorite/add/crypt-type":
            case "runtime/favorite/remove":
            case "runtime/favorite/remove/crypt-type": {
                JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                String appId = req.get("appId").getAsString();
                Map<String, Long> mine = favouritesOf(req.get("currentUserId").getAsString(),
                        req.get("encryptedUserId").getAsString());
                if (applet(appId) == null) {
                    reply(exchange, 404, null, "ECODE_APP_NOT_FOUND", "No such applet: " + appId, null);
                    return;
                }
                synchronized (favourites) {
                    if (path.startsWith("runtime/favorite/add")) {
                        mine.putIfAbsent(appId, System.currentTimeMillis());
                    } else {
                        mine.remove(appId);
                    }
                }
                reply(exchange, 200, new JsonObject(), "OK", "", null);
                return;
            }
            case "runtime/favorite/list":
            case "runtime/favorite/list/crypt-type": {
                String user = query.getOrDefault("currentUserId", "");
                Map<String, Long> mine = favouritesOf(user, query.get("encryptedUserId"));
                int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
                int size = Math.max(1, Integer.parseInt(query.getOrDefault("pageSize", "10")));
                com.google.gson.JsonArray list = new com.google.gson.JsonArray();
                List<Map.Entry<String, Long>> entries;
                synchronized (favourites) {
                    entries = new ArrayList<>(mine.entrySet());
                }
                for (Map.Entry<String, Long> entry : entries.subList(Math.min(entries.size(), (page - 1) * size),
                        Math.min(entries.size(), page * size))) {
                    JsonObject record = applet(entry.getKey());
                    JsonObject item = new JsonObject();
                    item.addProperty("currentUserId", user);
                    item.addProperty("appId", entry.getKey());
                    item.addProperty("name", record == null || !record.has("appName") ? "" : record.get("appName").getAsString());
                    item.addProperty("logo", record == null || !record.has("logo") ? "" : record.get("logo").getAsString());
                    item.addProperty("createTime", entry.getValue());
                    list.add(item);
                }
                JsonObject data = new JsonObject();
                data.addProperty("apiServer", url());
                data.addProperty("total", entries.size());
                data.add("list", list);
                reply(exchange, 200, data, "OK", "", null);
                return;
            }
            case "runtime/user/crypto-key": {
                // Each user's SM4 key for an applet: made on the first ask, valid for an hour, then
                // replaced by the next version.
                JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                String user = req.has("encryptedUserId") ? req.get("encryptedUserId").getAsString()
                        : req.has("userId") ? req.get("userId").getAsString() : "";
                if (user.isEmpty() || !req.has("appId")) {
                    reply(exchange, 400, null, "ECODE_USER_ID_MISSING", "No user", null);
                    return;
                }
                long now = System.currentTimeMillis();
                JsonObject key;
                synchronized (cryptoKeys) {
                    key = cryptoKeys.get(req.get("appId").getAsString() + "/" + user);
                    if (key == null || key.get("expireTime").getAsLong() <= now) {
                        int version = key == null ? 1 : key.get("version").getAsInt() + 1;
                        key = new JsonObject();
                        key.addProperty("encryptKey", UUID.randomUUID().toString().replace("-", ""));
                        key.addProperty("iv", UUID.randomUUID().toString().replace("-", ""));
                        key.addProperty("version", version);
                        key.addProperty("expireIn", cryptoKeyLifeMillis / 1000);
                        key.addProperty("createTime", now);
                        key.addProperty("expireTime", now + cryptoKeyLifeMillis);
                        cryptoKeys.put(req.get("appId").getAsString() + "/" + user, key);
                    }
                }
                reply(exchange, 200, key, "OK", "", null);
                return;
            }
            case "runtime/manage/app-list":
            case "runtime/manage/ver-list": {
                // The applets of the store (app-list), or the versions of the applet the body names
                // (ver-list: the store keeps one), for the user of the body's ext.
                JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                boolean user = false;
                for (com.google.gson.JsonElement e : req.getAsJsonArray("ext")) {
                    String key = e.getAsJsonObject().get("key").getAsString();
                    user |= key.equals("userId") || key.equals("encryptedUserId");
                }
                if (!user) {
                    reply(exchange, 400, null, "ECODE_USER_ID_MISSING", "No user", null);
                    return;
                }
                com.google.gson.JsonArray list = new com.google.gson.JsonArray();
                List<String> ids = path.endsWith("ver-list") ? Collections.singletonList(req.get("appId").getAsString())
                        : new ArrayList<>(records.keySet());
                Collections.sort(ids);
                for (String id : ids) {
                    JsonObject record = applet(id);
                    if (record == null) {
                        reply(exchange, 404, null, "ECODE_APP_ID_NOT_FOUND", "No such applet", null);
                        return;
                    }
                    JsonObject item = new JsonObject();
                    item.addProperty("appId", id);
                    item.addProperty("name", record.has("appName") ? record.get("appName").getAsString() : "");
                    item.addProperty("version", record.get("version").getAsString());
                    item.addProperty("sequence", record.get("sequence").getAsInt());
                    list.add(item);
                }
                JsonObject data = new JsonObject();
                data.add("list", list);
                reply(exchange, 200, data, "OK", "", null);
                return;
            }
            case "open-api/app/short-chain/generate": {
                // A short link for the long URL the body names, resolved by GET /s/<code>.
                JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                if (!req.has("lUrl") || req.get("lUrl").getAsString().isEmpty()) {
                    reply(exchange, 400, null, "ECODE_PARAM_ERR", "lUrl is required", null);
                    return;
                }
                String code = Integer.toString(shortLinks.size() + 1, 36);
                shortLinks.put(code, req.get("lUrl").getAsString());
                JsonObject data = new JsonObject();
                data.addProperty("sUrl", "/s/" + code);
                reply(exchange, 200, data, "OK", "", null);
                return;
            }
            case "runtime/data-report/config":
                reply(exchange, 200, reportConfig(), "OK", "", null);
                return;
            case "runtime/data-report/apm/private": {
                // A report's body may come gzipped (Content-Encoding: gzip); it is kept as JSON text.
                boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
                byte[] json = gzip ? new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes() : body;
                JsonObject req = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
                if (!req.has("record") || !req.has("sign") || req.get("sign").getAsString().isEmpty()) {
                    reply(exchange, 400, null, "ECODE_PARAM_ERR", "A signed record is required", null);
                    return;
                }
                reports.add(req.toString());
                reply(exchange, 200, reportConfig(), "OK", "", null);
                return;
            }
            case "runtime/message-template/list":
                templateList(exchange, query);
                return;
            case "runtime/message-template/auth":
                templateAuth(exchange, body);
                return;
            default:
                reply(exchange, 404, null, "ECODE_NOT_FOUND", "No such endpoint: " + path, null);
        }
    }

    /** An applet's message template that users may subscribe to, sent by the given channels ("code:name"). */
    public void addMessageTemplate(String appId, String id, String title, int subscribeType, String... channels) {
        JsonObject template = new JsonObject();
        template.addProperty("title", title);
        template.addProperty("subscribeType", subscribeType);
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (String channel : channels) {
            JsonObject c = new JsonObject();
            c.addProperty("channelCode", channel.split(":")[0]);
            c.addProperty("channelName", channel.split(":")[1]);
            list.add(c);
        }
        template.add("channels", list);
        synchronized (templates) {
            templates.computeIfAbsent(appId, k -> new LinkedHashMap<>()).put(id, template);
        }
    }

    /**
     * An applet's templates (those the comma-joined ids name, or all) with the user's answers: each
     * channel's status 1 accepted, 2 refused, 0 never asked; the kept authorizationType, 0 if none.
     */
    private void templateList(HttpExchange exchange, Map<String, String> query) throws IOException {
        String appId = query.get("miniProgramId");
        String user = query.getOrDefault("encryptedUserId", "");
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        synchronized (templates) {
            Map<String, JsonObject> mine = templates.getOrDefault(appId, new LinkedHashMap<>());
            List<String> ids = query.containsKey("messageTemplateId")
                    ? List.of(query.get("messageTemplateId").split(",")) : new ArrayList<>(mine.keySet());
            for (String id : ids) {
                if (!mine.containsKey(id)) {
                    continue;
                }
                JsonObject template = mine.get(id).deepCopy();
                JsonObject answer = templateAnswers.get(appId + "/" + user + "/" + id);
                template.addProperty("messageTemplateId", id);
                template.addProperty("enableStatus", 1);
                template.addProperty("authorizationType", answer == null ? 0 : answer.get("authorizationType").getAsInt());
                for (com.google.gson.JsonElement c : template.getAsJsonArray("channels")) {
                    String code = c.getAsJsonObject().get("channelCode").getAsString();
                    c.getAsJsonObject().addProperty("channelStatus", answer == null ? 0
                            : answer.getAsJsonArray("acceptChannelCodes").contains(new com.google.gson.JsonPrimitive(code)) ? 1 : 2);
                    c.getAsJsonObject().addProperty("updateTime", 0);
                }
                list.add(template);
            }
        }
        if (list.size() == 0 && query.containsKey("messageTemplateId")) {
            reply(exchange, 404, null, "ECODE_MESSAGE_TEMPLATE_NOT_EXIST", "No such template", null);
            return;
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        reply(exchange, 200, data, "OK", "", null);
    }

    /** Keeps a user's answers to templates; answers each template id with its status (1 accepted, 2 refused). */
    private void templateAuth(HttpExchange exchange, byte[] body) throws IOException {
        JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String key = req.get("miniProgramId").getAsString() + "/" + req.get("encryptedUserId").getAsString() + "/";
        JsonObject data = new JsonObject();
        synchronized (templates) {
            for (com.google.gson.JsonElement e : req.getAsJsonArray("list")) {
                JsonObject item = e.getAsJsonObject();
                templateAnswers.put(key + item.get("messageTemplateId").getAsString(), item);
                data.addProperty(item.get("messageTemplateId").getAsString(), item.get("authorizationStatus").getAsInt());
            }
        }
        reply(exchange, 200, data, "OK", "", null);
    }

    /** The report settings the store hands out (seconds and KB). */
    private static JsonObject reportConfig() {
        JsonObject config = new JsonObject();
        config.addProperty("reportable", true);
        config.addProperty("reportCountThreshold", 20);
        config.addProperty("reportInterval", 600);
        config.addProperty("reportMsgSizeThreshold", 5);
        config.add("reportMsgTypes", GSON.toJsonTree(List.of("applet_start", "applet_close")));
        return config;
    }

    /** The favourites of a user, known by their id or, when that is empty, their encrypted id. */
    private Map<String, Long> favouritesOf(String userId, String encryptedUserId) {
        String key = userId == null || userId.isEmpty() ? "enc:" + encryptedUserId : userId;
        synchronized (favourites) {
            return favourites.computeIfAbsent(key, k -> new LinkedHashMap<>());
        }
    }

    /**
     * An applet's background fetch (its preFetchUrl/backgroundFetchUrl, "${store}/fetch/<appId>" in
     * a record): the data the applet's server would hand out, here what was asked and when.
     */
    private void backgroundFetch(HttpExchange exchange, String appId, Map<String, String> query) throws IOException {
        if (applet(appId) == null || query.get("token") == null) {
            send(exchange, 400, "appid and token are needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("appid", appId);
        data.addProperty("path", query.getOrDefault("path", ""));
        data.addProperty("query", query.getOrDefault("query", ""));
        data.addProperty("fetchedAt", System.currentTimeMillis());
        send(exchange, 200, GSON.toJson(data).getBytes(StandardCharsets.UTF_8));
    }

    /** The applet's record, with its zip's address on this server. */
    private JsonObject applet(String appId) {
        JsonObject record = appId == null ? null : records.get(appId);
        if (record == null) {
            return null;
        }
        JsonObject copy = JsonParser.parseString(record.toString().replace("${store}", url())).getAsJsonObject();
        copy.addProperty("url", url() + "/files/" + appId + ".zip");
        if (copy.has("packages")) {
            for (com.google.gson.JsonElement element : copy.getAsJsonArray("packages")) {
                JsonObject pkg = element.getAsJsonObject();
                pkg.addProperty("fileUrl", url() + "/files/" + appId + "/" + pkg.get("filename").getAsString());
            }
        }
        return copy;
    }

    private static String hash(JsonObject record) {
        return md5(record.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, JsonObject data, String errcode, String errMsg,
                              String hashcode) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.add("data", data);
        envelope.addProperty("errcode", errcode);
        envelope.addProperty("errMsg", errMsg);
        if (hashcode != null) {
            envelope.addProperty("hashcode", hashcode);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The bytes of one named part of a multipart/form-data body. */
    private static byte[] part(HttpExchange exchange, byte[] body, String name) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("name=\"" + name + "\"");
        int start = text.indexOf("\r\n\r\n", at) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        java.util.Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                add(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
