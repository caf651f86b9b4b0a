package com.solberix.plugin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Open API v1.
 */
public class OpenApiJobsTest {

    /**
     * An external caller opens a session on a subject and closes it.
     */
    @Test
    public void externalSessionIsOpenedAndClosed() throws Exception {
        JSONObject session = HostHttp.post("/v1/ai/conversation/api/v5/cache/open/session",
                Map.of("subjectId", "sample_sales_subject")).getJSONObject("data");
        assertEquals("sample_sales_subject", session.getJSONArray("subjectInfoList").getJSONObject(0).getString("subjectId"));
        assertEquals("success", HostHttp.call("POST", "/v1/ai/conversation/api/close/session", null,
                Map.of("chatSessionId", session.getString("chatSessionId"))).getString("data"));
    }

    /**
     * An agent session is opened on the first data tag, and a question is planned on the
     * tag's subject, answered as a stream and followed by suggestions.
     */
    @Test
    public void agentChatPlansOnTheTagSubjectAndStreamsTheReport() throws Exception {
        String question = "total sales by region";
        List<JSONObject> events = agentChat(question);
        assertTrue(events.stream().anyMatch(event -> "flowNodeStatus".equals(event.getString("event"))
                && event.getJSONObject("data").getString("name").endsWith("Sales sample")));
        JSONObject suggest = events.stream().filter(event -> "suggest".equals(event.getString("event"))).findFirst().get();
        assertEquals(question, suggest.getJSONObject("data").getJSONArray("suggestions").getJSONObject(0).getString("content"));
    }

    /**
     * The agent API needs a log-in: a request without one opens no session.
     */
    @Test
    public void agentSessionIsNotOpenedWithoutLogIn() throws Exception {
        IOException refusal = assertThrows(IOException.class, () -> HostHttp.call("POST",
                "/v1/ai/conversation/agent/api/open/session", "admin", Map.of("Authorization", "none")));
        assertTrue(refusal.getMessage(), refusal.getMessage().contains("answered 401"));
    }

    /**
     * A suggestion that quotes a word of the question keeps its quotes.
     */
    @Test
    public void suggestionKeepsAQuotedWord() throws Exception {
        String question = "total sales by \"region\"";
        JSONObject suggest = agentChat(question).stream().filter(event -> "suggest".equals(event.getString("event"))).findFirst().get();
        assertEquals(question, suggest.getJSONObject("data").getJSONArray("suggestions").getJSONObject(0).getString("content"));
    }

    /**
     * A plan that names the case knowledge base and the online search runs both steps on their
     * engines: the report quotes the cases that the know-how engine found for each item asked, and
     * the online step ends before the report.
     */
    @Test
    public void knowledgeAndOnlineStepsRunOnTheirEngines() throws Exception {
        List<JSONObject> events = agentChat("公司案例知识库 and 联网查询: Acme, Globex");
        List<String> steps = events.stream().filter(event -> "flowNodeStatus".equals(event.getString("event")))
                .map(event -> event.getJSONObject("data").getString("name")).collect(Collectors.toList());
        assertEquals(List.of("正在进行联网查询。", "查询完毕。"), steps.subList(steps.size() - 3, steps.size() - 1));
        JSONObject quote = events.stream().filter(event -> "quote".equals(event.getString("event"))).findFirst().orElseThrow();
        assertEquals(List.of("Case of 公司案例知识库 and 联网查询: Acme", "Case of Globex"), quote.getJSONObject("data")
                .getJSONArray("quote_list").stream().map(item -> ((JSONObject) item).getString("title")).collect(Collectors.toList()));
    }

    /**
     * The events of a question to the agent API, on a session opened on the first data tag (the sample
     * subject), the LLM config pointed at the start's LLM stand-in.
     */
    private static List<JSONObject> agentChat(String question) throws Exception {
        HostHttp.host();
        HostHttp.post("/ai/model/config/update", Map.of("provider", "openai", "apiKey", "key-123", "baseUrl",
                System.getProperty("FINE_BENCHMARK_LLM_URL"), "model", "stand-in-chat", "maxContextSize", 8192));
        HostHttp.post("/ai/config/tag/save", Map.of("dataTags", List.of(Map.of("tagId", "agent-tag", "tagName", "Sales",
                "tagDesc", "sales subjects", "subjectIds", List.of("sample_sales_subject"))), "semanticTags", List.of()));
        String chatSessionId = HostHttp.post("/v1/ai/conversation/agent/api/open/session", "admin").getString("data");
        String stream = HostHttp.text("POST", "/v1/ai/conversation/agent/api/chat", Map.of("name_en", "admin",
                "message", Map.of("role", "user", "content", question), "stream", true), Map.of("chatSessionId", chatSessionId));
        return stream.lines().filter(line -> line.startsWith("data:"))
                .map(line -> JSON.parseObject(line.substring("data:".length()))).collect(Collectors.toList());
    }

    /**
     * The subjects the caller may read are listed with their tables.
     */
    @Test
    public void authorizedSubjectsAreListedWithTheirTables() throws Exception {
        JSONObject subject = HostHttp.get("/v1/ai/conversation/api/auth/subject/info").getJSONArray("data").getJSONObject(0);
        assertEquals("Sales sample", subject.getString("subjectName"));
        assertEquals("sample_sales", subject.getJSONArray("tables").getJSONObject(0).getString("name"));
    }

    /**
     * A dashboard widget's data comes back as the rows that its grouping, sums and sort give
     * over the sample data.
     */
    @Test
    public void widgetDataIsComputedFromTheSampleRows() throws Exception {
        JSONObject widget = HostHttp.get("/v1/ai/conversation/api/widget/data?widgetId=sample_sales_by_region")
                .getJSONObject("data").getJSONObject("Sales by region");
        assertEquals(List.of("Region", "Amount", "Quantity"), widget.getJSONArray("fieldNames"));
        assertEquals(List.of(List.of("North", "1575", "296"), List.of("South", "1176", "251"),
                List.of("West", "486", "108"), List.of("East", "441", "147")), widget.getJSONArray("rowData"));
    }
}
