package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the report server that the FR log-in, token refresh, proxy/embed controllers and the
 * remote share resolver call (a sign-in service, so a plain stand-in): POST {base}/login with
 * {"username","password"} gives {"data":{"accessToken","validity"}}, the validity in seconds (any non-empty name and
 * password, unless POST /stand-in/users registered that name with another password); POST
 * {base}/ai/api/auth/refresh with "Authorization: Bearer old" swaps a known token for a new one
 * ({"code":"OK","data":{"token","expiresAt"}}); GET /ai/agent/share/snapshot/detail and
 * /artifact/content answer shares stored by POST /stand-in/shares; any other path is a proxied
 * page and answers what it was asked and by whom. Point the FR connection's base URL at
 * http://localhost:PORT.
 */
public class ReportServer {

    private static final long VALIDITY_MILLIS = 30 * 60 * 1000L;

    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokenUsers = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> shares = new ConcurrentHashMap<>();

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = Http.body(exchange);
        JSONObject body = text.trim().startsWith("{") ? JSON.parseObject(text) : new JSONObject();
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        if (path.equals("/stand-in/users")) {
            passwords.put(body.getString("username"), body.getString("password"));
            Http.json(exchange, 200, JSONObject.of("username", body.getString("username")));
        } else if (path.equals("/stand-in/shares")) {
            String shareId = body.getString("shareId") == null ? UUID.randomUUID().toString() : body.getString("shareId");
            body.put("shareId", shareId);
            shares.put(shareId, body);
            Http.json(exchange, 200, JSONObject.of("data", body));
        } else if (path.endsWith("/login")) {
            String username = body.getString("username");
            String password = body.getString("password");
            String known = username == null ? null : passwords.get(username);
            if (username == null || username.isEmpty() || password == null || password.isEmpty()
                    || (known != null && !known.equals(password))) {
                Http.json(exchange, 401, JSONObject.of("errorCode", "21300007", "errorMsg", "wrong user name or password"));
                return;
            }
            Http.json(exchange, 200, JSONObject.of("data", JSONObject.of("accessToken", issue(username),
                    "username", username, "validity", VALIDITY_MILLIS / 1000)));
        } else if (path.endsWith("/ai/api/auth/refresh")) {
            String user = tokenUsers.remove(bearer(exchange));
            if (user == null) {
                Http.json(exchange, 401, JSONObject.of("code", "UNAUTHORIZED", "message", "unknown token"));
                return;
            }
            Http.json(exchange, 200, JSONObject.of("code", "OK", "data", JSONObject.of("token", issue(user),
                    "expiresAt", System.currentTimeMillis() + VALIDITY_MILLIS)));
        } else if (path.endsWith("/ai/agent/share/snapshot/detail") || path.endsWith("/ai/agent/share/snapshot/artifact/content")) {
            String shareId = parameter(query, "shareId");
            JSONObject share = shareId == null ? null : shares.get(shareId);
            if (share == null) {
                Http.json(exchange, 404, JSONObject.of("code", "NOT_FOUND", "message", "no share " + shareId));
            } else if (path.endsWith("/content")) {
                JSONObject artifacts = share.getJSONObject("artifacts");
                String artifact = parameter(query, "path");
                Http.json(exchange, 200, JSONObject.of("code", "OK", "data", JSONObject.of("content",
                        artifacts == null || artifact == null ? null : artifacts.getString(artifact))));
            } else {
                Http.json(exchange, 200, JSONObject.of("code", "OK", "data", share));
            }
        } else {
            String token = bearer(exchange);
            Http.json(exchange, 200, JSONObject.of("data", JSONObject.of("method", exchange.getRequestMethod(),
                    "path", path, "query", query, "user", token == null ? null : tokenUsers.get(token), "body", text)));
        }
    }

    private String issue(String username) {
        String token = UUID.randomUUID().toString();
        tokenUsers.put(token, username);
        return token;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
