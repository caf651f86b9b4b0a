package com.solberix.plugin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * MCP.
 */
public class McpJobsTest {

    /**
     * External MCP server configs need the MCP function point, which an unlicensed platform
     * lacks: creating and listing them answer the back-end error code and no data.
     */
    @Test
    public void mcpConfigsAreRefusedWithoutTheirFunctionPoint() throws Exception {
        JSONObject created = HostHttp.post("/dora/config/mcp/create", Map.of("name", "search", "url", "http://localhost/mcp"));
        assertEquals("81200002", created.getString("errorCode"));
        JSONObject listed = HostHttp.get("/dora/config/mcp/query");
        assertEquals("81200002", listed.getString("errorCode"));
        assertNull(listed.get("data"));
    }

    /**
     * The data query steps of one MCP session go on from each other on the agent's data query
     * skill: the subject is chosen, the question resolved and recognised, and its data fetched (the
     * sample amounts by region); a recognition asked in another session, where nothing was resolved
     * yet, is refused.
     */
    @Test
    public void dataQueryStepsGoOnWithinASession() throws Exception {
        Map<String, String> agent = agentWithSkills();
        Map<String, String> session = new HashMap<>(agent);
        session.put("X-Session-Id", "session-" + System.nanoTime());
        for (String step : List.of("selectSubject", "resolveQuery", "nl2Intent")) {
            assertFalse(step, mcpStep(step, Map.of("query", "amount by region"), session).getBooleanValue("isError"));
        }
        Map<String, Double> amounts = mcpStep("fetchData", Map.of("query", "amount by region"), session)
                .getJSONObject("structuredContent").getJSONObject("table").getJSONArray("rows").stream()
                .map(JSONArray.class::cast).collect(Collectors.toMap(row -> row.getString(0), row -> row.getDouble(1)));
        assertEquals(ChatDashboardJobsTest.amountByRegion(), amounts);
        session.put("X-Session-Id", "other-session-" + System.nanoTime());
        assertTrue(mcpStep("nl2Intent", Map.of("query", "amount by region"), session).getBooleanValue("isError"));
    }

    /**
     * The data query steps of an agent whose data query skill holds the data center's metric
     * set, or its catalog table, answer from the sample rows through the source's temporary
     * subject (the amounts by region); the caliber of a metric of the set is its definition, and
     * a metric the set lacks is refused.
     */
    @Test
    public void dataQueryStepsAnswerOverAMetricSetAndACatalogTable() throws Exception {
        HostHttp.post("/dora/datacenter/add/metric-sets", Map.of("scope", "PUBLIC",
                "metricSets", List.of(Map.of("metricSetId", "sample_metric_set", "metricSetName", "Sales metric set"))));
        HostHttp.post("/dora/datacenter/add/bi/catalog/tables", Map.of("scope", "PUBLIC",
                "tables", List.of(Map.of("tableName", "sample_sales", "transferName", "Sales", "engineType", "direct"))));
        for (String nodeType : List.of("METRIC_SET", "BI_CATALOG_TABLE")) {
            String node = HostHttp.array("/dora/datacenter/nodes/tree").stream().map(JSONObject.class::cast)
                    .filter(item -> nodeType.equals(item.getString("nodeType"))).findFirst().orElseThrow().getString("id");
            Map<String, String> session = new HashMap<>(dataQueryAgent(node));
            session.put("X-Session-Id", "session-" + nodeType + System.nanoTime());
            for (String step : List.of("selectSubject", "resolveQuery", "nl2Intent")) {
                assertFalse(nodeType + " " + step, mcpStep(step, Map.of("query", "amount by region"), session).getBooleanValue("isError"));
            }
            Map<String, Double> amounts = mcpStep("fetchData", Map.of("query", "amount by region"), session)
                    .getJSONObject("structuredContent").getJSONObject("table").getJSONArray("rows").stream()
                    .map(JSONArray.class::cast).collect(Collectors.toMap(row -> row.getString(0), row -> row.getDouble(1)));
            assertEquals(nodeType, ChatDashboardJobsTest.amountByRegion(), amounts);
        }
        Map<String, String> headers = mcpHeaders();
        JSONObject caliber = mcpStep("dataquery.metric_caliber", Map.of("query", "unit price", "metricSetId", "sample_metric_set",
                "metricId", "sample_sales.price"), headers).getJSONObject("structuredContent");
        assertEquals("SUM(Amount)/SUM(Quantity)", caliber.getJSONArray("matches").getJSONObject(0).getString("formula"));
        assertEquals("error", mcpStep("dataquery.metric_caliber", Map.of("query", "unit price", "metricSetId", "sample_metric_set",
                "metricId", "no_such_metric"), headers).getJSONObject("structuredContent").getString("status"));
    }

