package com.solberix.plugin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Group F (dashboard Q&A) over the sample dashboard.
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
     * J34: a dashboard Q&A session is opened; its dashboard search is refused by the unlicensed
     * platform's dashboard-search function point.
     */
    @Test
    public void j34SessionIsOpenedAndSearchIsRefusedWithoutTheFunctionPoint() throws Exception {
        String refusal = refusedDashboardSearch("sales by region");
        assertTrue(refusal, refusal.contains("Fine-Plugin-ChatBI_QA_Dashboard_Search"));
    }

    /**
     * J35: the preload scope offers the platform's entries (the sample's published dashboard) and
     * counts the dashboards among the chosen entries.
     */
    @Test
    public void j35PreloadScopeCountsTheChosenDashboards() throws Exception {
        JSONObject entry = HostHttp.get("/ai/chat/dashboard/preload/entry/tree").getJSONArray("data").getJSONObject(0);
        assertEquals("sample_sales_dashboard", entry.getString("id"));
        assertEquals(201, entry.getIntValue("entryType"));
        assertEquals(1, HostHttp.post("/ai/chat/dashboard/resource/count",
                Map.of("entryIds", List.of("sample_sales_dashboard", "no_such_entry"))).getIntValue("data"));
        assertEquals(0, HostHttp.post("/ai/chat/dashboard/resource/count",
                Map.of("entryIds", List.of())).getIntValue("data"));
    }

    /**
     * J36: a widget's preview sums the sample rows by region.
     */
    @Test
    public void j36WidgetPreviewSumsTheRowsByRegion() throws Exception {
        JSONObject table = JSON.parseObject(HostHttp.post("/ai/chat/dashboard/data/widget/preview", Map.of("dashboardId",
                "sample_sales_dashboard", "widgetName", "Sales by region", "conditions", Map.of())).getString("data"));
        Map<String, Double> amounts = table.getJSONArray("items").getJSONObject(0).getJSONArray("children").stream()
                .map(JSONObject.class::cast).collect(Collectors.toMap(row -> row.getString("text"),
                        row -> row.getJSONArray("values").getJSONObject(0).getDoubleValue("text")));
        assertEquals(amountByRegion(), amounts);
    }
}
