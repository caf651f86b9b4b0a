package com.solberix.plugin;

import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Group A (ChatBI Q&A) over the sample subject. The platform holds no licence, so the Q&A
 * function points refuse with the program's function-point error code.
 */
public class ChatBIQaJobsTest {

    private static final String FUNCTION_POINT_NOT_SUPPORTED = "81204002";

    private static String openSession() throws Exception {
        return HostHttp.post("/ai/conversation/open/session/subject/sample_sales_subject", null).getJSONObject("data")
                .getString("chatSessionId");
    }

    /**
     * J01: a session opened on a subject carries the subject's schema, and is closed.
     */
    @Test
    public void j01SessionIsOpenedOnASubjectAndClosed() throws Exception {
        JSONObject session = HostHttp.post("/ai/conversation/open/session/subject/sample_sales_subject", null)
                .getJSONObject("data");
        String chatSessionId = session.getString("chatSessionId");
        assertFalse(chatSessionId.isEmpty());
        JSONObject subject = session.getJSONArray("subjectInfoList").getJSONObject(0);
        assertEquals("sample_sales_subject", subject.getString("subjectId"));
        assertEquals("Sales sample", subject.getJSONObject("subjectSchema").getString("subjectName"));
        assertEquals("success", HostHttp.call("POST", "/ai/conversation/session/close", null,
                Map.of("chatSessionId", chatSessionId)).getString("data"));
    }

    /**
     * J02: a data question is refused by the Q&A function point.
     */
    @Test
    public void j02QuestionIsRefusedWithoutTheQueryFunctionPoint() throws Exception {
        JSONObject answer = HostHttp.call("POST", "/ai/conversation/session/chat", Map.of("queryType", "DataQuery",
                "queryId", "q-2", "sentence", Map.of("query", "amount by region", "subjectId", "sample_sales_subject")),
                Map.of("chatSessionId", openSession()));
        assertEquals(FUNCTION_POINT_NOT_SUPPORTED, answer.getString("errorCode"));
    }

    /**
     * J03: an answered question is redrawn as a pie, a series line and a slice line chart of the
     * same sums by region, the pie labelled with the region and the lines' value axis titled with
     * the amount; an unknown chart type is refused.
     */
    @Test
    public void j03AnswerIsRedrawnAsPieAndLineCharts() throws Exception {
        String question = "amount by region, redrawn";
        HostHttp.post("/ai/benchmark/v2/run/query/speed", Map.of("text", question, "sourceType", "SUBJECT",
                "subjectId", "sample_sales_subject"));
        JSONObject round = HostHttp.get("/ai/conversation/history/session/list").getJSONObject("data")
                .getJSONArray("sessionHistoryItemBeanList").stream().map(JSONObject.class::cast)
                .filter(entry -> question.equals(entry.getString("title"))).findFirst().orElseThrow();
        Map<String, String> session = Map.of("chatSessionId", round.getString("sessionId"));
        for (String chartType : List.of("PIE", "SERIES_LINE", "SLICE_LINE")) {
            JSONObject chart = HostHttp.call("POST", "/ai/conversation/session/chart/change", Map.of("status", "INTENT_PASS",
                    "chartType", chartType, "queryId", round.getString("lastQueryId")), session).getJSONObject("data");
            assertEquals(chartType, chart.getString("chartType"));
            Map<String, Double> amounts = new java.util.HashMap<>();
            for (Object region : chart.getJSONObject("data").getJSONArray("items").getJSONObject(0).getJSONArray("children")) {
                JSONObject row = (JSONObject) region;
                JSONObject leaf = row.getJSONArray("values") == null ? row.getJSONArray("children").getJSONObject(0) : row;
                amounts.put(leaf.getString("text"), leaf.getJSONArray("values").getJSONObject(0).getDouble("text"));
            }
            assertEquals(ChatDashboardJobsTest.amountByRegion(), amounts);
            JSONObject widget = chart.getJSONObject("widgetBean");
            assertTrue(chartType.equals("PIE") ? widget.getJSONObject("settings").getJSONObject("chartAttr").getJSONObject("graphic")
                    .getJSONObject("label").getString("content").contains("Region")
                    : "Amount".equals(widget.getJSONObject("viewAttr").getJSONObject("views").getJSONObject("left")
                    .getJSONObject("title").getString("title")));
        }
        assertEquals("81200002", HostHttp.call("POST", "/ai/conversation/session/chart/change", Map.of("status", "INTENT_PASS",
                "chartType", "DONUT", "queryId", round.getString("lastQueryId")), session).getString("errorCode"));
    }