    /**
     * The MCP auth headers of a new agent on the LLM stand-in with a data query skill on one node
     * of the data center.
     */
    private static Map<String, String> dataQueryAgent(String node) throws Exception {
        Map<String, String> headers = mcpHeaders();
        String llm = HostHttp.post("/dora/config/llm/create", Map.of("protocol", "OPENAI", "name", "mcp-llm-" + System.nanoTime(),
                "apiKey", "key", "endPoint", System.getProperty("FINE_BENCHMARK_LLM_URL"), "apiVersion", "v1", "scope", "public")).getString("data");
        HostHttp.post("/dora/config/agents/save", Map.of("id", headers.get("X-Agent-Id"), "llmConfigId", llm, "datasourceIds", List.of(node),
                "skillConfigs", List.of(Map.of("id", "query-" + llm, "name", "query", "skillScenario", "DATA_QUERY", "datasourceIds", List.of(node)))));
        return headers;
    }

    /**
     * The dashboard that the agent's search skill may search is found for a question, and the
     * result, handed on, is judged by the dashboard choice: a single candidate needs no model; of two,
     * the one the question names is chosen, and a question naming neither is asked back. The widget
     * choice, handed the chosen dashboard with a second widget, picks the widget the question names.
     * A search without a scope is refused.
     */
    @Test
    public void dashboardSearchResultIsHandedOn() throws Exception {
        Map<String, String> agent = agentWithSkills();
        JSONObject found = mcpStep("retrieveDashboard", Map.of("query", "sales by region", "scopedEntryIds",
                List.of("sample_sales_dashboard")), agent).getJSONObject("structuredContent");
        JSONObject sales = found.getJSONObject("rerankResult").getJSONArray("selected").getJSONObject(0);
        assertEquals("sample_sales_dashboard", sales.getJSONObject("dashboard").getString("id"));
        JSONObject primary = found.getJSONObject("primaryResult");
        assertEquals(List.of("sample_sales_dashboard", "sample_sales_dashboard", "sample_sales_dashboard", "Sales dashboard"), List.of(
                primary.getString("reportId"), primary.getString("publishTaskId"), primary.getString("entryId"), primary.getString("displayName")));
        assertEquals(List.of(primary), found.getJSONArray("candidates"));
        assertFalse(dashboardChoice(found, agent).getBooleanValue("resolved"));
        JSONObject stock = JSON.parseObject(sales.toJSONString()).fluentPut("widgetIds", List.of());
        stock.getJSONObject("dashboard").fluentPut("id", "stock_dashboard").fluentPut("name", "Stock overview").fluentPut("title", "Stock overview");
        found.getJSONObject("rerankResult").getJSONArray("selected").add(stock);
        for (Map.Entry<String, Integer> asked : Map.of("sales by region", 0, "stock overview", 1).entrySet()) {
            found.put("query", asked.getKey());
            assertEquals(asked.getKey(), (int) asked.getValue(), dashboardChoice(found, agent).getIntValue("selectedIndex"));
        }
        assertTrue(dashboardChoice(found.fluentPut("query", "what happened last week"), agent).getBooleanValue("shouldAskUser"));
        JSONArray widgets = sales.getJSONObject("dashboard").getJSONArray("chartWidgetInfos");
        widgets.add(JSON.parseObject(widgets.getString(0)).fluentPut("id", "quantity_by_product").fluentPut("name", "Quantity by product"));
        assertEquals(List.of("quantity_by_product"), mcpStep("llmSelectWidget", Map.of("query", "quantity by product", "selectedResult",
                sales.fluentPut("widgetIds", List.of())), agent).getJSONObject("structuredContent").getJSONArray("focusWidgetIds"));
        assertTrue(mcpStep("retrieveDashboard", Map.of("query", "sales by region"), agent).getBooleanValue("isError"));
    }

    /**
     * The dashboard choice of a search result handed on.
     */
    private static JSONObject dashboardChoice(JSONObject found, Map<String, String> agent) throws Exception {
        JSONObject decision = mcpStep("llmSelectDashboard", Map.of("dashboardSearchData", found), agent);
        assertFalse(decision.getBooleanValue("isError"));
        return decision.getJSONObject("structuredContent");
    }

