package com.solberix.plugin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fr.decision.ExtraDecisionClassManager;
import com.solberix.plugin.ai.base.im.FineIMRobotManager;
import com.solberix.plugin.ai.base.im.IMRobotManager;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.extension.im.AbstractImPlatformBaseUrlProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import servers.ImServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * IM: the IM settings under /external/api/im/config, and the ChatBI asset robots.
 */
public class ImJobsTest {

    private static ImServer im;

    @BeforeClass
    public static void startIm() throws Exception {
        im = new ImServer(0);
        im.start();
        // The Feishu, WeCom and DingTalk base URLs of another plug-in's ImPlatformBaseUrlProvider, as servers.StandIns registers them.
        ExtraDecisionClassManager.getInstance().register("ImPlatformBaseUrlProvider", new AbstractImPlatformBaseUrlProvider() {
            @Override
            public String getFeishuBaseUrl() {
                return "http://localhost:" + im.port();
            }

            @Override
            public String getWecomOpenApiBaseUrl() {
                return "http://localhost:" + im.port();
            }

            @Override
            public String getDingtalkOpenApiBaseUrl() {
                return "http://localhost:" + im.port();
            }
        });
        // Microsoft Graph, which the agent core stand-in reads Teams users from
        System.setProperty("servers.im.url", "http://localhost:" + im.port());
    }

    @AfterClass
    public static void stopIm() {
        im.stop();
    }

    /**
     * A Telegram bot bound to an agent is connected at its platform, found by the agent with
     * its token masked, and healthy.
     */
    @Test
    public void botBoundToAnAgentIsHealthy() throws Exception {
        HostHttp.post("/external/api/im/config/bot-agent/bind", Map.of("channelType", "telegram", "agentId", "agent-65",
                "credentials", Map.of("botToken", "65:secret", "apiBaseUrl", "http://localhost:" + im.port())));
        JSONObject binding = HostHttp.get("/external/api/im/config/bot-agent/by-agent?channelType=telegram&agentId=agent-65")
                .getJSONObject("data");
        assertEquals("65", binding.getString("botId"));
        assertFalse(binding.getJSONObject("credentials").getString("botToken").contains("secret"));
        assertEquals("healthy", HostHttp.get("/external/api/im/config/bot-agent/health?channelType=telegram&agentId=agent-65")
                .getJSONObject("data").getString("status"));
    }

    /**
     * Users bound in a batch are listed for their channel, and the match mode is kept.
     */
    @Test
    public void userMappingsAndMatchModeAreKeptPerChannel() throws Exception {
        JSONObject batch = HostHttp.post("/external/api/im/config/user-mapping/batch-bind", Map.of("channelType", "DINGTALK",
                "items", List.of(Map.of("externalIdentity", " ding-1 ", "externalDisplayName", "Alice", "doraUserName", "admin"),
                        Map.of("externalIdentity", "ding-2", "doraUserName", "bob")))).getJSONObject("data");
        assertEquals(2, batch.getIntValue("successCount"));
        JSONArray mappings = HostHttp.get("/external/api/im/config/user-mapping/list?channelType=DINGTALK").getJSONArray("data");
        assertEquals(2, mappings.size());
        JSONObject alice = HostHttp.get("/external/api/im/config/user-mapping/by-name?channelType=DINGTALK&externalIdentity=ding-1")
                .getJSONObject("data");
        assertEquals("admin", alice.getString("doraUserName"));
        assertEquals("Alice", alice.getString("externalDisplayName"));
        HostHttp.post("/external/api/im/config/user/match/mode", Map.of("channelType", "DINGTALK", "matchMode", " mobile "));
        assertEquals("MOBILE", HostHttp.get("/external/api/im/config/user/match/mode?channelType=DINGTALK")
                .getJSONObject("data").getString("matchMode"));
    }

    /**
     * A user mapping is updated to point at another platform user.
     */
    @Test
    public void userMappingIsUpdatedToAnotherUser() throws Exception {
        HostHttp.post("/external/api/im/config/user-mapping/bind",
                Map.of("channelType", "WECOM", "externalIdentity", "wecom-66", "doraUserName", "admin"));
        HostHttp.post("/external/api/im/config/user-mapping/update",
                Map.of("channelType", "WECOM", "externalIdentity", "wecom-66", "doraUserName", "bob"));
        assertEquals("bob", HostHttp.get("/external/api/im/config/user-mapping/by-name?channelType=WECOM&externalIdentity=wecom-66")
                .getJSONObject("data").getString("doraUserName"));
    }

