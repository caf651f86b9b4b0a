/*
 * Routes each /im request by path and HTTP method to one handler, which answers through the
 * success or error envelope that ok and error build. Connections live in a concurrent in-memory
 * map keyed by a random UUID. Connecting, checking health and delivering each sign in at the
 * platform through signIn, and delivery then passes that token to send. Both go through call,
 * which turns a failure, a non-2xx status, a nonzero platform code or ok false into an Answer with
 * its error set, so callers test error before using value or json. WeCom resolver settings are
 * merged field by field into one shared object that later requests read back.
 */
package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the agent core server's IM channel service, the /im/channels/... paths that
 * FineImChannelConnectionClient and FineImDeliveryClient call on the FineAI base URL (less /v1).
 * POST /im/channels/connections signs the bot in at its platform, through the base URLs that its
 * credentials carry (base_urls: the IM platforms' stand-in, servers.ImServer; api_base_url for
 * Telegram), and keeps the connection; GET /im/channels/connections/{id}/health signs in again;
 * DELETE /im/channels/connections/{id} drops it; POST /im/channels/deliveries sends the message to
 * the user (externalIdentity) on the connection's platform and answers the platform's
 * acknowledgement. Feishu, DingTalk, WeCom and Telegram are served; a failure answers
 * {"status":"error","statusCode":"IM...","message":...} with the code the plug-in maps. Channel types
 * are matched in any case, as the plug-in's ImChannelType is. POST /im/teams/messages/{botKey} and
 * /im/telegram/messages/{botKey} take the webhooks that IMWebhookProxyController relays (a Bot
 * Framework activity, a Telegram update) and answer the reply in the webhook's answer: a message
 * activity to the activity, a sendMessage to the update's chat, restating the text that came in.
 * The settings that FineImChannelConnectionClient sends: /im/wecom/userid-resolver/config (and
 * /server, /test), checked by a sign-in at WeCom; /im/channels/config/java-gateway;
 * /im/telegram/webhook/config and /info, set and read at the bot's Telegram API. POST
 * /im/users/teams (FineImTeamsUserClient) lists a tenant's Teams users from Microsoft Graph, stood
 * in by the IM platforms' stand-in at servers.im.url.
 */
final class ImChannels {

    private final Map<String, JSONObject> connections = new ConcurrentHashMap<>();

    /** The WeCom userid resolver's settings (corpId, corpSecret, token, encodingAesKey). */
    private final JSONObject wecomResolver = new JSONObject();

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /** Answers one /im/... request. */
    void handle(HttpExchange exchange, String method, String path) throws IOException {
        String[] parts = path.split("/");
        if (path.equals("/im/channels/connections") && "POST".equals(method)) {
            connect(exchange, JSON.parseObject(Http.body(exchange)));
        } else if (path.startsWith("/im/channels/connections/") && parts.length >= 5) {
            JSONObject connection = connections.get(parts[4]);
            if (connection == null) {
                error(exchange, 404, "IM003", "no such connection: " + parts[4]);
            } else if (parts.length == 6 && "health".equals(parts[5])) {
                health(exchange, connection);
            } else if ("DELETE".equals(method)) {
                connections.remove(parts[4]);
                Http.json(exchange, 200, JSONObject.of("status", "success", "statusCode", "0000",
                        "data", JSONObject.of("connectionId", parts[4], "status", "disconnected")));
            } else {
                Http.json(exchange, 200, ok(view(connection)));
            }
        } else if (path.equals("/im/channels/deliveries") && "POST".equals(method)) {
            deliver(exchange, JSON.parseObject(Http.body(exchange)));
        } else if (path.matches("/im/(teams|telegram)/messages/[^/]+") && "POST".equals(method)) {
            webhook(exchange, parts[2], JSON.parseObject(Http.body(exchange)));
        } else if (path.startsWith("/im/wecom/userid-resolver/config") && "POST".equals(method)) {
            wecomResolver(exchange, path.substring("/im/wecom/userid-resolver/config".length()), JSON.parseObject(Http.body(exchange)));
        } else if (path.equals("/im/channels/config/java-gateway") && "POST".equals(method)) {
            String endpoint = JSON.parseObject(Http.body(exchange)).getString("javaImEndpoint");
            if (endpoint == null || !endpoint.matches("https?://[^/\\s]+(/\\S*)?")) {
                error(exchange, 400, "IM002", "javaImEndpoint is not an http(s) URL: " + endpoint);
                return;
            }
            Http.json(exchange, 200, ok(JSONObject.of("javaImEndpoint", endpoint, "source", "request")));
        } else if (path.matches("/im/telegram/webhook/(config|info)") && "POST".equals(method)) {
            telegramWebhook(exchange, parts[4], JSON.parseObject(Http.body(exchange)));
        } else if (path.equals("/im/users/teams") && "POST".equals(method)) {
            teamsUsers(exchange, JSON.parseObject(Http.body(exchange)));
        } else {
            Http.json(exchange, 404, JSONObject.of("detail", "no such path: " + path));
        }
    }

