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

/**
 * Stand-in for the two outside engines of the agent plan's steps (a search engine over customer
 * cases and an online search, so a plain stand-in): POST /know-how/search with a know-how request
 * {"queryId","query","userName","online"}, as KnowHowClient sends it, is answered with a JSON array
 * of cases, one for each item that the query lists (split at commas and semicolons): its source id
 * and link made from the item, its name and content quoting the item and the asking user, and one
 * index "客户" holding the item; a request without a query gets 400. POST /online/search with the
 * query as plain text, as CozeClient sends it, is answered with a text quoting the query. There is
 * no case library or web here. Point FINE_KNOW_HOW_URL at http://localhost:PORT/know-how/search and
 * FINE_COZE_URL at http://localhost:PORT/online/search.
 */
public class EngineServer {

    private final HttpServer server;

    public EngineServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/know-how/search", this::knowHow);
        server.createContext("/online/search", this::online);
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

    private void knowHow(HttpExchange exchange) throws IOException {
        JSONObject request = JSON.parseObject(Http.body(exchange));
        String query = request == null ? null : request.getString("query");
        if (query == null || query.isBlank()) {
            Http.json(exchange, 400, JSONObject.of("error", "query is required"));
            return;
        }
        JSONArray cases = new JSONArray();
        for (String item : query.split("[,;，；、]")) {
            if (item.isBlank()) {
                continue;
            }
            String id = "case-" + Integer.toHexString(item.trim().hashCode());
            cases.add(JSONObject.of("source_id", id, "source_name", "Case of " + item.trim(),
                    "source_link", "http://localhost:" + port() + "/cases/" + id,
                    "content", item.trim() + ", asked by " + request.getString("userName"),
                    "indexes", JSONArray.of(JSONObject.of("title", "客户", "content", item.trim()))));
        }
        Http.json(exchange, 200, cases.toJSONString());
    }

    private void online(HttpExchange exchange) throws IOException {
        byte[] bytes = ("Online search on: " + Http.body(exchange)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