    /**
     * J06: the analysis summary and the outlier check are refused by their function points.
     */
    @Test
    public void j06SummaryAndOutlierCheckAreRefusedWithoutTheirFunctionPoints() throws Exception {
        Map<String, String> session = Map.of("chatSessionId", openSession());
        assertEquals(FUNCTION_POINT_NOT_SUPPORTED, HostHttp.call("POST", "/ai/conversation/analysis/summary",
                Map.of("queryId", "q-6"), session).getString("errorCode"));
        assertEquals(FUNCTION_POINT_NOT_SUPPORTED, HostHttp.call("POST", "/ai/conversation/outlier/check",
                List.of(Map.of("fieldName", "amount", "data", List.of(1, 2, 300))), session).getString("errorCode"));
    }

    /**
     * J17: the platform administrator may ask questions and configure the Q&A.
     */
    @Test
    public void j17AdministratorHasQaAndConfigAuthority() throws Exception {
        assertTrue(HostHttp.get("/ai/conversation/authority").getBooleanValue("data"));
        assertTrue(HostHttp.get("/ai/conversation/config/authority").getBooleanValue("data"));
    }

    /**
     * J13: an answer's markdown is kept as a PDF file.
     */
    @Test
    public void j13MarkdownIsKeptAsPdf() throws Exception {
        String pdf = HostHttp.text("POST", "/ai/conversation/result/persist/markdown/to/pdf",
                Map.of("filename", "sales", "content", "# Sales\n\nNorth leads."), Map.of());
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("%%EOF"));
    }

    /**
     * J15: the mobile H5 chat is available to a user with the Q&A authority.
     */
    @Test
    public void j15MobileChatIsAvailable() throws Exception {
        assertEquals("success", HostHttp.get("/ai/conversation/chat/mobile/h5").getString("data"));
    }

    /**
     * J10: a user's feedback on a recorded question is kept with the question's monitor record.
     */
    @Test
    public void j10FeedbackIsKeptWithTheQuestion() throws Exception {
        ChatDashboardJobsTest.refusedDashboardSearch("orders in j10");
        Map<String, Object> detail = Map.of("filters", List.of(), "sorts", List.of(), "pagination", Map.of("page", 1, "pageSize", 100));
        String queryId = HostHttp.post("/ai/conversation/monitor/detail", detail).getJSONObject("data").getJSONArray("queryRecords")
                .stream().map(JSONObject.class::cast).filter(item -> "orders in j10".equals(item.getString("sentence")))
                .findFirst().orElseThrow().getString("queryId");
        assertEquals("success", HostHttp.post("/ai/conversation/feedback", Map.of("question", "orders in j10", "queryId", queryId,
                "subjectId", "CHAT_DASHBOARD_SUBJECT_ID", "feedbacks", List.of(Map.of("feedbackType", "LIKE")))).getString("data"));
        JSONObject record = HostHttp.post("/ai/conversation/monitor/detail", detail).getJSONObject("data").getJSONArray("queryRecords")
                .stream().map(JSONObject.class::cast).filter(item -> queryId.equals(item.getString("queryId"))).findFirst().orElseThrow();
        assertEquals("LIKE", record.getJSONArray("feedback").getJSONObject(0).getString("feedbackType"));
    }

    /**
     * J12: a question answered in a session is listed in the history under its text, unread, and
     * is marked read once its last query is confirmed.
     */
    @Test
    public void j12AnsweredSessionIsListedAndMarkedRead() throws Exception {
        HostHttp.post("/ai/benchmark/v2/run/query/speed", Map.of("text", "quantity by region", "sourceType", "SUBJECT",
                "subjectId", "sample_sales_subject"));
        JSONObject item = HostHttp.get("/ai/conversation/history/session/list").getJSONObject("data")
                .getJSONArray("sessionHistoryItemBeanList").stream().map(JSONObject.class::cast)
                .filter(entry -> "quantity by region".equals(entry.getString("title"))).findFirst().orElseThrow();
        String sessionId = item.getString("sessionId");
        assertFalse(readStatus(sessionId).getBooleanValue("read"));
        HostHttp.post("/ai/conversation/history/session/read/status/confirm", Map.of("sessionId", sessionId,
                "queryId", item.getString("lastQueryId")));
        for (int i = 0; i < 50 && !readStatus(sessionId).getBooleanValue("read"); i++) {
            Thread.sleep(100);
        }
        assertTrue(readStatus(sessionId).getBooleanValue("read"));
    }

    private static JSONObject readStatus(String sessionId) throws Exception {
        return HostHttp.get("/ai/conversation/history/session/read/status/list").getJSONObject("data")
                .getJSONArray("readStatusList").stream().map(JSONObject.class::cast)
                .filter(entry -> sessionId.equals(entry.getString("sessionId"))).findFirst().orElseThrow();
    }
}