    /**
     * The WeCom userid resolver's settings: "" (corp, secret, token and key) and "/test" sign in at
     * the WeCom API base URL sent with the corp's id and secret (IM006 with the platform's errcode
     * when it refuses); "/server" keeps the callback token and key.
     */
    private void wecomResolver(HttpExchange exchange, String action, JSONObject request) throws IOException {
        if (!"/server".equals(action)) {
            Answer token = call("GET", request.getString("wecomApiBaseUrl"), "/cgi-bin/gettoken?corpid="
                    + encode(request.getString("corpId")) + "&corpsecret=" + encode(request.getString("corpSecret")), null, null);
            if (token.error != null) {
                Integer errcode = token.json == null ? null : token.json.getInteger("errcode");
                Http.json(exchange, 400, JSONObject.of("status", "error", "statusCode", "IM006", "message", token.error,
                        "data", JSONObject.of("wecomErrcode", errcode)));
                return;
            }
        }
        if (!"/test".equals(action)) {
            for (String key : new String[]{"corpId", "corpSecret", "token", "encodingAesKey"}) {
                if (request.getString(key) != null) {
                    wecomResolver.put(key, request.getString(key));
                }
            }
        }
        JSONObject config = wecomResolver.clone();
        config.put("configured", config.getString("corpId") != null && config.getString("token") != null);
        Http.json(exchange, 200, ok(config));
    }

    /**
     * Sets (config) or reads (info) the webhook of the Telegram bot of a connection (bot_key: its
     * bot key or bot id) at the bot's API base URL, and answers Telegram's answer.
     */
    private void telegramWebhook(HttpExchange exchange, String action, JSONObject request) throws IOException {
        String botKey = String.valueOf(request.getString("bot_key"));
        JSONObject connection = connections.values().stream().filter(c -> "telegram".equals(c.getString("channelType"))
                && (botKey.equals(c.getString("botKey")) || ("telegram:" + botKey).equals(c.getString("botKey"))))
                .findFirst().orElse(null);
        if (connection == null) {
            error(exchange, 404, "IM003", "no Telegram connection of bot " + botKey);
            return;
        }
        JSONObject credentials = connection.getJSONObject("credentials");
        JSONObject body = "config".equals(action) ? JSONObject.of("url", request.getString("webhook_url"),
                "secret_token", request.getString("webhook_secret")) : null;
        Answer answer = call("POST", credentials.getString("api_base_url"), "/bot" + credentials.getString("bot_token")
                + ("config".equals(action) ? "/setWebhook" : "/getWebhookInfo"), null, body);
        if (answer.error != null) {
            error(exchange, 502, "IM001", answer.error);
            return;
        }
        Http.json(exchange, 200, ok(answer.json));
    }

