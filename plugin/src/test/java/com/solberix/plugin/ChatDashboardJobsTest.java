package com.solberix.plugin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.ai.base.im.wx.crypt.WXJsonMessageCrypt;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Dashboard Q&A over the sample dashboard.
 */
public class ChatDashboardJobsTest {

    /**
     * The sample rows' amounts summed by region, read from the sample data set itself.
     */
    static Map<String, Double> amountByRegion() throws Exception {
        try (InputStream in = ChatDashboardJobsTest.class.getResourceAsStream("/sample/sales.csv")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().skip(1).map(line -> line.split(","))
                    .collect(Collectors.groupingBy(row -> row[1], Collectors.summingDouble(row -> Double.parseDouble(row[3]))));
        }
    }

    /**
     * Asks a dashboard search in a new dashboard Q&A session, and answers the program's refusal.
     */
    static String refusedDashboardSearch(String query) throws Exception {
        String sessionId = HostHttp.post("/ai/chat/dashboard/open/session", null).getString("data");
        assertFalse(sessionId.isEmpty());
        try {
            HostHttp.text("POST", "/ai/chat/dashboard/asset/retrieval", Map.of("query", query, "type", "DASHBOARD_SEARCH"),
                    Map.of("chatSessionId", sessionId));
        } catch (IOException e) {
            return e.getMessage();
        }
        throw new AssertionError("dashboard search was not refused");
    }

    /**
     * A dashboard Q&A session is opened; its dashboard search is refused by the unlicensed
     * platform's dashboard-search function point.
     */
    @Test
    public void sessionIsOpenedAndSearchIsRefusedWithoutTheFunctionPoint() throws Exception {
        String refusal = refusedDashboardSearch("sales by region");
        assertTrue(refusal, refusal.contains("Fine-Plugin-ChatBI_QA_Dashboard_Search"));
    }

    /**
     * The preload scope offers the platform's entries (the sample's published dashboard) and
     * counts the dashboards among the chosen entries.
     */
    @Test
    public void preloadScopeCountsTheChosenDashboards() throws Exception {
        JSONObject entry = HostHttp.get("/ai/chat/dashboard/preload/entry/tree").getJSONArray("data").getJSONObject(0);
        assertEquals("sample_sales_dashboard", entry.getString("id"));
        assertEquals(201, entry.getIntValue("entryType"));
        assertEquals(1, HostHttp.post("/ai/chat/dashboard/resource/count",
                Map.of("entryIds", List.of("sample_sales_dashboard", "no_such_entry"))).getIntValue("data"));
        assertEquals(0, HostHttp.post("/ai/chat/dashboard/resource/count",
                Map.of("entryIds", List.of())).getIntValue("data"));
    }

    /**
     * A widget's preview sums the sample rows by region.
     */
    @Test
    public void widgetPreviewSumsTheRowsByRegion() throws Exception {
        JSONObject table = JSON.parseObject(HostHttp.post("/ai/chat/dashboard/data/widget/preview", Map.of("dashboardId",
                "sample_sales_dashboard", "widgetName", "Sales by region", "conditions", Map.of())).getString("data"));
        Map<String, Double> amounts = table.getJSONArray("items").getJSONObject(0).getJSONArray("children").stream()
                .map(JSONObject.class::cast).collect(Collectors.toMap(row -> row.getString("text"),
                        row -> row.getJSONArray("values").getJSONObject(0).getDoubleValue("text")));
        assertEquals(amountByRegion(), amounts);
    }

    /**
     * A dashboard's widget pool is read back from the dashboard's JSON with the conditions as
     * its filter.
     */
    @Test
    public void widgetPoolCarriesTheConditions() throws Exception {
        JSONObject report = JSON.parseObject(HostHttp.post("/ai/chat/dashboard/data/widget/conf", Map.of("dashboardId",
                "sample_sales_dashboard", "conditions", Map.of("region", "East"))).getJSONObject("data").getJSONObject("customPool")
                .getString("reportConf"));
        assertEquals(Map.of("region", "East"), report.getJSONObject("filter").getJSONObject("parameter"));
    }

    /**
     * The dashboard home's recommend cards are the saved cards, highest index first, each with
     * the dashboard questions configured for it; questions set for no card are left out.
     */
    @Test
    public void recommendCardsCarryTheirDashboardQuestions() throws Exception {
        HostHttp.post("/ai/config/home/recommend/cards/save/all", Map.of("cards", List.of(
                Map.of("id", "card-region", "name", "Regional sales", "iconIndex", 1, "index", 1),
                Map.of("id", "card-product", "name", "Products", "iconIndex", 2, "index", 5))));
        HostHttp.post("/ai/config/home/dashboard/recommend/questions", List.of(
                Map.of("cardId", "card-region", "questionList", List.of("sales by region", "top region in March")),
                Map.of("cardId", "card-product", "questionList", List.of("best selling product")),
                Map.of("cardId", "card-none", "questionList", List.of("orphan question"))));
        JSONArray cards = HostHttp.get("/ai/chat/dashboard/cards/recommend").getJSONArray("data");
        assertEquals(List.of("Products", "Regional sales"), cards.stream().map(card -> ((JSONObject) card).getString("name"))
                .collect(Collectors.toList()));
        assertEquals(List.of("sales by region", "top region in March"), cards.getJSONObject(1).getJSONArray("questionList")
                .stream().map(question -> ((JSONObject) question).getString("query")).collect(Collectors.toList()));
    }