    /**
     * The MCP server answers initialize and lists its data tools, for a platform user and agent.
     */
    @Test
    public void mcpServerListsItsTools() throws Exception {
        Map<String, String> headers = mcpHeaders();
        JSONObject initialized = HostHttp.call("POST", "/ai/mcp", Map.of("jsonrpc", "2.0", "id", 72, "method", "initialize"), headers);
        assertEquals(72, initialized.getIntValue("id"));
        assertEquals("dora-mcp-server", initialized.getJSONObject("result").getJSONObject("serverInfo").getString("name"));
        JSONArray tools = HostHttp.call("POST", "/ai/mcp", Map.of("jsonrpc", "2.0", "id", 2, "method", "tools/list"), headers)
                .getJSONObject("result").getJSONArray("tools");
        assertTrue(tools.stream().anyMatch(tool -> "dataquery.cut_query".equals(((JSONObject) tool).getString("name"))));
    }

    /**
     * The query-cutting data tool links the words of a question to the sample subject's fields.
     */
    @Test
    public void cutQueryLinksAFieldOfTheSubject() throws Exception {
        JSONObject result = HostHttp.call("POST", "/ai/mcp", Map.of("jsonrpc", "2.0", "id", 3, "method", "tools/call",
                "params", Map.of("name", "dataquery.cut_query", "arguments",
                        Map.of("query", "revenue by region in 2026", "subjectId", "sample_sales_subject"))), mcpHeaders())
                .getJSONObject("result");
        assertFalse(result.getBooleanValue("isError"));
        JSONObject resolved = result.getJSONObject("structuredContent").getJSONArray("modelResults").getJSONObject(0)
                .getJSONObject("resolvedQuery");
        // "revenue" is an alias of Amount once another test has saved it, so only the region part is fixed
        assertTrue(resolved.getString("normalizedQuery").endsWith(" by Region in 2026"));
        JSONObject field = resolved.getJSONArray("linkedFields").stream().map(JSONObject.class::cast)
                .filter(linked -> "Region".equals(linked.getString("fieldName"))).findFirst().orElseThrow();
        assertEquals("DIMENSION", field.getString("wordType"));
    }