    /**
     * A monitor record from a mapped IM user is stored once per query: a resend updates it; one
     * posted without log-in is refused.
     */
    @Test
    public void monitorRecordIsStoredOncePerQuery() throws Exception {
        HostHttp.post("/external/api/im/config/user-mapping/bind",
                Map.of("channelType", "FEISHU", "externalIdentity", "ou-69", "doraUserName", "admin"));
        HostHttp.post("/external/api/im/config/user/match/mode", Map.of("channelType", "FEISHU", "matchMode", "MANUAL"));
        Map<String, Object> record = Map.of("channelType", "FEISHU", "queryId", "q-69", "sessionId", "s-69",
                "agentId", "agent-69", "userId", "ou-69", "query", "sales by region", "status", "success",
                "createdAt", System.currentTimeMillis());
        JSONObject first = HostHttp.post("/external/api/im/monitor/records", record).getJSONObject("data");
        assertTrue(first.getBooleanValue("created"));
        JSONObject second = HostHttp.post("/external/api/im/monitor/records", record).getJSONObject("data");
        assertFalse(second.getBooleanValue("created"));
        assertEquals(first.getString("monitorLogId"), second.getString("monitorLogId"));
        IOException refused = assertThrows(IOException.class, () -> HostHttp.call("POST", "/external/api/im/monitor/records",
                record, Map.of("Authorization", "none")));
        assertTrue(refused.getMessage(), refused.getMessage().contains("answered 401"));
    }

    /**
     * A Feishu app is tested at the platform that the IM base URLs name, then kept.
     */
    @Test
    public void feishuAppIsTestedAtTheResolvedPlatformAndKept() throws Exception {
        JSONObject config = HostHttp.post("/external/api/im/config/feishu/integration",
                Map.of("appId", " cli-67 ", "appSecret", "secret-67")).getJSONObject("data");
        assertEquals("cli-67", config.getString("appId"));
        assertTrue(config.getBooleanValue("configured"));
        assertEquals("cli-67", HostHttp.get("/external/api/im/config/feishu/integration").getJSONObject("data").getString("appId"));
    }

    /**
     * The WeCom userid resolver, signed in at WeCom, is kept with its secrets masked, and a
     * bound Telegram bot's webhook is set at Telegram and read back; an unknown bot is refused.
     */
    @Test
    public void wecomResolverAndTelegramWebhookAreSetUp() throws Exception {
        HostHttp.post("/external/api/im/config/wecom/userid-resolver", Map.of("corpId", "corp-67", "corpSecret", "secret-67",
                "token", "token-67", "encodingAesKey", "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG"));
        JSONObject resolver = HostHttp.get("/external/api/im/config/wecom/userid-resolver").getJSONObject("data");
        assertEquals("corp-67", resolver.getString("corpId"));
        assertTrue(resolver.getBooleanValue("configured"));
        assertFalse(resolver.getString("corpSecret").contains("secret-67"));
        HostHttp.post("/external/api/im/config/bot-agent/bind", Map.of("channelType", "telegram", "agentId", "agent-67",
                "credentials", Map.of("botToken", "67:secret", "apiBaseUrl", "http://localhost:" + im.port())));
        String hook = "http://localhost/webroot/decision/ai/conversation/im/telegram/messages/telegram:67";
        HostHttp.post("/external/api/im/config/telegram/webhook", Map.of("botKey", "telegram:67", "webhookUrl", hook,
                "webhookSecret", "hook-67"));
        assertEquals(hook, HostHttp.post("/external/api/im/config/telegram/webhook/info", Map.of("botKey", "67"))
                .getJSONObject("data").getString("webhookUrl"));
        assertEquals("81200002", HostHttp.post("/external/api/im/config/telegram/webhook/info", Map.of("botKey", "670"))
                .getString("errorCode"));
    }

    /**
     * A tenant's Teams users are listed through the IM gateway, less disabled accounts unless asked for.
     */
    @Test
    public void teamsUsersAreListedThroughTheGateway() throws Exception {
        imStandIn("/stand-in/users", Map.of("userid", "u71-a", "name", "Ann"));
        imStandIn("/stand-in/users", Map.of("userid", "u71-b", "name", "Ben", "accountEnabled", false));
        String users = HostHttp.post("/external/api/im/gateway/teams/users", Map.of("tenantId", "tenant-71", "appId", "app-71",
                "appSecret", "secret-71", "pageSize", 1)).getJSONObject("data").getJSONArray("users").toJSONString();
        assertTrue(users, users.contains("\"externalIdentity\":\"u71-a\",\"identitySource\":\"aad\""));
        assertTrue(users, users.contains("\"displayName\":\"Ann\""));
        assertFalse(users, users.contains("u71-b"));
    }

