package com.solberix.plugin;

import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Group Q (benchmark).
 */
public class BenchmarkJobsTest {

    /**
     * J91: a benchmark run asks each of its questions through the Q&A, which the unlicensed
     * platform's query function point refuses: the run ends with that refusal as the question's
     * result.
     */
    @Test
    public void j91RunRecordsEachQuestionsAnswer() throws Exception {
        String benchmarkId = HostHttp.post("/ai/benchmark/config", Map.of("name", "weekly", "chatMode", "speed",
                "queries", List.of(Map.of("originalQuery", "amount by region", "subjectId", "sample_sales_subject"))))
                .getJSONObject("data").getString("id");
        String runId = HostHttp.post("/ai/benchmark/run/" + benchmarkId, Map.of()).getJSONObject("data").getString("runId");
        JSONObject run = HostHttp.get("/ai/benchmark/run/status/" + runId).getJSONObject("data");
        for (int i = 0; i < 100 && run.getLongValue("endTime") == 0; i++) {
            Thread.sleep(100);
            run = HostHttp.get("/ai/benchmark/run/status/" + runId).getJSONObject("data");
        }
        assertNotEquals(0, run.getLongValue("endTime"));
        assertEquals("weekly", run.getString("benchmarkName"));
        JSONObject result = run.getJSONArray("results").getJSONObject(0);
        assertEquals("amount by region", result.getString("query"));
        assertEquals("ERROR", result.getString("status"));
        assertTrue(result.getString("errorMessage"), result.getString("errorMessage").contains("Fine-Plugin-ChatBI_QA_Query_Data"));
    }

    /**
     * J93: a debug question to an agent is answered through the agent core in a new session.
     */
    @Test
    public void j93AgentDebugQuestionIsAnswered() throws Exception {
        JSONObject result = HostHttp.post("/ai/agent/benchmark/debug", Map.of("agentId", DoraConfigJobsTest.readyDoraAgent(),
                "query", "orders last week")).getJSONObject("data");
        assertTrue(result.getString("errorMessage"), result.getBooleanValue("success"));
        assertEquals("orders last week", result.getString("completedQuery"));
        assertFalse(result.getString("sessionId").isEmpty());
    }
}