    /**
     * The tenant's Teams users from Microsoft Graph (its sign-in and /v1.0/users, at the IM
     * platforms' stand-in that servers.im.url names): every page, less disabled accounts and
     * guests unless asked for.
     */
    private void teamsUsers(HttpExchange exchange, JSONObject request) throws IOException {
        String microsoft = System.getProperty("servers.im.url", "http://localhost:" + Integer.getInteger("servers.im.port", 18085));
        String form = "client_id=" + encode(request.getString("appId")) + "&client_secret=" + encode(request.getString("appSecret"))
                + "&scope=" + encode("https://graph.microsoft.com/.default") + "&grant_type=client_credentials";
        Answer token;
        try {
            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(microsoft + "/"
                            + encode(request.getString("tenantId")) + "/oauth2/v2.0/token")).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
            String accessToken = response.statusCode() == 200 ? JSON.parseObject(response.body()).getString("access_token") : null;
            token = new Answer(accessToken, accessToken == null ? "sign-in answered " + response.statusCode() + ": " + response.body() : null);
        } catch (IOException | RuntimeException e) {
            token = new Answer(null, "sign-in not reached: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            token = new Answer(null, "interrupted");
        }
        if (token.error != null) {
            error(exchange, 400, "IM001", token.error);
            return;
        }
        JSONArray users = new JSONArray();
        String page = "/v1.0/users?$top=" + request.getIntValue("pageSize", 100);
        while (page != null) {
            Answer answer = call("GET", microsoft, page.replace(microsoft, ""), token.value, null);
            if (answer.error != null) {
                error(exchange, 502, "IM001", answer.error);
                return;
            }
            for (Object item : answer.json.getJSONArray("value")) {
                JSONObject user = (JSONObject) item;
                if ((request.getBooleanValue("includeDisabled") || !Boolean.FALSE.equals(user.getBoolean("accountEnabled")))
                        && (request.getBooleanValue("includeGuests") || !"Guest".equalsIgnoreCase(user.getString("userType")))) {
                    users.add(user.clone().fluentPut("externalIdentity", user.getString("id")).fluentPut("identitySource", "aad"));
                }
            }
            page = answer.json.getString("@odata.nextLink");
        }
        Http.json(exchange, 200, ok(JSONObject.of("channelType", "TEAMS", "total", users.size(), "users", users)));
    }

    /** The reply to a relayed Teams activity or Telegram update. */
    private static void webhook(HttpExchange exchange, String channelType, JSONObject update) throws IOException {
        if (update == null) {
            error(exchange, 400, "IM004", "empty " + channelType + " webhook");
        } else if ("teams".equals(channelType)) {
            Http.json(exchange, 200, JSONObject.of("type", "message", "replyToId", update.getString("id"),
                    "conversation", update.getJSONObject("conversation"), "text", update.getString("text")));
        } else {
            JSONObject message = update.getJSONObject("message") == null ? new JSONObject() : update.getJSONObject("message");
            JSONObject chat = message.getJSONObject("chat") == null ? new JSONObject() : message.getJSONObject("chat");
            Http.json(exchange, 200, JSONObject.of("method", "sendMessage", "chat_id", chat.get("id"),
                    "reply_to_message_id", message.get("message_id"), "text", message.getString("text")));
        }
    }

    private void connect(HttpExchange exchange, JSONObject request) throws IOException {
        String channelType = request.getString("channelType") == null ? null
                : request.getString("channelType").toLowerCase(Locale.ROOT);
        JSONObject credentials = request.getJSONObject("credentials") == null ? new JSONObject() : request.getJSONObject("credentials");
        if (!isServed(channelType)) {
            error(exchange, 400, "IM002", "unsupported channel type: " + channelType);
            return;
        }
        String signInError = signIn(channelType, credentials).error;
        if (signInError != null) {
            error(exchange, 400, "IM001", signInError);
            return;
        }
        JSONObject connection = JSONObject.of("connectionId", UUID.randomUUID().toString(), "channelType", channelType,
                "botKey", botKey(channelType, credentials), "status", "connected", "credentials", credentials);
        connections.put(connection.getString("connectionId"), connection);
        Http.json(exchange, 200, ok(view(connection)));
    }

    private void health(HttpExchange exchange, JSONObject connection) throws IOException {
        long start = System.nanoTime();
        Answer signIn = signIn(connection.getString("channelType"), connection.getJSONObject("credentials"));
        String status = signIn.error == null ? "healthy" : "unhealthy";
        JSONObject probe = JSONObject.of("status", signIn.error == null ? "ok" : "failed", "mode", "token",
                "checkedAt", Instant.now().toString(), "latencyMs", (System.nanoTime() - start) / 1_000_000, "error", signIn.error);
        Http.json(exchange, 200, ok(JSONObject.of("connectionId", connection.getString("connectionId"), "status", status,
                "checks", JSONObject.of("channel", JSONObject.of("status", probe.getString("status"), "probe", probe)))));
    }