    /**
     * The run context of a message to a bound bot from a mapped user names the bot's agent and
     * keeps one thread; a blank field and an unbound bot are refused.
     */
    @Test
    public void runContextOfABoundBotNamesItsAgentAndThread() throws Exception {
        String agentId = DoraConfigJobsTest.readyDoraAgent();
        HostHttp.post("/external/api/im/config/bot-agent/bind", Map.of("channelType", "TELEGRAM", "agentId", agentId,
                "credentials", Map.of("botToken", "71:secret", "apiBaseUrl", "http://localhost:" + im.port())));
        HostHttp.post("/external/api/im/config/user-mapping/bind",
                Map.of("channelType", "TELEGRAM", "externalIdentity", "tg-71", "doraUserName", "admin"));
        HostHttp.post("/external/api/im/config/user/match/mode", Map.of("channelType", "TELEGRAM", "matchMode", "MANUAL"));
        Map<String, Object> request = Map.of("channelType", "telegram", "botId", "71", "externalIdentity", "tg-71");
        JSONObject context = HostHttp.post("/external/api/im/gateway/run-context", request).getJSONObject("data");
        assertEquals(agentId, context.getJSONObject("mcpHeaders").getString("X-Agent-Id"));
        assertEquals("admin", context.getJSONObject("context").getString("current_bi_user_name"));
        assertEquals(context.getString("threadId"), HostHttp.post("/external/api/im/gateway/run-context", request)
                .getJSONObject("data").getString("threadId"));
        String blank = HostHttp.refusal("POST", "/external/api/im/gateway/run-context", Map.of("channelType", "telegram",
                "botId", " ", "externalIdentity", "tg-71"));
        assertTrue(blank, blank.contains("answered 400"));
        assertEquals("81217002", HostHttp.post("/external/api/im/gateway/run-context", Map.of("channelType", "telegram",
                "botId", "710", "externalIdentity", "tg-71")).getString("errorCode"));
    }

    /**
     * Teams activities to two bots are relayed each to its bot's FineAI IM route, each reply
     * goes back to its own conversation, and a refusal upstream is relayed with its status.
     */
    @Test
    public void teamsActivitiesAreRelayedToTheirConversations() throws Exception {
        for (String n : List.of("70", "71")) {
            JSONObject reply = HostHttp.post("/ai/conversation/im/teams/messages/bot-" + n, Map.of("type", "message",
                    "id", "activity-" + n, "text", "sales by region " + n, "conversation", Map.of("id", "conversation-" + n)));
            assertEquals("activity-" + n, reply.getString("replyToId"));
            assertEquals("conversation-" + n, reply.getJSONObject("conversation").getString("id"));
        }
        String refusal = HostHttp.refusal("POST", "/ai/conversation/im/teams/messages/bot-70", null);
        assertTrue(refusal, refusal.contains("answered 400") && refusal.contains("IM004"));
    }

    /**
     * An agent bound to a bot has one IM session for the user on that channel, kept across listings.
     */
    @Test
    public void boundAgentKeepsOneImSession() throws Exception {
        HostHttp.post("/external/api/im/config/bot-agent/bind", Map.of("channelType", "telegram", "agentId", "agent-68",
                "credentials", Map.of("botToken", "68:secret", "apiBaseUrl", "http://localhost:" + im.port())));
        JSONArray sessions = HostHttp.get("/external/api/im/session/list?agentId=agent-68").getJSONArray("data");
        assertEquals(1, sessions.size());
        assertEquals("TELEGRAM", sessions.getJSONObject(0).getString("channelType"));
        assertEquals(sessions.getJSONObject(0).getString("sessionId"), HostHttp.get("/external/api/im/session/list?agentId=agent-68")
                .getJSONArray("data").getJSONObject(0).getString("sessionId"));
    }

    static final String WECOM_TOKEN = "wx-token";

    static final String WECOM_AES_KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";

    /**
     * A WeCom asset robot's config as the ChatBI IM robot page saves it.
     */
    static Map<String, Object> weComRobot(String id) {
        return Map.of("id", id, "botName", "Sales bot " + id, "imType", "WE_COM", "robotType", "ASSET_RETRIEVAL_ROBOT",
                "userMatchType", "USER_ID", "imRobotParams", Map.of("type", "WE_COM", "token", WECOM_TOKEN, "aesKey", WECOM_AES_KEY));
    }

