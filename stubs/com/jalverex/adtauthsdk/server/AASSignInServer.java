// Stand-in for the integrated sign-in servers that ADTAuthSdk calls (the service's sign-in entry, the
// auth API and the front pages' hosts): a small HTTP server on 127.0.0.1 for one client id and the one
// user it was started with. The page passes signInUrl(), signUpUrl() and host() to the SDK's init call.
// The sign-in entry opens a flow and redirects to the login page, which answers the SDK's probe with the
// ssosdk:// redirect carrying client_id and flow_token (empty body). user/login checks the flow, then the
// user's id and SHA-256 password (or a live refresh token); a user marked pw_recommended_yn=Y gets a
// wait answer that user/login/complete ends. A finished login redirects to the service's token endpoint,
// which hands out the tokens; user/logout revokes them; account/userinfo (and selecttransferid) answer the
// user for a token. An SNS login (T-ID, PASS) matches the user's ci; a mismatch gets the wait answer 603.
// front/sdk/login/r is the page a waiting login is posted to; front/sdk/crypto the identity crypto token
// (for a request made at the service's current time).
package com.jalverex.adtauthsdk.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AASSignInServer {
    private final String clientId;
    private final Map<String, String> user;
    /** flow token -> "open" or "authenticated" */
    private final Map<String, String> flows = new ConcurrentHashMap<>();
    private final Map<String, Boolean> codes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private HttpServer server;

    /** user: id, password (plain) and the claims user info answers (name, phone_number, ci, pw_recommended_yn). */
    public AASSignInServer(String clientId, Map<String, String> user) {
        this.clientId = clientId;
        this.user = user;
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, null, error("server_error", String.valueOf(e)));
            }
        });
        server.start();
        return host();
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String signInUrl() {
        return host() + "/service/login";
    }

    public String signUpUrl() {
        return host() + "/front/signup?client_id=" + clientId;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        bearer = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : null;

        if (path.equals("/service/login")) {
            String flow = UUID.randomUUID().toString();
            flows.put(flow, "open");
            reply(exchange, 302, host() + "/front/apps/login?client_id=" + clientId + "&flow_token=" + flow, "");
        } else if (path.equals("/front/apps/login")) {
            String flow = query.get("flow_token");
            if (flow == null || !flows.containsKey(flow)) {
                reply(exchange, 400, null, error("invalid_flow_token", "unknown flow"));
            } else {
                reply(exchange, 302, "ssosdk://login?client_id=" + clientId + "&flow_token=" + flow, "");
            }
        } else if (path.equals("/auth/user/login")) {
            login(exchange, gson.fromJson(body, JsonObject.class));
        } else if (path.equals("/auth/user/login/complete")) {
            String flow = string(gson.fromJson(body, JsonObject.class), "flow_token");
            if (!"authenticated".equals(flows.remove(flow))) {
                reply(exchange, 200, null, error("invalid_flow_token", "no login waits on this flow"));
            } else {
                redirectWithCode(exchange);
            }
        } else if (path.equals("/service/token")) {
            if (codes.remove(String.valueOf(query.get("code"))) == null) {
                reply(exchange, 400, null, error("invalid_grant", "invalid code"));
                return;
            }
            String access = UUID.randomUUID().toString();
            String refresh = UUID.randomUUID().toString();
            accessTokens.put(access, true);
            refreshTokens.put(refresh, true);
            Map<String, String> token = new HashMap<>();
            token.put("access_token", access);
            token.put("refresh_token", refresh);
            token.put("id", user.get("id"));
            reply(exchange, 200, null, gson.toJson(token));
        } else if (path.equals("/auth/user/logout")) {
            boolean known = bearer != null && accessTokens.remove(bearer) != null;
            reply(exchange, 200, null, "{\"resultcode\":" + (known ? 200 : 401) + "}");
        } else if (path.equals("/front/sdk/login/r")) {
            // The additional page the SDK posts a waiting login to (the page's script ends it through MobileSDK).
            JsonObject result = gson.fromJson(parse(body).get("loginResult"), JsonObject.class);
            boolean waiting = "authenticated".equals(flows.get(string(result, "flow_token")));
            reply(exchange, waiting ? 200 : 400, null, waiting ? gson.toJson(result) : error("invalid_flow_token", "no login waits on this flow"));
        } else if (path.equals("/front/sdk/crypto")) {
            // The identity service's crypto token for one request (req_dtim, req_no in c-token).
            JsonObject request = gson.fromJson(parse(body).get("c-token"), JsonObject.class);
            Map<String, Object> result = new HashMap<>();
            result.put("rsp_cd", "P000");
            result.put("site_code", clientId);
            result.put("token_version_id", UUID.randomUUID().toString());
            // A request whose time (yyyyMMddHHmmss, local) is not within five minutes of the service's clock gets no token.
            Date time = new SimpleDateFormat("yyyyMMddHHmmss").parse(String.valueOf(string(request, "req_dtim")), new ParsePosition(0));
            boolean current = time != null && Math.abs(time.getTime() - System.currentTimeMillis()) < 5 * 60_000;
            result.put("token_val", string(request, "req_no") == null || !current ? null : UUID.randomUUID().toString());
            result.put("period", 3600);
            reply(exchange, 200, null, gson.toJson(Map.of("data", Map.of("result", result))));
        } else if (path.equals("/auth/account/userinfo") || path.equals("/auth/account/selecttransferid")) {
            String token = parse(body).getOrDefault("token", bearer);
            if (token == null || !accessTokens.containsKey(token)) {
                reply(exchange, 401, null, error("invalid_token", "invalid access token"));
            } else {
                Map<String, String> info = new HashMap<>(user);
                info.remove("password");
                reply(exchange, 200, null, gson.toJson(info));
            }
        } else {
            reply(exchange, 404, null, error("not_found", path));
        }
    }

    private void login(HttpExchange exchange, JsonObject request) throws Exception {
        String flow = string(request, "flow_token");
        if (flow == null || !flows.containsKey(flow)) {
            reply(exchange, 200, null, error("invalid_flow_token", "the login flow has expired"));
            return;
        }
        String token = string(request, "token");
        boolean byToken = token != null && !token.isEmpty() && refreshTokens.containsKey(token);
        boolean byPassword = user.get("id").equals(string(request, "id"))
                && sha256(user.get("password")).equalsIgnoreCase(String.valueOf(string(request, "password")));
        boolean bySns = request.has("sns_type") && user.get("ci") != null && user.get("ci").equals(string(request, "ci"));
        if (!byToken && !byPassword && !bySns) {
            // The SDK's wait answer for an ID/password mismatch (603).
            reply(exchange, 200, null, "{\"resultcode\":603,\"message\":\"ID or password does not match\"}");
        } else if ("Y".equals(user.get("pw_recommended_yn")) && byPassword) {
            flows.put(flow, "authenticated");
            Map<String, Object> wait = new HashMap<>();
            wait.put("resultcode", 200);
            wait.put("pw_recommended_yn", "Y");
            wait.put("integration_yn", "Y");
            wait.put("login_id", user.get("id"));
            wait.put("user_name", user.get("name"));
            reply(exchange, 200, null, gson.toJson(wait));
        } else {
            flows.remove(flow);
            redirectWithCode(exchange);
        }
    }

    private void redirectWithCode(HttpExchange exchange) throws IOException {
        String code = UUID.randomUUID().toString();
        codes.put(code, true);
        reply(exchange, 302, host() + "/service/token?code=" + code, "");
    }

    private static String string(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull() ? null : object.get(key).getAsString();
    }

    private static String sha256(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String error(String error, String description) {
        Map<String, String> body = new HashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return gson.toJson(body);
    }

    private static Map<String, String> parse(String query) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String location, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (location != null) exchange.getResponseHeaders().add("Location", location);
        if (bytes.length > 0) exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
