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
 * Stand-in for an OpenAI-compatible LLM endpoint: POST /v1/chat/completions (plain, or streamed as
 * server-sent events when the request says "stream": true) and GET /v1/models. There is no model
 * here: the answer restates the last user message of the request, so a caller sees that its
 * question went through. Point an LLM config's base URL at http://localhost:PORT/v1.
 */
public class LlmServer {

    static final String[] MODELS = {"stand-in-chat", "stand-in-reasoner"};

    private final HttpServer server;

    public LlmServer(int port) throws IOException {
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
        if (path.endsWith("/models")) {
            JSONArray data = new JSONArray();
            for (String model : MODELS) {
                data.add(JSONObject.of("id", model, "object", "model", "owned_by", "stand-in"));
            }
            Http.json(exchange, 200, JSONObject.of("object", "list", "data", data));
            return;
        }
        if (!path.endsWith("/chat/completions")) {
            Http.json(exchange, 404, JSONObject.of("error", JSONObject.of("message", "no such path: " + path)));
            return;
        }
        JSONObject request = JSON.parseObject(Http.body(exchange));
        String model = request.getString("model") == null ? MODELS[0] : request.getString("model");
        String answer = answer(request.getJSONArray("messages"));
        String id = "chatcmpl-" + UUID.randomUUID();
        long created = System.currentTimeMillis() / 1000;
        JSONObject usage = JSONObject.of("prompt_tokens", tokens(request.getJSONArray("messages").toString()),
                "completion_tokens", tokens(answer));
        usage.put("total_tokens", usage.getIntValue("prompt_tokens") + usage.getIntValue("completion_tokens"));
        if (request.getBooleanValue("stream")) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                String[] words = answer.split("(?<= )");
                for (String word : words) {
                    JSONObject delta = JSONObject.of("role", "assistant", "content", word);
                    event(out, chunk(id, created, model, delta, null));
                }
                JSONObject last = chunk(id, created, model, new JSONObject(), "stop");
                last.put("usage", usage);
                event(out, last);
                out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        JSONObject message = JSONObject.of("role", "assistant", "content", answer);
        JSONObject choice = JSONObject.of("index", 0, "message", message, "finish_reason", "stop");
        JSONObject response = JSONObject.of("id", id, "object", "chat.completion", "created", created, "model", model);
        response.put("choices", JSONArray.of(choice));
        response.put("usage", usage);
        Http.json(exchange, 200, response);
    }

    /**
     * The reply: the last user message, restated.
     */
    static String answer(JSONArray messages) {
        String question = "";
        for (int i = 0; messages != null && i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if ("user".equals(message.getString("role"))) {
                Object content = message.get("content");
                question = content instanceof JSONArray ? text((JSONArray) content) : String.valueOf(content);
            }
        }
        return "You asked: " + question.trim();
    }

    private static String text(JSONArray parts) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            Object part = parts.get(i);
            if (part instanceof JSONObject && ((JSONObject) part).containsKey("text")) {
                text.append(((JSONObject) part).getString("text"));
            }
        }
        return text.toString();
    }

    private static int tokens(String text) {
        return text.isBlank() ? 0 : text.trim().split("\\s+").length;
    }

    private static JSONObject chunk(String id, long created, String model, JSONObject delta, String finish) {
        JSONObject choice = JSONObject.of("index", 0, "delta", delta);
        choice.put("finish_reason", finish);
        JSONObject chunk = JSONObject.of("id", id, "object", "chat.completion.chunk", "created", created, "model", model);
        chunk.put("choices", JSONArray.of(choice));
        return chunk;
    }

    private static void event(OutputStream out, JSONObject data) throws IOException {
        out.write(("data: " + data.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
