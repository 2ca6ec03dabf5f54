// Stand-in for the liveness service (get_license_and_config, grant_access, upload_logs), which
// cannot be had here: a small HTTP server on 127.0.0.1 and a free port. It reads each request as
// the SDK sends it (the form's biz_token and data, data coded with the RenlaRelDelta stand-in;
// upload_logs as multipart), keeps what it got, and, being a licence server, always refuses the
// licence: 400 {"error":"BAD_ARGUMENTS: auth_msg"} once the request itself is sound.
package livenessserver;

import com.renlarel.action.fmp.liveness.lib.jni.RenlaRelDelta;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LivenessServer {
    public static final String LICENSE_PATH = "/renlarel/v3/sdk/internal/get_license_and_config";
    public static final String GRANT_PATH = "/renlarel/v3/sdk/internal/grant_access";
    public static final String UPLOAD_PATH = "/renlarel/v3/sdk/upload_logs";

    /** One request as received: its path, User-Agent, form fields and decoded payload. */
    public static final class Received {
        public final String path;
        public final String userAgent;
        public final Map<String, String> form;
        public final JSONObject payload;

        Received(String path, String userAgent, Map<String, String> form, JSONObject payload) {
            this.path = path;
            this.userAgent = userAgent;
            this.form = form;
            this.payload = payload;
        }
    }

    private final HttpServer server;
    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    private LivenessServer(HttpServer server) {
        this.server = server;
    }

    public static LivenessServer start() throws IOException {
        // Port 0 takes any free loopback port, so each start gets its own address, which host()
        // reads back.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        LivenessServer server = new LivenessServer(http);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** The host to give the SDK: http://127.0.0.1:port. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"error\":\"METHOD_NOT_ALLOWED\"}");
            } else if (path.equals(LICENSE_PATH) || path.equals(GRANT_PATH)) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                JSONObject payload = decode(form.get("data"));
                // The request is recorded before the reply is sent, so a caller finds it in
                // received by the time the response arrives.
                received.add(new Received(path, userAgent, form, payload));
                reply(exchange, 400, "{\"error\":\"" + refusal(form, payload) + "\"}");
            } else if (path.equals(UPLOAD_PATH)) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] part = multipartPart(body, contentType, "facelive_data");
                JSONObject payload = part == null ? null : decode(new String(part, StandardCharsets.UTF_8));
                received.add(new Received(path, userAgent, Collections.emptyMap(), payload));
                reply(exchange, part == null ? 400 : 200, part == null ? "{\"error\":\"BAD_ARGUMENTS: facelive_data\"}" : "{}");
            } else {
                received.add(new Received(path, userAgent, Collections.emptyMap(), null));
                reply(exchange, 404, "{\"error\":\"NOT_FOUND\"}");
            }
        } catch (RuntimeException e) {
            // A runtime failure while parsing becomes a 500 reply rather than a dropped exchange.
            reply(exchange, 500, "{\"error\":\"INTERNAL_ERROR\"}");
        }
    }

    /** What is wrong with the request: its token or bundle first; else the licence, which is never granted. */
    private static String refusal(Map<String, String> form, JSONObject payload) {
        String token = form.get("biz_token");
        // The token counts as sound only when the form's biz_token is non-empty and the decoded
        // payload carries the same value, so a payload that fails to decode is reported as a bad
        // token.
        if (token == null || token.isEmpty() || payload == null || !token.equals(payload.optString("biz_token"))) {
            return "BAD_ARGUMENTS: biz_token";
        }
        if (payload.optString("bundle_id").isEmpty()) {
            return "BAD_ARGUMENTS: bundle_id";
        }
        return "BAD_ARGUMENTS: auth_msg";
    }

    private static JSONObject decode(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = RenlaRelDelta.decodeJsonStr("", Base64.getDecoder().decode(data.trim()));
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The bytes of the part named name in a multipart/form-data body, or null. */
    private static byte[] multipartPart(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"" + name + "\"")) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