    /**
     * A Feishu asset robot saved through the ChatBI config (a config without IM type is
     * refused) is listed and holds its app's long connection at the platform; a message handed to it
     * is answered through the platform's open APIs: a card quoting it, sent to the sender and ended
     * when the dashboard search behind it is refused by the unlicensed platform's function point.
     * Deleted, the robot is stopped and disconnected.
     */
    @Test(timeout = 60_000)
    public void feishuRobotAnswersItsMessagesUntilDeleted() throws Exception {
        Map<String, Object> robot = Map.of("id", "fs-64", "botName", "Sales bot", "imType", "FEI_SHU", "robotType",
                "ASSET_RETRIEVAL_ROBOT", "userMatchType", "USER_ID", "imRobotParams", Map.of("type", "FEI_SHU", "appId", "cli-64",
                        "appSecret", "secret-64"));
        assertEquals("success", HostHttp.post("/ai/config/im/robot/config", robot).getString("data"));
        Map<String, Object> untyped = new HashMap<>(robot);
        untyped.remove("imType");
        untyped.put("id", "fs-64-untyped");
        assertEquals("81200002", HostHttp.post("/ai/config/im/robot/config", untyped).getString("errorCode"));
        assertEquals(List.of("fs-64"), HostHttp.get("/ai/config/im/robot/config").getJSONArray("data").stream()
                .map(saved -> ((JSONObject) saved).getString("id")).filter(id -> id.startsWith("fs-")).toList());
        assertTrue(feishuConnected("cli-64", true));
        imStandIn("/stand-in/users", Map.of("userid", "u-64", "name", "admin"));
        JSONObject handed = imStandIn("/stand-in/feishu/messages", Map.of("app_id", "cli-64", "open_id", "ou_u-64", "text", "sales dashboard"));
        assertEquals(200, handed.getJSONObject("answer").getIntValue("code"));
        JSONObject message = feishuSent("/open-apis/im/v1/messages").stream().map(sent -> sent.getJSONObject("body"))
                .filter(body -> "ou_u-64".equals(body.getString("receive_id"))).findFirst().orElseThrow();
        String cardId = JSON.parseObject(message.getString("content")).getJSONObject("data").getString("card_id");
        assertTrue(feishuSent("/open-apis/cardkit/v1/cards").stream()
                .anyMatch(sent -> sent.getJSONObject("body").getString("data").contains("admin : sales dashboard")));
        List<JSONObject> ended = List.of();
        for (int i = 0; i < 50 && ended.isEmpty(); i++) {
            Thread.sleep(100);
            ended = feishuSent("/open-apis/cardkit/v1/cards/" + cardId + "/settings");
        }
        assertEquals("{\"config\":{\"streaming_mode\":false}}", ended.get(0).getJSONObject("body").getString("settings"));
        HostHttp.call("DELETE", "/ai/config/im/robot/config?robotId=fs-64", null);
        assertFalse(ConversationContext.getBean(IMRobotManager.class).getIMRobotIds().contains("fs-64"));
        assertFalse(feishuConnected("cli-64", false));
    }

    /**
     * Whether the app holds its long connection at the IM stand-in, once it is as expected or five
     * seconds have passed: the SDK opens and closes its connection in the background.
     */
    private static boolean feishuConnected(String appId, boolean expected) throws Exception {
        boolean connected = imStandIn("/stand-in/feishu/connections", null).getJSONArray("apps").contains(appId);
        for (int i = 0; i < 50 && connected != expected; i++) {
            Thread.sleep(100);
            connected = imStandIn("/stand-in/feishu/connections", null).getJSONArray("apps").contains(appId);
        }
        return connected;
    }

    /**
     * A started DingTalk robot's platform token is what the hourly refresh fetches from the
     * platform, and is dropped with the robot.
     */
    @Test
    public void startedRobotsTokenIsKeptForTheRefresh() throws Exception {
        IMRobotManager manager = ConversationContext.getBean(IMRobotManager.class);
        HostHttp.post("/ai/config/im/robot/config", Map.of("id", "dt-110", "botName", "Ding bot", "imType", "DING_TALK",
                "robotType", "ASSET_RETRIEVAL_ROBOT", "userMatchType", "USER_ID", "imRobotParams", Map.of("type", "DING_TALK",
                        "clientId", "ding-110", "clientSecret", "secret-110", "templateId", "template-110")));
        // the refresh that the manager's executor runs every hour, run now
        Method refresh = FineIMRobotManager.class.getDeclaredMethod("refreshAllIMRobotsAccessToken");
        refresh.setAccessible(true);
        refresh.invoke(manager);
        assertEquals(imStandIn("/v1.0/oauth2/accessToken", Map.of("appKey", "ding-110")).getString("accessToken"),
                manager.getAccessToken("dt-110"));
        HostHttp.call("DELETE", "/ai/config/im/robot/config?robotId=dt-110", null);
        assertNull(manager.getAccessToken("dt-110"));
    }

    /**
     * A call to the IM platforms' stand-in: a POST of the body given, else a GET.
     */
    private static JSONObject imStandIn(String path, Object body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + im.port() + path));
        return JSON.parseObject(HttpClient.newHttpClient().send(body == null ? request.build()
                : request.POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body))).build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * The messages that the program sent to Feishu's open APIs at the path given.
     */
    private static List<JSONObject> feishuSent(String path) throws Exception {
        return imStandIn("/stand-in/messages?platform=feishu", null).getJSONArray("messages").stream().map(JSONObject.class::cast)
                .filter(sent -> path.equals(sent.getString("path"))).toList();
    }
}
