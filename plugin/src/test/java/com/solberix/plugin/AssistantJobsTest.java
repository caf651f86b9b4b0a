package com.solberix.plugin;

import com.solberix.dashboard.impl.helper.ReportBeanUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import servers.LlmServer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Assistant / doc generation, with the assistant's LLM config pointing at the LLM
 * stand-in, which answers by echoing the prompt the program built.
 */
public class AssistantJobsTest {

    private static LlmServer llm;

    @BeforeClass
    public static void startLlm() throws Exception {
        llm = new LlmServer(0);
        llm.start();
        HostHttp.post("/ai/model/config/update", Map.of("provider", "openai", "apiKey", "key-123",
                "baseUrl", "http://localhost:" + llm.port() + "/v1", "model", "stand-in-chat", "maxContextSize", 8192));
    }

    @AfterClass
    public static void stopLlm() {
        llm.stop();
    }

    /**
     * Generating a document needs the AI assistant function point, which the unlicensed
     * platform lacks, so the stream is refused before it opens.
     */
    @Test
    public void documentGenerationIsRefusedWithoutTheAssistantFunctionPoint() throws Exception {
        String refusal = HostHttp.refusal("POST", "/ai/doc/stream/generate", Map.of("subjectId", "sample_sales_subject",
                "input", "write a sales report", "widgets", Map.of("w1", "sample_sales_by_region")));
        assertTrue(refusal, refusal.contains("Fine-Plugin-ChatBI_QA_AI_Assistant"));
    }

    /**
     * The AI analyst's dashboard, built on the chosen table, is saved and read back with the
     * table's detail widget and the theme the model chose (the LLM stand-in names the first listed,
     * the default), and accepted; its precheck is refused by the AI assistant function point, and a
     * session that was never opened is refused.
     */
    @Test
    public void generatedDashboardIsSavedAndReadBack() throws Exception {
        Map<String, String> headers = analystSession("edit-32");
        assertEquals("success", HostHttp.call("POST", "/ai/general/dashboard", Map.of("reportId", "report-32",
                "screenWidth", 1440, "screenHeight", 900), headers).getString("data"));
        assertEquals("sample_sales", HostHttp.get("/ai/chat/dashboard/data/widget/info?dashboardId=report-32").getJSONObject("data")
                .getJSONArray("chartWidgets").getJSONObject(0).getString("widgetName"));
        assertEquals("default", ReportBeanUtils.getReportBean("report-32").orElseThrow().getTemplateStyle().getName());
        assertEquals("success", HostHttp.call("POST", "/ai/general/dashboard/accept", null, headers).getString("data"));
        assertEquals("81204002", HostHttp.call("POST", "/ai/general/precheck", Map.of("userInput", "compare the regions",
                "tableNames", List.of("sample_sales")), headers).getString("errorCode"));
        assertEquals("81300008", HostHttp.call("POST", "/ai/general/dashboard/accept", null,
                Map.of("chatSessionId", "never-opened")).getString("errorCode"));
    }

    /**
     * A dashboard generated onto a dashboard that exists keeps the cards that it had.
     */
    @Test
    public void dashboardGeneratedOnAnExistingOneKeepsItsCards() throws Exception {
        Map<String, String> headers = analystSession("edit-32b");
        Map<String, Object> dashboard = Map.of("reportId", "report-32b", "screenWidth", 1440, "screenHeight", 900);
        HostHttp.call("POST", "/ai/general/dashboard", dashboard, headers);
        Set<String> cards = new HashSet<>(ReportBeanUtils.getReportBean("report-32b").orElseThrow().getWidgets().keySet());
        assertEquals("success", HostHttp.call("POST", "/ai/general/dashboard", dashboard, headers).getString("data"));
        assertTrue(ReportBeanUtils.getReportBean("report-32b").orElseThrow().getWidgets().keySet().containsAll(cards));
    }

    /**
     * Opens an AI analyst session on the sample subject under the edit key, with the rule model at
     * the AI server's stand-in, and lets it think over the sales table; gives the session's headers.
     */
    private static Map<String, String> analystSession(String editKey) throws Exception {
        HostHttp.post("/ai/model/config/rule/model", Map.of("host", "http://localhost",
                "port", Integer.parseInt(System.getProperty("FINE_DORA_AI_PORT"))));
        Map<String, String> editor = Map.of("subjectEditSessionId", editKey);
        String session = HostHttp.call("POST", "/ai/general/open/session/subject/sample_sales_subject", null, editor)
                .getJSONObject("data").getString("chatSessionId");
        Map<String, String> headers = Map.of("subjectEditSessionId", editKey, "chatSessionId", session);
        HostHttp.text("POST", "/ai/general/dashboard/thinking", Map.of("subjectId", "sample_sales_subject",
                "tableNames", List.of("sample_sales"), "analysisRequire", "compare the regions"), headers);
        return headers;
    }
}