    private void deliver(HttpExchange exchange, JSONObject request) throws IOException {
        JSONObject connection = connections.get(String.valueOf(request.getString("connectionId")));
        if (connection == null) {
            error(exchange, 404, "IM003", "no such connection: " + request.getString("connectionId"));
            return;
        }
        String channelType = connection.getString("channelType");
        JSONObject credentials = connection.getJSONObject("credentials");
        Answer token = signIn(channelType, credentials);
        if (token.error != null) {
            error(exchange, 400, "IM001", token.error);
            return;
        }
        Answer sent = send(channelType, credentials, token.value, request.getString("externalIdentity"),
                request.getString("messageType"), request.getString("content"));
        JSONObject ack = sent.error == null ? JSONObject.of("errcode", 0, "errmsg", "ok", "headers", JSONObject.of("req_id", sent.value))
                : JSONObject.of("errcode", 1, "errmsg", sent.error);
        Http.json(exchange, 200, ok(JSONObject.of("connectionId", connection.getString("connectionId"),
                "externalIdentity", request.getString("externalIdentity"), "messageType", request.getString("messageType"),
                "threadId", request.getString("threadId"), "ack", ack)));
    }

    private static boolean isServed(String channelType) {
        return "feishu".equals(channelType) || "dingtalk".equals(channelType) || "wecom".equals(channelType)
                || "telegram".equals(channelType);
    }

    private static String botKey(String channelType, JSONObject credentials) {
        String key = "feishu".equals(channelType) ? credentials.getString("app_id")
                : "dingtalk".equals(channelType) ? credentials.getString("robot_code")
                : "telegram".equals(channelType) && credentials.getString("bot_id") == null
                ? String.valueOf(credentials.getString("bot_token")).split(":")[0] : credentials.getString("bot_id");
        return channelType + ":" + key;
    }

    /** The platform's access token for the bot (Telegram: the bot's token, once the bot is known). */
    private Answer signIn(String channelType, JSONObject credentials) {
        JSONObject baseUrls = credentials.getJSONObject("base_urls") == null ? new JSONObject() : credentials.getJSONObject("base_urls");
        switch (channelType) {
            case "feishu": {
                Answer answer = call("POST", baseUrls.getString("feishu"), "/open-apis/auth/v3/tenant_access_token/internal", null,
                        JSONObject.of("app_id", credentials.getString("app_id"), "app_secret", credentials.getString("app_secret")));
                return answer.error != null ? answer : answer.field("tenant_access_token");
            }
            case "dingtalk": {
                Answer answer = call("POST", baseUrls.getString("dingtalk_open_api"), "/v1.0/oauth2/accessToken", null,
                        JSONObject.of("appKey", credentials.getString("client_id"), "appSecret", credentials.getString("client_secret")));
                return answer.error != null ? answer : answer.field("accessToken");
            }
            case "wecom": {
                Answer answer = call("GET", baseUrls.getString("wecom_open_api"), "/cgi-bin/gettoken?corpid="
                        + encode(credentials.getString("bot_id")) + "&corpsecret=" + encode(credentials.getString("bot_secret")), null, null);
                return answer.error != null ? answer : answer.field("access_token");
            }
            default: {
                String botToken = credentials.getString("bot_token");
                Answer answer = call("GET", credentials.getString("api_base_url"), "/bot" + botToken + "/getMe", null, null);
                return answer.error != null ? answer : new Answer(botToken, null);
            }
        }
    }