    /**
     * A WeCom robot saved through the ChatBI config answers its callback URL's check, and a
     * message to it starts a dashboard search, which the unlicensed platform's function point
     * refuses, so the robot's stream ends; a callback with a wrong signature is refused.
     */
    @Test
    public void weComRobotCallbackIsVerifiedAndAnswered() throws Exception {
        HostHttp.post("/ai/config/im/robot/config", ImJobsTest.weComRobot("wx-37"));
        WXJsonMessageCrypt crypt = new WXJsonMessageCrypt(ImJobsTest.WECOM_TOKEN, ImJobsTest.WECOM_AES_KEY, "");
        JSONObject echo = JSON.parseObject(crypt.EncryptMsg("echo-37", "1700000037", "n37"));
        String path = "/v1/ai/chat/dashboard/api/wx/asset/retrieval/wx-37?msg_signature=";
        assertEquals("echo-37", HostHttp.text("GET", path + echo.getString("msgsignature") + "&timestamp=1700000037&nonce=n37&echostr="
                + URLEncoder.encode(echo.getString("encrypt"), StandardCharsets.UTF_8), null, Map.of()));
        assertFalse(weComReply(crypt, path, "{\"msgid\":\"m-37\",\"msgtype\":\"text\",\"from\":{\"userid\":\"admin\"},"
                + "\"text\":{\"content\":\"sales dashboard by region\"}}").getBooleanValue("finish"));
        JSONObject stream = null;
        for (int i = 0; i < 50 && (stream == null || !stream.getBooleanValue("finish")); i++) {
            Thread.sleep(100);
            stream = weComReply(crypt, path, "{\"msgid\":\"r-37-" + i + "\",\"msgtype\":\"stream\",\"from\":{\"userid\":\"admin\"},"
                    + "\"stream\":{\"id\":\"m-37\"}}");
        }
        assertTrue(stream.getBooleanValue("finish"));
        String refusal = HostHttp.refusal("GET", path + "0bad&timestamp=1700000037&nonce=n37&echostr="
                + URLEncoder.encode(echo.getString("encrypt"), StandardCharsets.UTF_8), null);
        assertTrue(refusal, refusal.contains("signature mismatch"));
    }

    /**
     * A WeCom robot answers a stream refresh under the id of the stream that it refreshes.
     */
    @Test
    public void weComStreamRefreshIsAnsweredUnderItsStreamId() throws Exception {
        HostHttp.post("/ai/config/im/robot/config", ImJobsTest.weComRobot("wx-37b"));
        WXJsonMessageCrypt crypt = new WXJsonMessageCrypt(ImJobsTest.WECOM_TOKEN, ImJobsTest.WECOM_AES_KEY, "");
        String path = "/v1/ai/chat/dashboard/api/wx/asset/retrieval/wx-37b?msg_signature=";
        weComReply(crypt, path, "{\"msgid\":\"m-37b\",\"msgtype\":\"text\",\"from\":{\"userid\":\"admin\"},"
                + "\"text\":{\"content\":\"sales dashboard by region\"}}");
        assertEquals("m-37b", weComReply(crypt, path, "{\"msgid\":\"r-37b\",\"msgtype\":\"stream\","
                + "\"from\":{\"userid\":\"admin\"},\"stream\":{\"id\":\"m-37b\"}}").getString("id"));
    }

    /**
     * A message sent to a WeCom robot's callback as WeCom sends it (encrypted and signed), and the
     * stream part of the robot's decrypted reply.
     */
    private static JSONObject weComReply(WXJsonMessageCrypt crypt, String path, String message) throws Exception {
        JSONObject sent = JSON.parseObject(crypt.EncryptMsg(message, "1700000037", "n37"));
        JSONObject reply = JSON.parseObject(HostHttp.text("POST", path + sent.getString("msgsignature")
                + "&timestamp=1700000037&nonce=n37", Map.of("encrypt", sent.getString("encrypt")), Map.of()));
        return JSON.parseObject(crypt.DecryptMsg(reply.getString("msgsignature"), reply.getString("timestamp"),
                reply.getString("nonce"), reply.toJSONString())).getJSONObject("stream");
    }
}
