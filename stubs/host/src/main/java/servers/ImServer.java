/*
 * Answers the IM platforms' open APIs from state held in memory by this instance: issued tokens, a
 * directory keyed by department, Telegram webhooks and a log of sent messages. Unlike the real
 * platforms, it checks no access token, signature or secret on any request, so calls without valid
 * credentials still succeed and are recorded.
 */
package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the IM platforms' open APIs: DingTalk (api and oapi hosts), Feishu/Lark
 * (/open-apis/...), WeCom (/cgi-bin/...), Teams (Bot Framework /v3/conversations/...), Telegram
 * (/bot{token}/..., with setWebhook and getWebhookInfo) and Microsoft Graph's sign-in and users
 * (/{tenant}/oauth2/v2.0/token, /v1.0/users), told apart by their paths. It issues access tokens
 * for any app key, answers user and department look-ups from a directory that POST
 * /stand-in/users fills ({"department": "1", "userid": "...", "name": "...", "mobile": "..."}),
 * and records every message
 * sent or pushed to a webhook; GET /stand-in/messages?platform=... reads them back. Point the
 * IM base URLs (an ImPlatformBaseUrlProvider: feishu, dingtalk_open_api, dingtalk_oapi,
 * wecom_open_api) and the robots' webhook addresses at http://localhost:PORT.
 * Feishu's long connection, over which a robot app receives its messages, is served at the same
 * base URL (POST /callback/ws/endpoint, FeishuLongConnections); POST /stand-in/feishu/messages
 * ({"app_id": ..., "open_id": the sender's, "text": ..., "chat_type": "p2p" or "group", "chat_id":
 * ...}) hands the app a message as the platform does and answers the app's answer; GET
 * /stand-in/feishu/connections lists the connected app ids.
 */
public class ImServer {

    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> users = new ConcurrentHashMap<>();
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    /** Each Telegram bot's webhook ("/bot{token}"), as setWebhook set it. */
    private final Map<String, JSONObject> webhooks = new ConcurrentHashMap<>();
    private final FeishuLongConnections feishuConnections = new FeishuLongConnections();

