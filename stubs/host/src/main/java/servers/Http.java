/*
 * Reads request bodies as UTF-8 text and writes JSON answers with status, type and length.
 */
package servers;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Request and answer helpers of the outside-server stand-ins.
 */
final class Http {

    private Http() {
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void json(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = (body instanceof String ? (String) body : JSONObject.from(body).toJSONString())
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
