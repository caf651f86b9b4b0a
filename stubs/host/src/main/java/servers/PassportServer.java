package servers;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the passport (SSO) sign-in server of the Dora passport log-in (a sign-in service, so
 * a plain stand-in). Its address is the setting passport.sso.url, which the passport workspace
 * resolver reads.
 * <ul>
 * <li>GET /login/signin?app=…&amp;referrer=…: the sign-in page, a form asking for the user name;
 * with username=… (any non-empty name) it issues a ticket for that user and the app, and redirects
 * to the referrer with ticket=… added.</li>
 * <li>GET /login/validate?app=…&amp;ticket=…: {"user": name} for a ticket it issued to that app, once;
 * any other ticket answers 401 {"error": …}.</li>
 * <li>GET /login/token/logout?app=…&amp;referrer=…: the sign-out, redirecting to the referrer.</li>
 * </ul>
 */
public class PassportServer {

    private final HttpServer server;

    /**
     * The tickets issued and not yet validated: ticket to {app, user name}.
     */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<>();

    public PassportServer(int port) throws IOException {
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
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        String app = parameter(query, "app");
        String referrer = parameter(query, "referrer");
        if (path.equals("/login/signin") && referrer == null) {
            Http.json(exchange, 400, JSONObject.of("error", "referrer is missing"));
        } else if (path.equals("/login/signin")) {
            String username = parameter(query, "username");
            if (username == null || username.trim().isEmpty()) {
                html(exchange, "<html><body><form method=\"get\" action=\"/login/signin\">"
                        + "<input type=\"hidden\" name=\"app\" value=\"" + escape(app) + "\">"
                        + "<input type=\"hidden\" name=\"referrer\" value=\"" + escape(referrer) + "\">"
                        + "User name: <input name=\"username\"> <button>Sign in</button></form></body></html>");
                return;
            }
            String ticket = "ST-" + UUID.randomUUID();
            tickets.put(ticket, new String[]{app, username.trim()});
            redirect(exchange, referrer + (referrer.contains("?") ? "&" : "?") + "ticket=" + ticket);
        } else if (path.equals("/login/validate")) {
            String ticket = parameter(query, "ticket");
            String[] issued = ticket == null ? null : tickets.remove(ticket);
            if (issued == null || !String.valueOf(issued[0]).equals(String.valueOf(app))) {
                Http.json(exchange, 401, JSONObject.of("error", issued == null ? "unknown or used ticket " + ticket
                        : "ticket " + ticket + " was not issued to " + app));
                return;
            }
            Http.json(exchange, 200, JSONObject.of("user", issued[1]));
        } else if (path.equals("/login/token/logout") && referrer != null) {
            redirect(exchange, referrer);
        } else {
            Http.json(exchange, 404, JSONObject.of("error", "no such page " + path));
        }
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void html(HttpExchange exchange, String page) throws IOException {
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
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
