// Stand-in for the T-ID sign-in server (the OIDC endpoints that AuthRepository and the TidAuthLib
// stand-in call): a small HTTP server on 127.0.0.1 for one client id and one account. The caller points
// AuthRepository.apiUrl at baseUrl(). Authorize auto-approves that account (the sign-in page is another
// program) and redirects with a code; the token endpoint checks client, redirect URI and PKCE (S256).
package com.skt.tid.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TidSignInServer {
    private final String clientId;
    private final Map<String, Object> account;
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private HttpServer server;

    /** account: the user's claims (sub, ci, name, phone_number, ...), returned in the id token and user info. */
    public TidSignInServer(String clientId, Map<String, Object> account) {
        this.clientId = clientId;
        this.account = account;
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oidc/v20/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, error("server_error", "5000", String.valueOf(e)));
            }
        });
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(method) && "application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            try (InputStream in = exchange.getRequestBody()) {
                params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        bearer = bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : null;

        if (path.equals("/oidc/v20/authorize") && "GET".equals(method)) {
            String redirect = params.get("redirect_uri");
            if (!clientId.equals(params.get("client_id")) || redirect == null || params.get("code_challenge") == null) {
                reply(exchange, 400, error("invalid_request", "4000", "client_id, redirect_uri and code_challenge are required"));
                return;
            }
            String code = UUID.randomUUID().toString();
            codes.put(code, params);
            exchange.getResponseHeaders().add("Location", redirect + "?code=" + code + "&state="
                    + URLEncoder.encode(params.getOrDefault("state", ""), "UTF-8"));
            reply(exchange, 302, "");
        } else if (path.equals("/oidc/v20/token") && "POST".equals(method)) {
            token(exchange, params);
        } else if (path.equals("/oidc/v20/userinfo/clients/" + clientId) && "POST".equals(method)) {
            // Tokens never lapse here. An access token passes this check until the DELETE endpoint
            // removes it, even though the token response gives it a lifetime of 3600 seconds
            // through expires_in.
            if (bearer == null || !accessTokens.containsKey(bearer)) {
                reply(exchange, 401, error("invalid_token", "4015", "invalid access token"));
            } else {
                reply(exchange, 200, gson.toJson(account));
            }
        } else if (path.equals("/oidc/v20/token/clients/" + clientId) && "DELETE".equals(method)) {
            if (bearer != null) accessTokens.remove(bearer);
            reply(exchange, 200, "{}");
        } else {
            reply(exchange, 404, error("not_found", "4040", path));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws Exception {
        if (!clientId.equals(params.get("client_id"))) {
            reply(exchange, 400, error("invalid_client", "4001", "unknown client"));
            return;
        }
        String nonce = null;
        if ("authorization_code".equals(params.get("grant_type"))) {
            Map<String, String> grant = codes.remove(String.valueOf(params.get("code")));
            // Only the presence of code_challenge was checked at authorize, and this step always
            // compares the verifier's S256 hash. RFC 7636 treats a missing code_challenge_method
            // as plain, so a plain challenge, which the standard allows, is rejected by this stub.
            if (grant == null || !grant.get("redirect_uri").equals(params.get("redirect_uri"))
                    || !grant.get("code_challenge").equals(s256(params.get("code_verifier")))) {
                reply(exchange, 400, error("invalid_grant", "4015", "invalid code or verifier"));
                return;
            }
            nonce = grant.get("nonce");
        } else if (!"refresh_token".equals(params.get("grant_type"))
                || refreshTokens.remove(String.valueOf(params.get("refresh_token"))) == null) {
            reply(exchange, 400, error("invalid_grant", "4015", "invalid refresh token"));
            return;
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, true);
        refreshTokens.put(refresh, true);
        Map<String, Object> claims = new HashMap<>(account);
        claims.put("aud", clientId);
        claims.put("iat", System.currentTimeMillis() / 1000);
        claims.put("exp", System.currentTimeMillis() / 1000 + 3600);
        if (nonce != null) claims.put("nonce", nonce);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The id token is an unsigned JWT, with alg none and an empty signature part. OpenID
        // Connect requires ID tokens to be signed with JWS, so a client that verifies the
        // signature rejects this one.
        String idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(gson.toJson(claims).getBytes(StandardCharsets.UTF_8)) + ".";
        Map<String, Object> body = new HashMap<>();
        body.put("access_token", access);
        body.put("refresh_token", refresh);
        body.put("id_token", idToken);
        body.put("token_type", "Bearer");
        body.put("expires_in", 3600);
        reply(exchange, 200, gson.toJson(body));
    }

    private static String s256(String verifier) throws Exception {
        if (verifier == null) return "";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    private String error(String error, String detailCode, String description) {
        Map<String, String> body = new HashMap<>();
        body.put("error", error);
        body.put("detail_code", detailCode);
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

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
