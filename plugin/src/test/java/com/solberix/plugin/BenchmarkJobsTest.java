package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fr.third.v2.com.alibaba.excel.EasyExcel;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Benchmark.
 */
public class BenchmarkJobsTest {

    /**
     * A benchmark run asks each of its questions through the Q&A, which the unlicensed
     * platform's query function point refuses: the run ends with that refusal as the question's
     * result.
     */
    @Test
    public void runRecordsEachQuestionsAnswer() throws Exception {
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
     * A debug question to an agent is answered through the agent core in a new session.
     */
    @Test
    public void agentDebugQuestionIsAnswered() throws Exception {
        JSONObject result = HostHttp.post("/ai/agent/benchmark/debug", Map.of("agentId", DoraConfigJobsTest.readyDoraAgent(),
                "query", "orders last week")).getJSONObject("data");
        assertTrue(result.getString("errorMessage"), result.getBooleanValue("success"));
        assertEquals("orders last week", result.getString("completedQuery"));
        assertFalse(result.getString("sessionId").isEmpty());
    }

    /**
     * A v2 test set's subject questions are run through the Q&A, which answers the sample rows'
     * amounts by region, read back in the finished run's report with the chart's data from its
     * result file, and each answer's verdict is the LLM judge's on its expected result.
     */
    @Test
    public void subjectQuestionIsAnsweredWithTheSampleSumsAndJudged() throws Exception {
        String setId = HostHttp.post("/ai/benchmark/v2/sets", Map.of("name", "v2 set", "mode", "speed", "queries",
                List.of(Map.of("text", "amount by region", "sourceType", "SUBJECT", "subjectId", "sample_sales_subject",
                                "expectedResult", "Region, amount: North South East West"),
                        Map.of("text", "quantity by product", "sourceType", "SUBJECT", "subjectId", "sample_sales_subject",
                                "expectedResult", "profit margin per customer"))))
                .getString("id");
        String runId = HostHttp.text("POST", "/ai/benchmark/v2/run/" + setId, null, Map.of());
        JSONObject run = HostHttp.get("/ai/benchmark/v2/report/detail/" + runId);
        for (int i = 0; i < 100 && run == null; i++) {
            Thread.sleep(100);
            run = HostHttp.get("/ai/benchmark/v2/report/detail/" + runId);
        }
        assertEquals("COMPLETED", run.getString("status"));
        JSONObject result = run.getJSONArray("results").getJSONObject(0);
        assertEquals("amount by region", result.getString("queryText"));
        JSONArray columns = result.getJSONObject("actualResult").getJSONArray("resolvedCharts").getJSONObject(0)
                .getJSONObject("data").getJSONArray("geoms").getJSONObject(0).getJSONObject("dataModel").getJSONArray("colData");
        assertEquals(ChatDashboardJobsTest.amountByRegion(), IntStream.range(0, columns.getJSONArray(0).size()).boxed()
                .collect(Collectors.toMap(i -> columns.getJSONArray(0).getString(i), i -> columns.getJSONArray(1).getDoubleValue(i))));
        assertEquals("PASS", result.getString("status"));
        assertEquals(100, result.getJSONObject("evaluation").getIntValue("score"));
        JSONObject missed = run.getJSONArray("results").stream().map(JSONObject.class::cast)
                .filter(item -> "quantity by product".equals(item.getString("queryText"))).findFirst().orElseThrow();
        assertEquals("FAIL", missed.getString("status"));
        assertTrue(missed.getJSONObject("evaluation").getString("reason"), missed.getJSONObject("evaluation").getString("reason")
                .endsWith("missing: profit, margin, per, customer"));
    }

    /**
     * Questions imported from a sheet whose columns stand in another order (question, type,
     * data source) keep each value under its own header.
     */
    @Test
    public void importedSheetIsReadByItsHeaders() throws Exception {
        ChatBIConfigJobsTest.savePreload(List.of());
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        EasyExcel.write(sheet).head(List.of(List.of("Question"), List.of("Type"), List.of("Data source"))).sheet("Queries")
                .doWrite(List.of(List.of("amount by region", "Subject", "Sales sample")));
        String setId = HostHttp.post("/ai/benchmark/v2/sets", Map.of("name", "imported set", "mode", "speed", "queries", List.of()))
                .getString("id");
        JSONObject query = HostHttp.post("/ai/benchmark/v2/sets/import", Map.of("setId", setId, "attachmentId",
                DataCenterJobsTest.attach("queries.xlsx", sheet.toByteArray()))).getJSONArray("queries").getJSONObject(0);
        assertEquals("amount by region", query.getString("text"));
        assertEquals("sample_sales_subject", query.getString("subjectId"));
    }

    /**
     * A v2 test set and its runs are its owner's: another user starts no run on the set, reads
     * neither a run's status, its report nor the set's history, and stops and deletes none of its
     * runs, which goes on to its end and stays in the owner's history.
     */
    @Test
    public void anotherUserNeitherRunsNorReadsNorStopsNorDeletesTheSetsRuns() throws Exception {
        Map<String, String> clerk = HostHttp.agentUser("bench-clerk-47");
        String setId = HostHttp.post("/ai/benchmark/v2/sets", Map.of("name", "owned set", "mode", "speed", "queries",
                List.of(Map.of("text", "amount by region", "sourceType", "SUBJECT", "subjectId", "sample_sales_subject"))))
                .getString("id");
        String runId = HostHttp.text("POST", "/ai/benchmark/v2/run/" + setId, null, Map.of());
        HostHttp.text("POST", "/ai/benchmark/v2/run/stop/" + runId, null, clerk);
        assertNull(HostHttp.call("GET", "/ai/benchmark/v2/run/status/" + runId, null, clerk));
        assertThrows(IOException.class, () -> HostHttp.text("POST", "/ai/benchmark/v2/run/" + setId, null, clerk));
        JSONObject run = HostHttp.get("/ai/benchmark/v2/report/detail/" + runId);
        for (int i = 0; i < 100 && run == null; i++) {
            Thread.sleep(100);
            run = HostHttp.get("/ai/benchmark/v2/report/detail/" + runId);
        }
        assertEquals("COMPLETED", run.getString("status"));
        assertNull(HostHttp.call("GET", "/ai/benchmark/v2/report/detail/" + runId, null, clerk));
        assertThrows(IOException.class, () -> HostHttp.call("GET", "/ai/benchmark/v2/history/" + setId, null, clerk));
        HostHttp.text("DELETE", "/ai/benchmark/v2/run", List.of(runId), clerk);
        JSONObject history = HostHttp.get("/ai/benchmark/v2/history/" + setId);
        assertEquals(1, history.getIntValue("total"));
        assertEquals(runId, history.getJSONArray("data").getJSONObject(0).getString("id"));
    }
}