    public ImServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // a message handed to a Feishu app waits for its answer while the app calls the open APIs
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
        feishuConnections.start();
    }

    public void stop() {
        server.stop(0);
        try {
            feishuConnections.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Messages delivered so far, oldest first. */
    public List<JSONObject> messages() {
        return List.copyOf(messages);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String text = Http.body(exchange);
        JSONObject body = text.trim().startsWith("{") ? JSON.parseObject(text)
                : text.contains("=") ? JSONObject.from(query(text)) : new JSONObject();
        if (path.equals("/stand-in/messages")) {
            JSONArray found = new JSONArray();
            messages.stream().filter(m -> query.get("platform") == null || query.get("platform").equals(m.getString("platform")))
                    .forEach(found::add);
            Http.json(exchange, 200, JSONObject.of("messages", found));
        } else if (path.equals("/stand-in/users")) {
            JSONObject user = body.clone();
            user.putIfAbsent("userid", "user-" + (users.values().stream().mapToInt(List::size).sum() + 1));
            user.putIfAbsent("open_id", "ou_" + user.getString("userid"));
            user.putIfAbsent("union_id", "on_" + user.getString("userid"));
            user.putIfAbsent("user_id", user.getString("userid"));
            users.computeIfAbsent(String.valueOf(body.getOrDefault("department", "1")), d -> new CopyOnWriteArrayList<>()).add(user);
            Http.json(exchange, 200, user);
        } else if (path.equals("/callback/ws/endpoint")) {
            Http.json(exchange, 200, feishuConnections.endpoint(body));
        } else if (path.equals("/stand-in/feishu/messages")) {
            JSONObject delivered = feishuConnections.deliver(body);
            Http.json(exchange, delivered == null ? 404 : 200, delivered == null
                    ? JSONObject.of("error", "app " + body.getString("app_id") + " is not connected") : delivered);
        } else if (path.equals("/stand-in/feishu/connections")) {
            Http.json(exchange, 200, JSONObject.of("apps", feishuConnections.apps()));
        } else if (path.startsWith("/open-apis/")) {
            feishu(exchange, path, query, body);
        } else if (path.startsWith("/cgi-bin/")) {
            wecom(exchange, path, query, body);
        } else if (path.startsWith("/bot")) {
            String method = path.substring(path.lastIndexOf('/') + 1);
            if ("getMe".equals(method)) {
                // Any bot token gets a fixed username and an id taken from the path's hash;
                // Telegram instead answers with the token's own bot, or with 401 for a token it
                // doesn't know.
                Http.json(exchange, 200, JSONObject.of("ok", true, "result", JSONObject.of("id", Math.abs(path.hashCode()),
                        "is_bot", true, "username", "stand_in_bot")));
                return;
            }
            String bot = path.substring(0, path.lastIndexOf('/'));
            if ("setWebhook".equals(method)) {
                // The url is stored without any check, where Telegram refuses a webhook address
                // that is not HTTPS.
                webhooks.put(bot, JSONObject.of("url", body.getString("url"), "pending_update_count", 0,
                        "has_custom_certificate", false));
                Http.json(exchange, 200, JSONObject.of("ok", true, "result", true, "description", "Webhook was set"));
                return;
            }
            if ("getWebhookInfo".equals(method)) {
                Http.json(exchange, 200, JSONObject.of("ok", true, "result", webhooks.getOrDefault(bot,
                        JSONObject.of("url", "", "pending_update_count", 0))));
                return;
            }
            JSONObject message = record("telegram", path, body.isEmpty() ? JSONObject.from(query) : body);
            Http.json(exchange, 200, JSONObject.of("ok", true, "result", JSONObject.of("message_id", messages.size(),
                    "chat", JSONObject.of("id", message.getJSONObject("body").get("chat_id")),
                    "date", System.currentTimeMillis() / 1000, "text", message.getJSONObject("body").getString("text"))));
        } else if (path.matches("/[^/]+/oauth2/v2\\.0/token")) {
            // Microsoft's sign-in of a Teams app, whose token reads Microsoft Graph below
            Http.json(exchange, 200, JSONObject.of("token_type", "Bearer", "expires_in", 3599,
                    "access_token", token(path.split("/")[1] + "/" + body.getString("client_id"))));
        } else if (path.equals("/v1.0/users")) {
            graphUsers(exchange, query);
        } else if (path.contains("/v3/conversations")) {
            record("teams", path, body);
            Http.json(exchange, 200, JSONObject.of("id", UUID.randomUUID().toString()));
        } else {
            dingtalk(exchange, path, query, body);
        }
    }

    private void dingtalk(HttpExchange exchange, String path, Map<String, String> query, JSONObject body) throws IOException {
        if (path.equals("/gettoken")) {
            Http.json(exchange, 200, JSONObject.of("errcode", 0, "errmsg", "ok",
                    "access_token", token(query.get("appkey")), "expires_in", 7200));
        } else if (path.equals("/v1.0/oauth2/accessToken") || path.matches("/v1\\.0/oauth2/[^/]+/token")) {
            String key = body.getString("appKey") != null ? body.getString("appKey") : body.getString("client_id");
            String token = token(key);
            Http.json(exchange, 200, JSONObject.of("accessToken", token, "access_token", token, "expireIn", 7200, "expires_in", 7200));
        } else if (path.equals("/topapi/v2/department/listsub")) {
            String parent = String.valueOf(body.getOrDefault("dept_id", "1"));
            JSONArray result = new JSONArray();
            users.keySet().stream().filter(d -> !d.equals(parent) && d.startsWith(parent + "-"))
                    .forEach(d -> result.add(JSONObject.of("dept_id", Long.parseLong(d.replaceAll("\\D", "")), "name", d, "parent_id", parent)));
            Http.json(exchange, 200, JSONObject.of("errcode", 0, "errmsg", "ok", "result", result));
        } else if (path.equals("/topapi/v2/user/list")) {
            List<JSONObject> list = users.getOrDefault(String.valueOf(body.getOrDefault("dept_id", "1")), List.of());
            int cursor = body.getIntValue("cursor");
            int size = body.containsKey("size") ? body.getIntValue("size") : 100;
            int end = Math.min(list.size(), cursor + size);
            JSONObject result = JSONObject.of("has_more", end < list.size(), "list", list.subList(Math.min(cursor, end), end));
            if (end < list.size()) {
                result.put("next_cursor", end);
            }
            Http.json(exchange, 200, JSONObject.of("errcode", 0, "errmsg", "ok", "result", result));
        } else if (path.equals("/topapi/v2/user/get")) {
            String userId = body.getString("userid");
            JSONObject user = users.values().stream().flatMap(List::stream)
                    .filter(u -> String.valueOf(userId).equals(u.getString("userid"))).findFirst().orElse(null);
            Http.json(exchange, 200, user == null ? JSONObject.of("errcode", 60121, "errmsg", "no such user " + userId)
                    : JSONObject.of("errcode", 0, "errmsg", "ok", "result", user));
        } else if (path.startsWith("/v1.0/card/")) {
            JSONObject message = record("dingtalk", path, body);
            String outTrackId = body.getString("outTrackId") == null ? message.getString("id") : body.getString("outTrackId");
            Http.json(exchange, 200, JSONObject.of("success", true, "result", JSONObject.of("outTrackId", outTrackId,
                    "deliverResults", JSONArray.of(JSONObject.of("success", true, "carrierId", message.getString("id"))))));
        } else if (path.startsWith("/v1.0/robot/") || path.equals("/robot/send")) {
            JSONObject message = record("dingtalk", path, body);
            Http.json(exchange, 200, JSONObject.of("errcode", 0, "errmsg", "ok",
                    "processQueryKey", message.getString("id"), "processQueryKeys", JSONArray.of(message.getString("id"))));
        } else {
            Http.json(exchange, 404, JSONObject.of("errcode", 404, "errmsg", "no such path: " + path));
        }
    }

    private void feishu(HttpExchange exchange, String path, Map<String, String> query, JSONObject body) throws IOException {
        if (path.startsWith("/open-apis/auth/v3/")) {
            String token = token(body.getString("app_id"));
            Http.json(exchange, 200, JSONObject.of("code", 0, "msg", "ok", "tenant_access_token", token,
                    "app_access_token", token, "expire", 7200));
        } else if (path.equals("/open-apis/contact/v3/scopes")) {
            Http.json(exchange, 200, JSONObject.of("code", 0, "msg", "ok", "data", JSONObject.of(
                    "department_ids", List.copyOf(users.keySet()), "user_ids", List.of(), "has_more", false)));
        } else if (path.startsWith("/open-apis/contact/v3/departments/") && path.endsWith("/children")) {
            String parent = URLDecoder.decode(path.split("/")[5], StandardCharsets.UTF_8);
            JSONArray items = new JSONArray();
            users.keySet().stream().filter(d -> !d.equals(parent) && ("0".equals(parent) || d.startsWith(parent + "-")))
                    .forEach(d -> items.add(JSONObject.of("department_id", d, "open_department_id", "od-" + d, "name", d)));
            Http.json(exchange, 200, JSONObject.of("code", 0, "msg", "ok", "data", JSONObject.of("items", items, "has_more", false)));
        } else if (path.equals("/open-apis/contact/v3/users/find_by_department")) {
            String department = query.getOrDefault("department_id", "0").replaceFirst("^od-", "");
            // All of a department's users come back in one page with has_more false, whatever
            // page_size or page_token asks, where Feishu pages them.
            Http.json(exchange, 200, JSONObject.of("code", 0, "msg", "ok", "data", JSONObject.of(
                    "items", users.getOrDefault(department, List.of()), "has_more", false)));
        } else if (path.equals("/open-apis/contact/v3/users/batch")) {
            String wanted = query.getOrDefault("user_ids", "");
            JSONArray items = new JSONArray();
            users.values().forEach(list -> list.stream().filter(u -> wanted.contains(u.getString("open_id"))
                    || wanted.contains(u.getString("user_id"))).forEach(items::add));
            Http.json(exchange, 200, JSONObject.of("code", 0, "msg", "ok", "data", JSONObject.of("items", items)));
        } else if (path.equals("/open-apis/contact/v3/users/batch_get_id")) {
            JSONArray found = new JSONArray();
            JSONArray mobiles = body.getJSONArray("mobiles") == null ? new JSONArray() : body.getJSONArray("mobiles");
            for (Object mobile : mobiles) {
                users.values().forEach(list -> list.stream().filter(u -> String.valueOf(mobile).equals(u.getString("mobile")))
                        .forEach(u -> found.add(JSONObject.of("mobile", mobile, "user_id", u.getString("open_id")))));
            }
            Http.json(exchange, 200, JSONObject.of("code", 0, "msg", "ok", "data", JSONObject.of("user_list", found)));
        } else if (path.startsWith("/open-apis/contact/v3/users/")) {
            // one user, by the id of its user_id_type (default open_id)
            String id = URLDecoder.decode(path.substring("/open-apis/contact/v3/users/".length()), StandardCharsets.UTF_8);
            JSONObject user = users.values().stream().flatMap(List::stream)
                    .filter(u -> id.equals(u.getString(query.getOrDefault("user_id_type", "open_id")))).findFirst().orElse(null);
            Http.json(exchange, 200, user == null ? JSONObject.of("code", 404, "msg", "no such user " + id)
                    : JSONObject.of("code", 0, "msg", "ok", "data", JSONObject.of("user", user)));
        } else if (path.startsWith("/open-apis/cardkit/")) {
            JSONObject message = record("feishu", path, body);
            String[] parts = path.split("/");
            String cardId = parts.length > 5 ? parts[5] : "card_" + message.getString("id");
            Http.json(exchange, 200, JSONObject.of("code", 0, "msg", "ok", "data", JSONObject.of("card_id", cardId)));
        } else if (path.startsWith("/open-apis/im/v1/messages") || path.startsWith("/open-apis/bot/v2/hook")) {
            JSONObject message = record("feishu", path, body);
            message.getJSONObject("body").put("receive_id_type", query.get("receive_id_type"));
            Http.json(exchange, 200, JSONObject.of("code", 0, "msg", "ok", "data", JSONObject.of("message_id", "om_" + message.getString("id"),
                    "chat_id", body.getString("receive_id"), "msg_type", body.getString("msg_type"))));
        } else {
            Http.json(exchange, 404, JSONObject.of("code", 404, "msg", "no such path: " + path));
        }
    }

    private void wecom(HttpExchange exchange, String path, Map<String, String> query, JSONObject body) throws IOException {
        if (path.equals("/cgi-bin/gettoken")) {
            Http.json(exchange, 200, JSONObject.of("errcode", 0, "errmsg", "ok",
                    "access_token", token(query.get("corpid") + "/" + query.get("corpsecret")), "expires_in", 7200));
        } else if (path.startsWith("/cgi-bin/message/") || path.startsWith("/cgi-bin/webhook/") || path.startsWith("/cgi-bin/appchat/")) {
            JSONObject message = record("wecom", path, body);
            Http.json(exchange, 200, JSONObject.of("errcode", 0, "errmsg", "ok", "msgid", message.getString("id")));
        } else if (path.equals("/cgi-bin/user/simplelist") || path.equals("/cgi-bin/user/list")) {
            Http.json(exchange, 200, JSONObject.of("errcode", 0, "errmsg", "ok",
                    "userlist", users.getOrDefault(query.getOrDefault("department_id", "1"), List.of())));
        } else {
            Http.json(exchange, 404, JSONObject.of("errcode", 404, "errmsg", "no such path: " + path));
        }
    }

    /**
     * Microsoft Graph's user list: the directory's users in Graph's form, $top a page, the next
     * page's link in @odata.nextLink ($skiptoken: where it starts).
     */
    private void graphUsers(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<JSONObject> all = users.values().stream().flatMap(List::stream).toList();
        int top = Integer.parseInt(query.getOrDefault("$top", "100"));
        // $skiptoken is read here as a plain list offset, where Graph's skip tokens are opaque
        // strings that a client only copies from @odata.nextLink.
        int start = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
        JSONArray value = new JSONArray();
        for (JSONObject user : all.subList(Math.min(start, all.size()), Math.min(all.size(), start + top))) {
            JSONObject graph = JSONObject.of("id", user.getString("userid"), "displayName", user.getString("name"),
                    "userPrincipalName", user.getString("userid") + "@stand-in.onmicrosoft.com", "mail", user.getString("email"),
                    "mobilePhone", user.getString("mobile"), "accountEnabled", !Boolean.FALSE.equals(user.getBoolean("accountEnabled")),
                    "userType", user.getString("userType") == null ? "Member" : user.getString("userType"));
            value.add(graph);
        }
        JSONObject page = JSONObject.of("value", value);
        if (start + top < all.size()) {
            page.put("@odata.nextLink", "http://localhost:" + port() + "/v1.0/users?$top=" + top + "&$skiptoken=" + (start + top));
        }
        Http.json(exchange, 200, page);
    }

    /**
     * Any key gets a token, and the same key keeps the same token for the server's life, even
     * though the answers give expires_in 7200; the real platforms check the app's secret before
     * issuing a token and let tokens expire.
     */
    private String token(String appKey) {
        return tokens.computeIfAbsent(String.valueOf(appKey), key -> "t-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))
                + "-" + Long.toHexString(System.nanoTime()));
    }

    private JSONObject record(String platform, String path, JSONObject body) {
        JSONObject message = JSONObject.of("id", UUID.randomUUID().toString(), "platform", platform, "path", path,
                "time", System.currentTimeMillis(), "body", body);
        messages.add(message);
        return message;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new ConcurrentHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
