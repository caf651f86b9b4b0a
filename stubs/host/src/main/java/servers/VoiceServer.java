package servers;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Stand-in for the voice-to-text service that the ChatBI voice config's URL names (a speech engine,
 * so a plain stand-in): a POST of a multipart form with the recording as "file" and the asking
 * user as "userName", as FineConversationVoiceService sends it, is answered
 * {"code":200,"data":text}. There is no speech model here: a recording's text is its bytes read as
 * UTF-8, so a caller that sends a text file as its recording gets that text back; an empty
 * recording gets {"code":400,"errorMsg":…}. Point the voice config's URL at
 * http://localhost:PORT/voice/text.
 */
public class VoiceServer {

    private final HttpServer server;

    public VoiceServer(int port) throws IOException {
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
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            Http.json(exchange, 400, JSONObject.of("code", 400, "errorMsg", "a multipart form is expected"));
            return;
        }
        String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 keeps every byte as one char, so the file part's bytes come back unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String file = null;
        String userName = "";
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            if (headers.contains("name=\"file\"")) {
                file = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
            } else if (headers.contains("name=\"userName\"")) {
                userName = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        if (file == null || file.isEmpty()) {
            Http.json(exchange, 200, JSONObject.of("code", 400, "errorMsg", "no speech in the recording of " + userName));
            return;
        }
        Http.json(exchange, 200, JSONObject.of("code", 200, "data", file));
    }
}