    /**
     * A dashboard widget is exported as an image of the size it is placed at (the sample
     * widget's 480 x 320); an unknown widget gives no image.
     */
    @Test
    public void widgetIsExportedAsAnImageOfItsSize() throws Exception {
        Map<String, String> headers = mcpHeaders();
        JSONObject result = HostHttp.call("POST", "/ai/mcp", Map.of("jsonrpc", "2.0", "id", 74, "method", "tools/call",
                "params", Map.of("name", "report.export_widget_png", "arguments", Map.of("reportId", "sample_sales_dashboard",
                        "widgetId", "sample_sales_by_region"))), headers).getJSONObject("result");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder()
                .decode(result.getJSONObject("structuredContent").getString("imageBase64"))));
        assertEquals(480, image.getWidth());
        assertEquals(320, image.getHeight());
        JSONObject unknown = HostHttp.call("POST", "/ai/mcp", Map.of("jsonrpc", "2.0", "id", 75, "method", "tools/call",
                "params", Map.of("name", "report.export_widget_png", "arguments", Map.of("reportId", "sample_sales_dashboard",
                        "widgetId", "no_such_widget"))), headers).getJSONObject("result");
        assertTrue(unknown.getBooleanValue("isError"));
        assertEquals("widget image is empty", unknown.getJSONArray("content").getJSONObject(0).getString("text"));
    }

    /**
     * A dashboard widget's metadata for a report names its measures as metrics and its
     * dimension with the values of the sample rows.
     */
    @Test
    public void widgetMetadataTellsMeasuresFromDimensions() throws Exception {
        JSONObject result = HostHttp.call("POST", "/ai/mcp", Map.of("jsonrpc", "2.0", "id", 76, "method", "tools/call",
                "params", Map.of("name", "report.get_widget_metadata", "arguments", Map.of("dashboardId", "sample_sales_dashboard",
                        "widgetConfigs", List.of(Map.of("id", "sample_sales_by_region"))))), mcpHeaders()).getJSONObject("result");
        Map<String, JSONObject> fields = result.getJSONObject("structuredContent").getJSONArray("widgets").getJSONObject(0)
                .getJSONArray("fieldMetas").stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(field -> field.getString("fieldName"), field -> field));
        assertEquals("DIMENSION", fields.get("Region").getString("fieldType"));
        assertEquals(ChatDashboardJobsTest.amountByRegion().keySet(), Set.copyOf(fields.get("Region").getJSONArray("values").toJavaList(String.class)));
        assertEquals("METRIC", fields.get("Amount").getString("fieldType"));
        assertEquals("METRIC", fields.get("Quantity").getString("fieldType"));
    }

    /**
     * The MCP auth headers of a new agent on the LLM stand-in, with a data query skill on the sample
     * subject and a dashboard search skill on the sample dashboard, both added to the data center.
     */
    private static Map<String, String> agentWithSkills() throws Exception {
        HostHttp.post("/dora/datacenter/add/subject", Map.of("scope", "PUBLIC",
                "subjects", List.of(Map.of("subjectName", "Sales sample", "subjectId", "sample_sales_subject"))));
        HostHttp.post("/dora/datacenter/add/dashboards", Map.of("scope", "PUBLIC", "entries", List.of(Map.of(
                "entryId", "sample_sales_dashboard", "reportId", "sample_sales_dashboard", "reportName", "Sales dashboard"))));
        JSONArray nodes = HostHttp.array("/dora/datacenter/nodes/tree");
        String subject = nodes.stream().map(JSONObject.class::cast).filter(node -> "sample_sales_subject".equals(node.getString("sourceId")))
                .findFirst().orElseThrow().getString("id");
        String dashboard = nodes.stream().map(JSONObject.class::cast).filter(node -> "sample_sales_dashboard".equals(node.getString("entryId")))
                .findFirst().orElseThrow().getString("id");
        Map<String, String> headers = mcpHeaders();
        String llm = HostHttp.post("/dora/config/llm/create", Map.of("protocol", "OPENAI", "name", "mcp-llm-" + System.nanoTime(),
                "apiKey", "key", "endPoint", System.getProperty("FINE_BENCHMARK_LLM_URL"), "apiVersion", "v1", "scope", "public")).getString("data");
        HostHttp.post("/dora/config/agents/save", Map.of("id", headers.get("X-Agent-Id"), "llmConfigId", llm,
                "datasourceIds", List.of(subject, dashboard), "skillConfigs", List.of(
                Map.of("id", "query-" + llm, "name", "query", "skillScenario", "DATA_QUERY", "datasourceIds", List.of(subject)),
                Map.of("id", "search-" + llm, "name", "search", "skillScenario", "DASHBOARD_SEARCH", "datasourceIds", List.of(dashboard)))));
        return headers;
    }

    /**
     * The result of an MCP tools/call.
     */
    private static JSONObject mcpStep(String name, Map<String, Object> arguments, Map<String, String> headers) throws Exception {
        return HostHttp.call("POST", "/ai/mcp", Map.of("jsonrpc", "2.0", "id", 73, "method", "tools/call",
                "params", Map.of("name", name, "arguments", arguments)), headers).getJSONObject("result");
    }

    /**
     * The MCP auth headers: admin's user id (the creator of a new agent) and that agent.
     */
    private static Map<String, String> mcpHeaders() throws Exception {
        String agentId = HostHttp.post("/dora/config/agents/create", Map.of()).getJSONObject("data").getString("id");
        String userId = HostHttp.get("/dora/config/agents/" + agentId).getJSONObject("data").getJSONObject("creator").getString("id");
        return Map.of("X-User-Id", userId, "X-Agent-Id", agentId);
    }

    /**
     * The platform address saved in the ChatBI config is what get_solberix_address answers and
     * what an artifact's download link is built on; a link asked for without a path is refused.
     */
    @Test
    public void addressAndDownloadLinkFollowTheSavedAddress() throws Exception {
        HostHttp.post("/ai/config/solberix/address?address=http://bi.example.test/webroot/decision/", null);
        try {
            Map<String, String> headers = mcpHeaders();
            assertEquals("http://bi.example.test/webroot/decision/", mcpStep("get_solberix_address", Map.of(), headers)
                    .getJSONObject("structuredContent").getString("address"));
            String link = mcpStep("generate_artifact_download_link", Map.of("path", "out/sales report.pdf"), headers)
                    .getJSONObject("structuredContent").getString("downloadUrl");
            assertTrue(link, link.startsWith("http://bi.example.test/webroot/decision/ai/agent/artifact/download?sessionId="));
            assertTrue(link, link.endsWith("&path=out%2Fsales+report.pdf"));
            assertTrue(mcpStep("generate_artifact_download_link", Map.of("path", " "), headers).getBooleanValue("isError"));
        } finally {
            HostHttp.post("/ai/config/solberix/address?address=", null);
        }
    }
}