    /** Sends the message; the answer's value is the platform's id of the sent message. */
    private Answer send(String channelType, JSONObject credentials, String token, String user, String messageType, String content) {
        JSONObject baseUrls = credentials.getJSONObject("base_urls") == null ? new JSONObject() : credentials.getJSONObject("base_urls");
        boolean markdown = "markdown".equalsIgnoreCase(messageType);
        switch (channelType) {
            case "feishu": {
                JSONObject body = markdown
                        ? JSONObject.of("receive_id", user, "msg_type", "interactive", "content", JSONObject.of("elements",
                        new Object[]{JSONObject.of("tag", "markdown", "content", content)}).toJSONString())
                        : JSONObject.of("receive_id", user, "msg_type", "text", "content", JSONObject.of("text", content).toJSONString());
                Answer answer = call("POST", baseUrls.getString("feishu"), "/open-apis/im/v1/messages?receive_id_type=open_id",
                        token, body);
                return answer.error != null ? answer : new Answer(answer.json.getJSONObject("data").getString("message_id"), null);
            }
            case "dingtalk": {
                JSONObject param = markdown ? JSONObject.of("title", "Dora", "text", content) : JSONObject.of("content", content);
                Answer answer = call("POST", baseUrls.getString("dingtalk_open_api"), "/v1.0/robot/oToMessages/batchSend", token,
                        JSONObject.of("robotCode", credentials.getString("robot_code"), "userIds", new Object[]{user},
                                "msgKey", markdown ? "sampleMarkdown" : "sampleText", "msgParam", param.toJSONString()));
                return answer.error != null ? answer : answer.field("processQueryKey");
            }
            case "wecom": {
                String type = markdown ? "markdown" : "text";
                Answer answer = call("POST", baseUrls.getString("wecom_open_api"), "/cgi-bin/message/send?access_token=" + encode(token),
                        null, JSONObject.of("touser", user, "msgtype", type, type, JSONObject.of("content", content)));
                return answer.error != null ? answer : answer.field("msgid");
            }
            default: {
                JSONObject body = JSONObject.of("chat_id", user, "text", content);
                if (markdown) {
                    body.put("parse_mode", "Markdown");
                }
                Answer answer = call("POST", credentials.getString("api_base_url"), "/bot" + token + "/sendMessage", null, body);
                return answer.error != null ? answer
                        : new Answer(String.valueOf(answer.json.getJSONObject("result").get("message_id")), null);
            }
        }
    }

    /**
     * One call to a platform; the answer holds its JSON, or the error when there is no base URL, the
     * call fails, the status is not 2xx or the platform's own code says so (errcode, code, ok).
     */
    private Answer call(String method, String baseUrl, String path, String bearer, JSONObject body) {
        if (baseUrl == null || baseUrl.isBlank()) {
            return new Answer(null, "no base URL for the platform");
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + path))
                .timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json");
        if (bearer != null) {
            request.header("Authorization", "Bearer " + bearer).header("x-acs-dingtalk-access-token", bearer);
        }
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8));
        try {
            HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            JSONObject json = response.body().trim().startsWith("{") ? JSON.parseObject(response.body()) : new JSONObject();
            Integer code = json.containsKey("errcode") ? json.getInteger("errcode") : json.getInteger("code");
            if (response.statusCode() / 100 != 2 || (code != null && code != 0) || Boolean.FALSE.equals(json.getBoolean("ok"))) {
                Answer refused = new Answer(null, "platform answered " + response.statusCode() + ": " + response.body());
                refused.json = json;
                return refused;
            }
            Answer answer = new Answer(null, null);
            answer.json = json;
            return answer;
        } catch (IOException | RuntimeException e) {
            return new Answer(null, "platform not reached: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Answer(null, "interrupted");
        }
    }

    private static JSONObject view(JSONObject connection) {
        return JSONObject.of("connectionId", connection.getString("connectionId"), "channelType", connection.getString("channelType"),
                "botKey", connection.getString("botKey"), "status", connection.getString("status"));
    }

    private static JSONObject ok(JSONObject data) {
        return JSONObject.of("status", "success", "statusCode", "0000", "data", data);
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        Http.json(exchange, status, JSONObject.of("status", "error", "statusCode", code, "message", message));
    }

    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /** A value, or the error that stood in its way; json is the platform's whole answer. */
    private static final class Answer {
        final String value;
        final String error;
        JSONObject json;

        Answer(String value, String error) {
            this.value = value;
            this.error = error;
        }

        Answer field(String name) {
            String found = json == null ? null : json.getString(name);
            return found == null ? new Answer(null, "platform answered no " + name) : new Answer(found, null);
        }
    }
}
