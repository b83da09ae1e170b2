package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the OAuth2 account service (a sign-in service) and the device manager's token grant,
 * the servers behind CloudApi's auth.example and dm.example and the login page's
 * sandbox.example. It runs on this machine with one signed-in account (uid 1) and keeps the codes
 * and tokens it issued:
 * GET /auth/authorize/ redirects to its /playground/authorization-code.html with a new code and the
 * state; POST /auth/token/ trades a code (grant_type authorization_code) or a refresh token
 * (refresh_token, which replaces the pair it belongs to) for a new token pair, each usable once;
 * GET /api/accounts/me/ and PUT /api/accounts/{uid}/ (form username) read and rename the account of a
 * "Bearer" token, with 401 for a token it does not know.
 */
public class AccountServer {

    private final HttpServer server;
    private final Map<String, String> account = new LinkedHashMap<>();
    private final Map<String, Boolean> codes = new HashMap<>();
    /** refresh token -> the access token issued with it */
    private final Map<String, String> refreshTokens = new HashMap<>();

    /** Starts the server on 127.0.0.1 at port (0: any free port). */
    public static AccountServer start(int port) throws IOException {
        return new AccountServer(port);
    }

    private AccountServer(int port) throws IOException {
        account.put("uid", "1");
        account.put("email", "user@example.com");
        account.put("username", "user");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth/authorize/", this::authorize);
        server.createContext("/playground/authorization-code.html", exchange ->
                send(exchange, 200, "text/html", "<p>" + exchange.getRequestURI().getQuery() + "</p>"));
        server.createContext("/auth/token/", this::token);
        server.createContext("/api/accounts/", this::account);
        server.start();
    }

    /** http://127.0.0.1:port, the base address to give CloudApi for the hosts it stands in for */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String code = UUID.randomUUID().toString();
        codes.put(code, true);
        String state = query.containsKey("state") ? "&state=" + query.get("state") : "";
        exchange.getResponseHeaders().set("Location", url() + "/playground/authorization-code.html?code=" + code + state);
        send(exchange, 302, "text/plain", "");
    }

    private synchronized void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(readBody(exchange));
        String grantType = form.get("grant_type");
        boolean granted;
        if ("authorization_code".equals(grantType)) {
            granted = codes.remove(String.valueOf(form.get("code"))) != null;
        } else if ("refresh_token".equals(grantType)) {
            granted = refreshTokens.remove(String.valueOf(form.get("refresh_token"))) != null;
        } else {
            sendJson(exchange, 400, "error", "unsupported_grant_type");
            return;
        }
        if (!granted) {
            sendJson(exchange, 400, "error", "invalid_grant");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, accessToken);
        sendJson(exchange, 200, "access_token", accessToken, "refresh_token", refreshToken, "token_type", "Bearer");
    }

    private synchronized void account(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!refreshTokens.containsValue(authorization.replaceFirst("^Bearer ", ""))) {
            sendJson(exchange, 401, "error", "invalid_token");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if ("PUT".equals(exchange.getRequestMethod())) {
            if (!path.equals("/api/accounts/" + account.get("uid") + "/")) {
                sendJson(exchange, 403, "error", "forbidden");
                return;
            }
            account.put("username", params(readBody(exchange)).get("username"));
        } else if (!path.equals("/api/accounts/me/")) {
            sendJson(exchange, 404, "error", "not_found");
            return;
        }
        Map<String, Object> json = new LinkedHashMap<>(account);
        json.put("uid", Long.parseLong(account.get("uid")));
        send(exchange, 200, "application/json", new JSONObject(json).toString());
    }

    /** Decodes a query string or a form body. */
    static Map<String, String> params(String encoded) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameAndValue[0], "UTF-8"),
                    nameAndValue.length == 2 ? URLDecoder.decode(nameAndValue[1], "UTF-8") : "");
        }
        return params;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    /** Sends a JSON object of the given names and values. */
    private static void sendJson(HttpExchange exchange, int code, String... namesAndValues) throws IOException {
        Map<String, String> json = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) json.put(namesAndValues[i], namesAndValues[i + 1]);
        send(exchange, code, "application/json", new JSONObject(json).toString());
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
