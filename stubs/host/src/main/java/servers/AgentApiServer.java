package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the outside agent platform that the ChatBI agent config's "coze" agents name (the
 * provider's chat API, as CozeAgentProvider calls it): POST /v3/chat with "Authorization: Bearer
 * token" and {"bot_id","user_id","stream":true,"additional_messages":[{"role":"user","content",…}],
 * "conversation_id"} is answered as server-sent events: conversation.chat.created, one
 * conversation.message.delta per word of the answer, conversation.message.completed,
 * conversation.chat.completed and done. There is no agent here: the answer restates the user's
 * last message, addressed from the bot. A request without a token or bot id is answered 401 / 400.
 * Point an agent's API URL at http://localhost:PORT/v3/chat. (A "fastgpt" agent speaks the
 * OpenAI-compatible chat API, which LlmServer answers at any path ending in /chat/completions.)
 */
public class AgentApiServer {

    private final HttpServer server;

    public AgentApiServer(int port) throws IOException {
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
        if (!path.endsWith("/v3/chat")) {
            Http.json(exchange, 404, JSONObject.of("code", 404, "msg", "no such path: " + path));
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ") || authorization.length() <= "Bearer ".length()
                || authorization.equals("Bearer null")) {
            Http.json(exchange, 401, JSONObject.of("code", 4100, "msg", "authentication is invalid"));
            return;
        }
        JSONObject request = JSON.parseObject(Http.body(exchange));
        String botId = request.getString("bot_id");
        if (botId == null || botId.isEmpty()) {
            Http.json(exchange, 400, JSONObject.of("code", 4000, "msg", "bot_id is required"));
            return;
        }
        String question = "";
        JSONArray messages = request.getJSONArray("additional_messages");
        for (int i = 0; messages != null && i < messages.size(); i++) {
            if ("user".equals(messages.getJSONObject(i).getString("role"))) {
                question = messages.getJSONObject(i).getString("content");
            }
        }
        String answer = "Bot " + botId + " to " + request.getString("user_id") + ": " + question;
        String conversationId = request.getString("conversation_id") == null ? UUID.randomUUID().toString()
                : request.getString("conversation_id");
        JSONObject chat = JSONObject.of("id", UUID.randomUUID().toString(), "conversation_id", conversationId,
                "bot_id", botId, "status", "in_progress");
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            event(out, "conversation.chat.created", chat);
            for (String word : answer.split("(?<= )")) {
                event(out, "conversation.message.delta", message(chat, word));
            }
            event(out, "conversation.message.completed", message(chat, answer));
            chat.put("status", "completed");
            event(out, "conversation.chat.completed", chat);
            event(out, "done", "\"[DONE]\"");
        }
    }

    private static JSONObject message(JSONObject chat, String content) {
        JSONObject message = JSONObject.of("role", "assistant", "type", "answer", "content", content,
                "content_type", "text", "chat_id", chat.getString("id"));
        message.put("conversation_id", chat.getString("conversation_id"));
        message.put("bot_id", chat.getString("bot_id"));
        return message;
    }

    private static void event(OutputStream out, String name, Object data) throws IOException {
        out.write(("event:" + name + "\ndata:" + (data instanceof String ? data : JSON.toJSONString(data)) + "\n\n")
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
