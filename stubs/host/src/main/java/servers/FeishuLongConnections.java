package servers;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.lark.oapi.google.protobuf.ByteString;
import com.lark.oapi.google.protobuf.InvalidProtocolBufferException;
import com.lark.oapi.ws.pb.Pbbp2;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Feishu platform's long connection, over which the Feishu SDK's
 * com.lark.oapi.ws.Client receives a robot app's events; ImServer serves it at the Feishu base URL.
 * POST /callback/ws/endpoint ({"AppID": ..., "AppSecret": ...}) answers the address of this
 * websocket server (Java-WebSocket) on this machine, with a device id of the app's connection, and
 * the client config; an app without id or secret is refused as auth failed. The websocket keeps the
 * app's connection and answers each ping frame with a pong, in the SDK's own frames (Pbbp2.Frame);
 * deliver hands a connection of an app a message event (im.message.receive_v1) in a data frame and
 * waits for the app's answer frame.
 */
final class FeishuLongConnections extends WebSocketServer {

    /** A frame's method: a control frame (ping, pong) or a data frame (an event and its answer). */
    private static final int CONTROL = 0;
    private static final int DATA = 1;
    /** The service id that the endpoint's address names and the frames carry. */
    private static final int SERVICE = 1;

    /** The app id of each device id that the endpoint gave out. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** The events handed to an app and not yet answered, by message id. */
    private final Map<String, CompletableFuture<JSONObject>> answers = new ConcurrentHashMap<>();

    FeishuLongConnections() throws IOException {
        super(ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0)));
    }

    /** The answer of POST /callback/ws/endpoint. */
    JSONObject endpoint(JSONObject app) {
        if (app.getString("AppID") == null || app.getString("AppID").isBlank()
                || app.getString("AppSecret") == null || app.getString("AppSecret").isBlank()) {
            return JSONObject.of("code", 514, "msg", "auth failed: an app id and secret are required");
        }
        String device = UUID.randomUUID().toString();
        devices.put(device, app.getString("AppID"));
        return JSONObject.of("code", 0, "msg", "ok", "data", JSONObject.of(
                "URL", "ws://127.0.0.1:" + getPort() + "/ws?device_id=" + device + "&service_id=" + SERVICE,
                "ClientConfig", JSONObject.of("ReconnectCount", -1, "ReconnectInterval", 10, "ReconnectNonce", 1,
                        "PingInterval", 30)));
    }

    /** The app ids of the open connections. */
    List<String> apps() {
        return getConnections().stream().map(connection -> connection.<String>getAttachment()).filter(Objects::nonNull).toList();
    }

    /**
     * Hands a connection of the message's app a text message as the platform does: {"app_id": ...,
     * "open_id": the sender's, "text": ..., "chat_type": "p2p" (default) or "group", "chat_id": ...};
     * answers the event's message id with the app's answer (none after a minute), or null when the
     * app has no connection.
     */
    JSONObject deliver(JSONObject message) {
        WebSocket connection = getConnections().stream()
                .filter(open -> Objects.equals(message.getString("app_id"), open.getAttachment())).findFirst().orElse(null);
        if (connection == null) {
            return null;
        }
        String messageId = "om_" + UUID.randomUUID();
        String now = String.valueOf(System.currentTimeMillis());
        JSONObject event = JSONObject.of("schema", "2.0", "header", JSONObject.of("event_id", UUID.randomUUID().toString(),
                "event_type", "im.message.receive_v1", "create_time", now, "app_id", message.getString("app_id")), "event",
                JSONObject.of("sender", JSONObject.of("sender_id", JSONObject.of("open_id", message.getString("open_id")),
                        "sender_type", "user"), "message", JSONObject.of("message_id", messageId, "chat_id",
                        message.getString("chat_id") == null ? "oc_" + message.getString("open_id") : message.getString("chat_id"),
                        "chat_type", message.getString("chat_type") == null ? "p2p" : message.getString("chat_type"),
                        "message_type", "text", "content", JSONObject.of("text", message.getString("text")).toJSONString(),
                        "create_time", now)));
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        answers.put(messageId, answer);
        connection.send(frame(DATA, "event").addHeaders(header("message_id", messageId))
                .addHeaders(header("trace_id", UUID.randomUUID().toString())).addHeaders(header("sum", "1"))
                .addHeaders(header("seq", "0")).setPayload(ByteString.copyFromUtf8(event.toJSONString())).build().toByteArray());
        JSONObject answered = answer.completeOnTimeout(null, 1, TimeUnit.MINUTES).join();
        answers.remove(messageId);
        return JSONObject.of("message_id", messageId, "answer", answered);
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        String app = devices.get(handshake.getResourceDescriptor().replaceFirst(".*[?&]device_id=([^&]*).*", "$1"));
        if (app == null) {
            connection.close(1008, "unknown device");
        } else {
            connection.setAttachment(app);
        }
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer bytes) {
        try {
            Pbbp2.Frame frame = Pbbp2.Frame.parseFrom(bytes);
            if (frame.getMethod() == CONTROL && "ping".equals(header(frame, "type"))) {
                connection.send(frame(CONTROL, "pong").build().toByteArray());
            } else if (frame.getMethod() == DATA && answers.containsKey(header(frame, "message_id"))) {
                answers.get(header(frame, "message_id")).complete(JSON.parseObject(frame.getPayload().toStringUtf8()));
            }
        } catch (InvalidProtocolBufferException e) {
            connection.close(1003, "not a frame: " + e.getMessage());
        }
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        connection.close(1003, "frames are binary");
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        System.err.println("Feishu long connection stand-in: " + e);
    }

    @Override
    public void onStart() {
    }

    private static Pbbp2.Frame.Builder frame(int method, String type) {
        return Pbbp2.Frame.newBuilder().setSeqID(0).setLogID(0).setService(SERVICE).setMethod(method)
                .addHeaders(header("type", type));
    }

    private static Pbbp2.Header header(String key, String value) {
        return Pbbp2.Header.newBuilder().setKey(key).setValue(value).build();
    }

    private static String header(Pbbp2.Frame frame, String key) {
        return frame.getHeadersList().stream().filter(header -> key.equals(header.getKey())).map(Pbbp2.Header::getValue)
                .findFirst().orElse("");
    }
}
