// Stand-in for the bizMOB app server that the app's settings (server ip/port/context/ssl) point at,
// on 127.0.0.1: trcode requests (form POST message=<json> at <context>/<trcode>.json, answered
// {header, body}; bodies AES-encrypted with the shared key except the trcodes the app leaves plain),
// LOGIN and device registration ZZ0005 as a plain sign-in stand-in for one user and one auth number,
// any other trcode answered by echoing its body back; multipart uploads stored under <root>/upload/;
// files under <root> served to the download service. main() also starts the log viewer.
package com.galvetia.bizmob.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {
    /** Trcodes whose bodies travel in plain text even when the app encrypts (HttpPlugin's list). */
    static final List<String> PLAIN_TRCODES = Arrays.asList("ZZ0010", "ZZ0008", "ZZ0006", "LOGIN");

    public final File root;
    private final String context;
    private final String userId;
    private final String password;
    private final String authNo;
    private final String cipherKey;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Each message= value as it arrived, before decryption. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The server's policy for the signed-in device, sent with each LOGIN answer. */
    public volatile boolean appTester, remoteWipe, accessLimit;
    /** Where each request is reported, or null. */
    public java.io.PrintStream log;
    private HttpServer server;

    /** cipherKey: the app's key (BMCInit.cipherKey) when it encrypts bodies, or null. */
    public AppServer(File root, String context, String userId, String password, String authNo, String cipherKey) {
        this.root = root;
        this.context = context == null ? "" : context.replaceAll("^/+|/+$", "");
        this.userId = userId;
        this.password = password;
        this.authNo = authNo;
        this.cipherKey = cipherKey;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/", "");
        if (!context.isEmpty()) {
            if (!path.startsWith(context + "/")) {
                reply(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            path = path.substring(context.length() + 1);
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (log != null) log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
        if (path.endsWith(".json") && "POST".equals(exchange.getRequestMethod())) {
            trcode(exchange, path.substring(0, path.length() - 5), new String(body, StandardCharsets.UTF_8));
        } else if (path.replaceAll("/$", "").equals("upload") && type.startsWith("multipart/form-data")) {
            upload(exchange, type, body);
        } else {
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                reply(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    private void trcode(HttpExchange exchange, String trcode, String form) throws Exception {
        String message = null;
        for (String pair : form.split("&")) {
            if (pair.startsWith("message=")) message = URLDecoder.decode(pair.substring(8), "UTF-8");
        }
        if (message == null) {
            reply(exchange, 400, "text/plain", "message= is required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        received.add(message);
        JsonObject request = JsonParser.parseString(message).getAsJsonObject();
        boolean encrypted = cipherKey != null && !PLAIN_TRCODES.contains(trcode);
        JsonObject body = request.has("body")
                ? (encrypted ? JsonParser.parseString(crypt(Cipher.DECRYPT_MODE, request.get("body").getAsString())).getAsJsonObject()
                        : request.getAsJsonObject("body"))
                : new JsonObject();
        JsonObject header = request.has("header") ? request.getAsJsonObject("header") : new JsonObject();
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String session = cookie.contains("JSESSIONID=") ? cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1") : "";
        JsonObject answer = answer(trcode, header, body, exchange, session);
        if (encrypted) answer.addProperty("body", crypt(Cipher.ENCRYPT_MODE, answer.get("body").toString()));
        reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject answer(String trcode, JsonObject header, JsonObject body, HttpExchange exchange, String session) {
        JsonObject out = new JsonObject();
        switch (trcode) {
            case "LOGIN":
                if (!userId.equals(str(body, "user_id")) || !password.equals(str(body, "password"))) {
                    return result(header, trcode, "AE0001", "user id or password does not match", out);
                }
                String id = UUID.randomUUID().toString();
                sessions.put(id, userId);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
                out.addProperty("app_tester", appTester);
                out.addProperty("remote_wipe", remoteWipe);
                out.addProperty("access_limit", accessLimit);
                JsonObject legacy = body.has("legacy_message") ? body.getAsJsonObject("legacy_message") : new JsonObject();
                JsonObject legacyHeader = legacy.has("header") ? legacy.getAsJsonObject("header") : new JsonObject();
                JsonObject legacyBody = legacy.has("body") ? legacy.getAsJsonObject("body") : new JsonObject();
                out.add("legacy_message", answer(str(body, "legacy_trcode"), legacyHeader, legacyBody, exchange, id));
                header.addProperty("login_session_id", id);
                return result(header, trcode, null, null, out);
            case "ZZ0005":
                if (!authNo.equals(str(body, "auth_no"))) {
                    return result(header, trcode, "AE0002", "auth number does not match", out);
                }
                devices.put(str(body, "device_id"), str(body, "phone_number"));
                out.addProperty("device_id", str(body, "device_id"));
                out.addProperty("device_type", str(body, "phone_number").isEmpty() ? "manual" : "phone");
                return result(header, trcode, null, null, out);
            default:
                // A business trcode this stand-in does not know: its body comes back, with the
                // signed-in user of the session.
                out = body.deepCopy();
                out.addProperty("session_user", sessions.getOrDefault(session, ""));
                return result(header, trcode, null, null, out);
        }
    }

    private static JsonObject result(JsonObject header, String trcode, String errorCode, String errorText, JsonObject body) {
        JsonObject h = header.deepCopy();
        h.addProperty("trcode", trcode);
        h.addProperty("result", errorCode == null);
        h.addProperty("error_code", errorCode == null ? "" : errorCode);
        h.addProperty("error_text", errorText == null ? "" : errorText);
        JsonObject out = new JsonObject();
        out.add("header", h);
        out.add("body", body);
        return out;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private String crypt(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(cipherKey.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        if (mode == Cipher.DECRYPT_MODE) {
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        }
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Stores each file part of a multipart/form-data body as upload/<part name>. */
    private void upload(HttpExchange exchange, String type, byte[] body) throws IOException {
        byte[] boundary = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        File dir = new File(root, "upload");
        dir.mkdirs();
        StringBuilder files = new StringBuilder();
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;                    // after the boundary's CRLF
            int next = indexOf(body, boundary, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = head.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                File target = new File(dir, new File(name).getName());
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);   // without the CRLF before the boundary
                Files.write(target.toPath(), content);
                JsonObject entry = new JsonObject();
                entry.addProperty("name", target.getName());
                entry.addProperty("size", content.length);
                files.append(files.length() == 0 ? "" : ",").append(entry);
            }
            at = next;
        }
        reply(exchange, 200, "application/json; charset=utf-8",
                ("{\"files\":[" + files + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * --user ID --password PW --auth-no N [--root DIR] [--context PATH] [--port 8080] [--key KEY]
     * [--log-port 8081] [--tester|--remote-wipe|--access-limit true]: the app server and the log
     * viewer, until stopped.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new ConcurrentHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceAll("^--", ""), args[i + 1]);
        File root = new File(opt.getOrDefault("root", "server-files"));
        root.mkdirs();
        AppServer app = new AppServer(root, opt.getOrDefault("context", ""), opt.get("user"), opt.get("password"),
                opt.get("auth-no"), opt.get("key"));
        app.log = System.out;
        app.appTester = Boolean.parseBoolean(opt.get("tester"));
        app.remoteWipe = Boolean.parseBoolean(opt.get("remote-wipe"));
        app.accessLimit = Boolean.parseBoolean(opt.get("access-limit"));
        int port = app.start(Integer.parseInt(opt.getOrDefault("port", "8080")));
        LogViewerServer viewer = new LogViewerServer(Integer.parseInt(opt.getOrDefault("log-port", "8081")), System.out);
        viewer.start();
        System.out.println("app server: http://127.0.0.1:" + port + "/" + app.context + " (files in " + root.getAbsolutePath() + ")");
        System.out.println("log viewer: ws://127.0.0.1:" + viewer.awaitPort());
        Thread.currentThread().join();
    }
}
