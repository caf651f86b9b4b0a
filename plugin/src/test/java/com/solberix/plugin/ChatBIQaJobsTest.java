package com.solberix.plugin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Row;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Sheet;
import com.fr.third.v2.org.apache.poi.ss.usermodel.Workbook;
import com.fr.third.v2.org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import servers.AgentApiServer;
import servers.VoiceServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * ChatBI Q&A over the sample subject. The platform holds no licence, so the Q&A
 * function points refuse with the program's function-point error code.
 */
public class ChatBIQaJobsTest {

    private static final String FUNCTION_POINT_NOT_SUPPORTED = "81204002";

    private static String openSession() throws Exception {
        return HostHttp.post("/ai/conversation/open/session/subject/sample_sales_subject", null).getJSONObject("data")
                .getString("chatSessionId");
    }

    /**
     * A session opened on a subject carries the subject's schema, and is closed.
     */
    @Test
    public void sessionIsOpenedOnASubjectAndClosed() throws Exception {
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
     * A data question is refused by the Q&A function point. A streamed question in words that
     * the subject doesn't hold finds no data model; once the user confirms them (takings is the
     * amount, territory the region), it is answered with the amounts by region, and with the
     * territory's confirmation withdrawn, with the total amount.
     */
    @Test
    public void questionIsRefusedWithoutTheQueryFunctionPointAndFollowsTheConfirmedWords() throws Exception {
        Map<String, String> session = Map.of("chatSessionId", openSession());
        JSONObject answer = HostHttp.call("POST", "/ai/conversation/session/chat", Map.of("queryType", "DataQuery",
                "queryId", "q-2", "sentence", Map.of("query", "amount by region", "subjectId", "sample_sales_subject")), session);
        assertEquals(FUNCTION_POINT_NOT_SUPPORTED, answer.getString("errorCode"));
        String question = "takings by territory";
        String streamed = "/ai/conversation/session/stream/chat";
        Map<String, Object> chat = Map.of("responseStrategy", "DEFAULT", "queryType", "DataQuery", "sentence", Map.of("query", question,
                "tokens", List.of(Map.of("text", question, "type", "ORIGIN", "startIndex", 0, "endIndex", question.length()))));
        String stream = HostHttp.text("POST", streamed, chat, session);
        assertTrue(stream, stream.contains("QueryModelIdNotFoundException"));
        String queryId = JSON.parseObject(stream.substring(stream.indexOf("data:") + 5).lines().findFirst().orElseThrow())
                .getString("queryId");
        HostHttp.call("POST", "/ai/conversation/session/disambiguate", Map.of("queryId", queryId, "disambiguationBeanList", List.of(
                Map.of("word", "takings", "wordType", "METRIC", "fieldName", "amount", "tableId", "sample_sales", "modelId", "sample_sales",
                        "subjectId", "sample_sales_subject"),
                Map.of("word", "territory", "wordType", "DIMENSION", "fieldName", "region", "tableId", "sample_sales", "modelId", "sample_sales",
                        "subjectId", "sample_sales_subject"))), session);
        Map<String, Double> amounts = ChatDashboardJobsTest.amountByRegion();
        assertEquals(amounts, measureByDimension(streamedChart(HostHttp.text("POST", streamed, chat, session))));
        HostHttp.call("POST", "/ai/conversation/session/disambiguate/delete", Map.of("disambiguationBeanList",
                List.of(Map.of("word", "territory"))), session);
        JSONArray total = streamedChart(HostHttp.text("POST", streamed, chat, session)).getJSONArray("colData");
        assertEquals(1, total.size());
        assertEquals(amounts.values().stream().mapToDouble(Double::doubleValue).sum(), total.getJSONArray(0).getDoubleValue(0), 1e-9);
    }

    /** A chart's data model as its dimension's values, each with its measure's. */
    private static Map<String, Double> measureByDimension(JSONObject model) {
        List<String> types = model.getJSONArray("fields").stream().map(field -> ((JSONObject) field).getString("fieldType"))
                .collect(Collectors.toList());
        JSONArray dimension = model.getJSONArray("colData").getJSONArray(types.indexOf("DIMENSION"));
        JSONArray measure = model.getJSONArray("colData").getJSONArray(types.indexOf("MEASURE"));
        Map<String, Double> values = new HashMap<>();
        for (int r = 0; r < dimension.size(); r++) {
            values.put(dimension.getString(r), measure.getDouble(r));
        }
        return values;
    }

    /** The data model of the first chart that a streamed chat answers. */
    private static JSONObject streamedChart(String stream) {
        return chartModel(streamedAnswer(stream).getJSONArray("resolvedCharts").getJSONObject(0));
    }

    private static JSONObject chartModel(JSONObject chart) {
        return chart.getJSONObject("data").getJSONObject("shared").getJSONObject("data");
    }

    /** The answer (charts, conclusion, recommended cards) that a streamed chat gives. */
    private static JSONObject streamedAnswer(String stream) {
        JSONObject response = stream.lines().filter(line -> line.startsWith("data:") && line.contains("\"CHAT_RESPONSE\""))
                .map(line -> JSON.parseObject(line.substring(5))).findFirst().orElseThrow(() -> new AssertionError(stream));
        return response.getJSONObject("data").getJSONObject("data").getJSONObject("content");
    }

    /**
     * On the data center's subject (the sample package preloaded), a question worded as a
     * saved analysis plan's trigger is answered with the plan's charts, the amounts by region and by
     * product; a question on another metric is answered as before, and one on the plan's main
     * metric too, with the plan's trigger recommended. On a BI subject the trigger is a plain
     * question.
     */
    @Test
    public void savedAnalysisPlanAnswersItsTriggerOnTheDataCenterSubject() throws Exception {
        Map<String, String> node = Map.of("id", "sample_package", "type", "Package");
        ChatBIConfigJobsTest.savePreload(List.of(node));
        HostHttp.post("/ai/config/analysis/plan/save", Map.of("id", "plan-27", "title", "Amount review",
                "field", Map.of("id", "sample_package.amount", "name", "Amount"), "triggers", List.of(planSentence("amount overview")),
                "chartConfigs", List.of(Map.of("chartType", "PIE", "query", planSentence("amount by region")),
                        Map.of("chartType", "PIE", "query", planSentence("amount by product"))),
                "conclusion", Map.of("title", "Amounts", "content", planSentence("Amounts by region and product"))));
        try {
            Map<String, String> session = Map.of("chatSessionId", HostHttp.post("/ai/conversation/open/session", Map.of("question",
                    "amount overview", "mode", "public")).getJSONObject("data").getString("chatSessionId"));
            String streamed = "/ai/conversation/session/stream/chat";
            JSONObject plan = streamedAnswer(HostHttp.text("POST", streamed, chat("amount overview"), session));
            JSONArray charts = plan.getJSONArray("resolvedCharts");
            assertEquals(List.of("INTENT_ANALYSIS_PLAN", "INTENT_ANALYSIS_PLAN"), charts.stream()
                    .map(chart -> ((JSONObject) chart).getString("status")).collect(Collectors.toList()));
            Map<String, Double> amounts = ChatDashboardJobsTest.amountByRegion();
            assertEquals(amounts, measureByDimension(chartModel(charts.getJSONObject(0))));
            assertEquals(amounts.values().stream().mapToDouble(Double::doubleValue).sum(), measureByDimension(chartModel(charts.getJSONObject(1)))
                    .values().stream().mapToDouble(Double::doubleValue).sum(), 1e-9);
            assertEquals("Amounts", plan.getJSONObject("conclusion").getString("title"));
            JSONObject quantity = streamedAnswer(HostHttp.text("POST", streamed, chat("quantity by region"), session));
            assertEquals("INTENT_PASS", quantity.getJSONArray("resolvedCharts").getJSONObject(0).getString("status"));
            assertTrue(quantity.getJSONArray("recommendCardQuestions").isEmpty());
            JSONObject amount = streamedAnswer(HostHttp.text("POST", streamed, chat("amount by product"), session));
            assertEquals("INTENT_PASS", amount.getJSONArray("resolvedCharts").getJSONObject(0).getString("status"));
            assertEquals("amount overview", amount.getJSONArray("recommendCardQuestions").getJSONObject(0).getJSONArray("questionList")
                    .getJSONObject(0).getString("query"));
            JSONObject subject = streamedAnswer(HostHttp.text("POST", streamed, chat("amount overview"), Map.of("chatSessionId", openSession())));
            assertEquals("INTENT_PASS", subject.getJSONArray("resolvedCharts").getJSONObject(0).getString("status"));
        } finally {
            HostHttp.call("DELETE", "/ai/config/analysis/plan/delete?configId=plan-27", null);
            HostHttp.post("/ai/dc/preload/node/remove", node);
            HostHttp.post("/ai/dc/schema/refresh", null);
        }
    }

    /** A sentence of one plain token. */
    private static Map<String, Object> sentence(String query) {
        return new HashMap<>(Map.of("query", query, "tokens", List.of(Map.of("text", query, "type", "ORIGIN",
                "startIndex", 0, "endIndex", query.length()))));
    }

    /** A plan's sentence: one on the data center's subject. */
    private static Map<String, Object> planSentence(String query) {
        Map<String, Object> sentence = sentence(query);
        sentence.put("subjectId", "QA_DATA_CENTER_SUBJECT_ID");
        return sentence;
    }

    /** A streamed data question's request. */
    private static Map<String, Object> chat(String question) {
        return Map.of("responseStrategy", "DEFAULT", "queryType", "DataQuery", "sentence", sentence(question));
    }

    /**
     * The AI reading of an answered question's attribution, and that of its result (read from
     * the answer's chart: its rows of products and amounts), are streamed in the lines that the
     * program's stream reader takes, the last one ending the stream; the reading of an unknown
     * question is refused.
     */
    @Test
    public void attributionReadingIsStreamed() throws Exception {
        String[] round = answeredRound("amount by product");
        Map<String, String> session = Map.of("chatSessionId", round[0]);
        String stream = HostHttp.text("POST", "/ai/conversation/session/stream/attribution/result/analysis",
                Map.of("queryId", round[1]), session);
        assertTrue(stream, stream.contains("\"finish_reason\":\"stop\",\"delta\":{\"content\":\"product\""));
        String result = "/ai/conversation/session/stream/result/analysis";
        stream = HostHttp.text("POST", result, Map.of("queryId", round[1]), session);
        assertTrue(stream, stream.contains("\"finish_reason\":\"stop\",\"delta\":{\"content\":\"Amount])\""));
        assertTrue(stream, stream.contains("\"content\":\"(3 \""));
        assertTrue(assertThrows(IOException.class, () -> HostHttp.text("POST", result, Map.of("queryId", "no-such-query"), session))
                .getMessage().contains("AIQueryHistoryRoundNotFoundException"));
    }

    /**
     * A date question gets the time unit and the date range it names, so its answer (a line
     * chart, its months as the epoch milliseconds of their first days) is grouped by month over that
     * range alone. Its history condition is that range, and its forecast continues the series: the
     * months after it, valued on the least-squares trend of its amounts, drawn after them in the
     * chart; an unknown question gets no forecast.
     */
    @Test
    public void dateQuestionIsAnsweredOverItsRangeByItsUnitAndForecast() throws Exception {
        JSONObject chart = HostHttp.post("/ai/benchmark/v2/run/query/speed", Map.of("text", "amount by month from 2026-02 to 2026-04",
                "sourceType", "SUBJECT", "subjectId", "sample_sales_subject")).getJSONObject("actualResult")
                .getJSONArray("resolvedCharts").getJSONObject(0);
        JSONObject intention = chart.getJSONObject("intention");
        assertEquals("MONTH", intention.getJSONArray("time_unit_list").getJSONObject(0).getString("time_unit"));
        assertEquals("2026/04/30", intention.getJSONArray("date_range_list").getJSONObject(0).getString("to_date"));
        assertEquals(List.of("2026-02", "2026-03", "2026-04"), months(chart.getJSONArray("parsedRows").stream()
                .map(row -> ((JSONArray) row).get(0)).collect(Collectors.toList())));
        String[] round = answeredRound("amount by month from 2026-01 to 2026-06");
        Map<String, String> session = Map.of("chatSessionId", round[0]);
        JSONObject history = HostHttp.call("POST", "/ai/conversation/session/predict/history/query", Map.of("modelId",
                chart.getString("modelId"), "intent", intention), session).getJSONObject("data").getJSONArray("resolvedCharts").getJSONObject(0);
        assertEquals(List.of("2026-02", "2026-03", "2026-04"), months(history.getJSONObject("data").getJSONObject("shared")
                .getJSONObject("data").getJSONArray("colData").getJSONArray(0)));
        JSONObject forecast = HostHttp.call("POST", "/ai/conversation/session/predict/data", Map.of("queryId", round[1], "predictCount", 3),
                session).getJSONObject("data");
        JSONArray predicted = forecast.getJSONArray("predictData").getJSONObject(1).getJSONArray("data");
        JSONArray columns = forecast.getJSONObject("previewData").getJSONObject("data").getJSONObject("shared").getJSONObject("data")
                .getJSONArray("colData");
        assertEquals(List.of("2026-01", "2026-02", "2026-03", "2026-04", "2026-05", "2026-06", "2026-07", "2026-08", "2026-09"),
                months(columns.getJSONArray(0)));
        List<Double> amounts = columns.getJSONArray(1).subList(0, 6).stream().map(v -> ((Number) v).doubleValue()).collect(Collectors.toList());
        double meanX = 2.5;
        double meanY = amounts.stream().mapToDouble(Double::doubleValue).average().orElseThrow();
        double covariance = 0;
        double variance = 0;
        for (int x = 0; x < 6; x++) {
            covariance += (x - meanX) * (amounts.get(x) - meanY);
            variance += (x - meanX) * (x - meanX);
        }
        double slope = covariance / variance;
        for (int k = 0; k < 3; k++) {
            assertEquals(meanY + slope * (6 + k - meanX), predicted.getDoubleValue(k), 1e-9);
            assertEquals(predicted.getDoubleValue(k), columns.getJSONArray(2).getDoubleValue(6 + k), 1e-9);
        }
        assertEquals(amounts.get(5), columns.getJSONArray(2).getDoubleValue(5), 1e-9);
        assertNull(HostHttp.call("POST", "/ai/conversation/session/predict/data", Map.of("queryId", "no-such-query", "predictCount", 3),
                session).getJSONObject("data"));
    }

    /** The months (yyyy-MM) of dates given as epoch milliseconds. */
    private static List<String> months(List<Object> dates) {
        return dates.stream().map(date -> YearMonth.from(Instant.ofEpochMilli(Long.parseLong(String.valueOf(date)))
                .atZone(ZoneId.systemDefault())).toString()).collect(Collectors.toList());
    }

    /**
     * An answered question is redrawn as a pie, a series line and a slice line chart of the
     * same sums by region, a column each, the pie labelled with the region and the lines' value axis
     * titled with the amount; an unknown chart type is refused. The answer is sorted by the region,
     * descending, then by the amount, ascending; a sort by an unknown column changes nothing.
     */
    @Test
    public void answerIsRedrawnAsPieAndLineChartsAndSorted() throws Exception {
        String question = "amount by region, redrawn";
        JSONObject view = HostHttp.post("/ai/benchmark/v2/run/query/speed", Map.of("text", question, "sourceType", "SUBJECT",
                "subjectId", "sample_sales_subject")).getJSONObject("actualResult").getJSONArray("resolvedCharts").getJSONObject(0)
                .getJSONObject("widgetBean").getJSONObject("view");
        JSONObject round = HostHttp.get("/ai/conversation/history/session/list").getJSONObject("data")
                .getJSONArray("sessionHistoryItemBeanList").stream().map(JSONObject.class::cast)
                .filter(entry -> question.equals(entry.getString("title"))).findFirst().orElseThrow();
        Map<String, String> session = Map.of("chatSessionId", round.getString("sessionId"));
        for (String chartType : List.of("PIE", "SERIES_LINE", "SLICE_LINE")) {
            JSONObject chart = HostHttp.call("POST", "/ai/conversation/session/chart/change", Map.of("status", "INTENT_PASS",
                    "chartType", chartType, "queryId", round.getString("lastQueryId")), session).getJSONObject("data");
            assertEquals(chartType, chart.getString("chartType"));
            // the chart's data model: a column a field, the region's values and the amount's
            JSONObject model = chart.getJSONObject("data").getJSONObject("shared").getJSONObject("data");
            assertEquals(2, model.getJSONArray("fields").size());
            assertEquals(ChatDashboardJobsTest.amountByRegion(), measureByDimension(model));
            JSONObject widget = chart.getJSONObject("widgetBean");
            assertTrue(chartType.equals("PIE") ? widget.getJSONObject("settings").getJSONObject("chartAttr").getJSONObject("graphic")
                    .getJSONObject("label").getString("content").contains("Region")
                    : "Amount".equals(widget.getJSONObject("viewAttr").getJSONObject("views").getJSONObject("left")
                    .getJSONObject("title").getString("title")));
        }
        assertEquals("81200002", HostHttp.call("POST", "/ai/conversation/session/chart/change", Map.of("status", "INTENT_PASS",
                "chartType", "DONUT", "queryId", round.getString("lastQueryId")), session).getString("errorCode"));
        String region = view.getJSONArray("dimension").getString(0);
        String amount = view.getJSONArray("views").getString(0);
        List<String> byAmount = List.of("East", "West", "South", "North");
        for (List<Object> sort : List.of(List.of(region, "desc", List.of("West", "South", "North", "East")),
                List.of(amount, "asc", byAmount), List.of("no-such-column", "desc", byAmount))) {
            JSONObject sorted = HostHttp.call("POST", "/ai/conversation/session/chart/table/sort", Map.of("queryId",
                    round.getString("lastQueryId"), "sortList", List.of(Map.of("dId", sort.get(0), "sortType", sort.get(1)))), session);
            assertEquals(sort.get(2), sorted.getJSONObject("data").getJSONObject("data").getJSONObject("shared").getJSONObject("data")
                    .getJSONArray("colData").get(0));
        }
    }

    /**
     * A chart modified so that its measure is a formula of one measure alone (an expression with
     * no operator and no right side) is answered with that measure's formula, on its field alone.
     */
    @Test
    public void chartModifiedToAFormulaOfOneMeasureIsAnswered() throws Exception {
        String question = "amount by product as a formula";
        JSONObject chart = HostHttp.post("/ai/benchmark/v2/run/query/speed", Map.of("text", question, "sourceType", "SUBJECT",
                "subjectId", "sample_sales_subject")).getJSONObject("actualResult").getJSONArray("resolvedCharts").getJSONObject(0);
        JSONObject round = HostHttp.get("/ai/conversation/history/session/list").getJSONObject("data")
                .getJSONArray("sessionHistoryItemBeanList").stream().map(JSONObject.class::cast)
                .filter(entry -> question.equals(entry.getString("title"))).findFirst().orElseThrow();
        JSONObject intention = chart.getJSONObject("intention");
        JSONObject calculation = intention.getJSONArray("calculation_list").getJSONObject(0);
        calculation.put("metric", JSONObject.of("model_type", "Expression", "left", calculation.get("metric"), "display_mention", "amount"));
        JSONObject modified = HostHttp.call("POST", "/ai/conversation/session/modify", Map.of("intent", intention, "queryId",
                round.getString("lastQueryId"), "chartIds", List.of(chart.getString("chartId"))),
                Map.of("chatSessionId", round.getString("sessionId"))).getJSONArray("data").getJSONObject(0);
        JSONObject formula = modified.getJSONObject("widgetBean").getJSONArray("newFields").getJSONObject(0);
        assertEquals("SUM_AGG(${sample_sales.amount})", formula.getJSONObject("calculate").getString("value"));
        assertEquals(List.of("sample_sales.amount"), formula.getJSONArray("targetIds"));
    }

    /**
     * A measure whose field is set to show as a percentage, with no number unit, is answered
     * with the percentage scaling (number level 5), which the unit does not replace.
     */
    @Test
    public void measureSetAsAPercentageKeepsItsScaling() throws Exception {
        ChatBIConfigJobsTest.savePreload(List.of());
        Map<String, Object> amount = Map.of("tableId", "sample_sales", "fieldId", "sample_sales.amount",
                "fieldPreloadType", "LIMIT", "dataLengthLimit", 50);
        Map<String, Object> percentage = new HashMap<>(amount);
        percentage.put("metricDataFormat", Map.of("formatStyle", "PERCENTAGE", "precision", 1, "numberUnit", "NONE"));
        HostHttp.post("/dora/dc/subject/field/config/save", Map.of("subjectId", "sample_sales_subject", "fieldConfig", percentage));
        try {
            JSONObject settings = HostHttp.post("/ai/benchmark/v2/run/query/speed", Map.of("text", "amount by region",
                    "sourceType", "SUBJECT", "subjectId", "sample_sales_subject")).getJSONObject("actualResult")
                    .getJSONArray("resolvedCharts").getJSONObject(0).getJSONObject("widgetBean").getJSONArray("widgetMeasures")
                    .getJSONObject(0).getJSONObject("group").getJSONObject("summary_3").getJSONObject("cal")
                    .getJSONObject("cal_0").getJSONObject("settings");
            assertEquals(3, settings.getIntValue("formatStyle"));
            assertEquals(5, settings.getIntValue("numLevel"));
        } finally {
            HostHttp.post("/dora/dc/subject/field/config/save", Map.of("subjectId", "sample_sales_subject", "fieldConfig", amount));
        }
    }

    /**
     * The analysis summary and the outlier check are refused by their function points.
     */
    @Test
    public void summaryAndOutlierCheckAreRefusedWithoutTheirFunctionPoints() throws Exception {
        Map<String, String> session = Map.of("chatSessionId", openSession());
        assertEquals(FUNCTION_POINT_NOT_SUPPORTED, HostHttp.call("POST", "/ai/conversation/analysis/summary",
                Map.of("queryId", "q-6"), session).getString("errorCode"));
        assertEquals(FUNCTION_POINT_NOT_SUPPORTED, HostHttp.call("POST", "/ai/conversation/outlier/check",
                List.of(Map.of("fieldName", "amount", "data", List.of(1, 2, 300))), session).getString("errorCode"));
    }

    /**
     * The session and query id of a question answered in a new session (through the benchmark's
     * speed run, which asks it without the licensed chat).
     */
    private static String[] answeredRound(String question) throws Exception {
        return answeredRound(question, "SUBJECT", "sample_sales_subject");
    }

    /** The same, asked of a subject of that source (METRIC: the data center's subject). */
    private static String[] answeredRound(String question, String sourceType, String subjectId) throws Exception {
        HostHttp.post("/ai/benchmark/v2/run/query/speed", Map.of("text", question, "sourceType", sourceType, "subjectId", subjectId));
        // a session's title is its first question's first 30 characters
        String title = question.substring(0, Math.min(30, question.length()));
        JSONObject item = HostHttp.get("/ai/conversation/history/session/list").getJSONObject("data")
                .getJSONArray("sessionHistoryItemBeanList").stream().map(JSONObject.class::cast)
                .filter(entry -> title.equals(entry.getString("title"))).findFirst().orElseThrow();
        return new String[]{item.getString("sessionId"), item.getString("lastQueryId")};
    }

    /**
     * The attribution of a chart's first value (North's amount, 1575) lists the groups of its
     * rows by product with their shares of it. On the data center's subject (the sample package
     * preloaded), the unit price, an index computed from two others, decomposes into its formula
     * (amount over quantity), while the decomposition of a plain index is refused by its own check.
     */
    @Test
    public void chartValueIsAttributedAndAComputedMeasureDecomposed() throws Exception {
        String[] amount = answeredRound("amount by region");
        String attribution = "/ai/conversation/session/dimension/attribution/tables";
        JSONObject byProduct = HostHttp.call("POST", attribution, Map.of("queryId", amount[1]), Map.of("chatSessionId", amount[0]))
                .getJSONObject("data").getJSONArray("descTables").stream().map(JSONObject.class::cast)
                .filter(table -> List.of("Product").equals(table.getJSONArray("dimensionNames"))).findFirst().orElseThrow();
        Map<String, Double> shares = byProduct.getJSONArray("tableRows").stream().map(JSONObject.class::cast).collect(Collectors.toMap(
                row -> row.getJSONArray("fieldValues").getString(0), row -> row.getDoubleValue("groupProportion")));
        assertEquals(Map.of("Coffee", 972 / 1575.0, "Tea", 603 / 1575.0), shares);
        Map<String, String> node = Map.of("id", "sample_package", "type", "Package");
        ChatBIConfigJobsTest.savePreload(List.of(node));
        try {
            String decomposition = "/ai/conversation/session/decomposition/attribution";
            String[] quantity = answeredRound("quantity by product, DC", "METRIC", "QA_DATA_CENTER_SUBJECT_ID");
            assertEquals("81200002", HostHttp.call("POST", decomposition, Map.of("queryId", quantity[1]),
                    Map.of("chatSessionId", quantity[0])).getString("errorCode"));
            String[] price = answeredRound("unit price by region, DC", "METRIC", "QA_DATA_CENTER_SUBJECT_ID");
            JSONObject tree = HostHttp.call("POST", decomposition, Map.of("queryId", price[1]), Map.of("chatSessionId", price[0]))
                    .getJSONObject("data");
            assertEquals("sample_package.price", tree.getString("metricId"));
            assertEquals(List.of("Amount", "Quantity"), tree.getJSONArray("children").stream()
                    .map(child -> ((JSONObject) child).getString("metricName")).collect(Collectors.toList()));
            assertEquals(List.of("DIVIDE"), tree.getJSONArray("operators"));
        } finally {
            HostHttp.post("/ai/dc/preload/node/remove", node);
            HostHttp.post("/ai/dc/schema/refresh", null);
        }
    }

    /**
     * The platform administrator may ask questions and configure the Q&A; as the platform
     * holds no licence, it grants no BI design seat, so no user edits.
     */
    @Test
    public void administratorHasQaAndConfigAuthority() throws Exception {
        assertTrue(HostHttp.get("/ai/conversation/authority").getBooleanValue("data"));
        assertTrue(HostHttp.get("/ai/conversation/config/authority").getBooleanValue("data"));
        assertFalse(HostHttp.get("/ai/conversation/user/edit").getJSONObject("data").getBooleanValue("editUser"));
    }

    /**
     * A session is force-closed by a request without a log-in; one naming no session is
     * refused.
     */
    @Test
    public void sessionIsForceClosedWithoutLogIn() throws Exception {
        assertEquals("success", HostHttp.call("POST", "/ai/conversation/force/close?chatSessionId=" + openSession(), null,
                Map.of("Authorization", "none")).getString("data"));
        assertTrue(HostHttp.refusal("POST", "/ai/conversation/force/close", null).contains("answered 400"));
    }

    /**
     * A phone-bot chat without a log-in runs as the platform's unknown user, who lacks the Q&A
     * configuration right, and is refused by the program's permission check.
     */
    @Test
    public void externalChatWithoutLogInIsRefusedByThePermissionCheck() throws Exception {
        assertEquals("21300004", HostHttp.call("POST", "/ai/conversation/external/chat", Map.of("userName", "admin",
                "inAimcNet", Map.of("userQuestion", "amount by region")), Map.of("Authorization", "none")).getString("errorCode"));
    }

    /**
     * A question's chart is exported as a workbook of its computed rows (the sample amounts by
     * region); an unknown question is refused.
     */
    @Test
    public void chartIsExportedWithItsComputedRows() throws Exception {
        String[] round = answeredRound("amount by region");
        Map<String, String> session = Map.of("chatSessionId", round[0]);
        byte[] file = HostHttp.bytes("POST", "/ai/conversation/session/export", Map.of("queryId", round[1]), session);
        Map<String, Double> amounts = new HashMap<>();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("Region", sheet.getRow(0).getCell(0).getStringCellValue());
            for (Row row : sheet) {
                if (row.getRowNum() > 0) {
                    amounts.put(row.getCell(0).getStringCellValue(), row.getCell(1).getNumericCellValue());
                }
            }
        }
        assertEquals(ChatDashboardJobsTest.amountByRegion(), amounts);
        assertEquals("81200002", HostHttp.call("POST", "/ai/conversation/session/export", Map.of("queryId", "no-such-query"),
                session).getString("errorCode"));
    }

    /**
     * A chart saved as a dashboard of a new subject is read back under the subject's name,
     * and a widget renamed in the subject editor is listed under its new name; renaming an unknown
     * widget fails.
     */
    @Test
    public void savedSubjectAndRenamedWidgetAreReadBack() throws Exception {
        String[] round = answeredRound("quantity by product");
        String subjectId = HostHttp.call("POST", "/ai/conversation/session/report/save", Map.of("queryIdList", List.of(round[1]),
                "folderId", "sample_package", "newSubjectName", "Product review", "screenWidth", 1440, "screenHeight", 900,
                "subjectId", "sample_sales_subject"), Map.of("chatSessionId", round[0])).getJSONObject("data").getString("subjectId");
        assertEquals("Product review", HostHttp.get("/ai/subject/items/" + subjectId).getJSONObject("data").getString("name"));
        Map<String, String> editor = Map.of("subjectEditSessionId", "edit-9");
        String rename = "/ai/conversation/subject/cache/widgets/%s/rename";
        assertTrue(HostHttp.call("POST", String.format(rename, "sample_sales_by_region"), Map.of("newName", "Regional sales"), editor)
                .getBooleanValue("success"));
        try {
            assertEquals("Regional sales", HostHttp.get("/ai/chat/dashboard/data/widget/info?dashboardId=sample_sales_dashboard")
                    .getJSONObject("data").getJSONArray("chartWidgets").getJSONObject(0).getString("widgetName"));
        } finally {
            HostHttp.call("POST", String.format(rename, "sample_sales_by_region"), Map.of("newName", "Sales by region"), editor);
        }
        assertFalse(HostHttp.call("POST", String.format(rename, "no_such_widget"), Map.of("newName", "X"), editor)
                .getBooleanValue("success"));
    }

    /**
     * A document is kept in a new subject named after it, which is read back; a request
     * without a document keeps none.
     */
    @Test
    public void documentIsKeptInANewSubject() throws Exception {
        JSONObject kept = HostHttp.post("/ai/conversation/result/persist/document", Map.of("folderId", "sample_package",
                "doc", Map.of("name", "Q1 sales notes"))).getJSONObject("data");
        assertFalse(kept.getString("docId").isEmpty());
        assertEquals("Q1 sales notes", HostHttp.get("/ai/subject/items/" + kept.getString("subjectId")).getJSONObject("data")
                .getString("name"));
        assertFalse(HostHttp.post("/ai/conversation/result/persist/document", Map.of("folderId", "sample_package"))
                .getBooleanValue("data"));
    }

    /**
     * The Q&A and assistant pages are their page templates with the values the program
     * injects (the Q&A page names its custom script and style sheet).
     */
    @Test
    public void qaAndAssistantPagesAreServed() throws Exception {
        String qa = HostHttp.text("GET", "/ai/conversation/resource/web/html", null, Map.of());
        assertTrue(qa, qa.contains("<title>ChatBI</title>"));
        assertTrue(qa, qa.contains("\"customJsRef\":\"/webroot/decision/ai/conversation/resource/custom/js\""));
        String assistant = HostHttp.text("GET", "/ai/assistant/resource/web/html", null, Map.of());
        assertTrue(assistant, assistant.contains("<title>AI assistant</title>"));
        assertTrue(assistant, assistant.contains("\"custom\":{\"mode\":\"page\"}"));
    }

    /**
     * An answer's markdown is kept as a PDF file.
     */
    @Test
    public void markdownIsKeptAsPdf() throws Exception {
        String pdf = HostHttp.text("POST", "/ai/conversation/result/persist/markdown/to/pdf",
                Map.of("filename", "sales", "content", "# Sales\n\nNorth leads."), Map.of());
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("%%EOF"));
    }

    /**
     * The mobile H5 chat is available to a user with the Q&A authority.
     */
    @Test
    public void mobileChatIsAvailable() throws Exception {
        assertEquals("success", HostHttp.get("/ai/conversation/chat/mobile/h5").getString("data"));
    }

    /**
     * A user's feedback on a recorded question is kept with the question's monitor record.
     */
    @Test
    public void feedbackIsKeptWithTheQuestion() throws Exception {
        ChatDashboardJobsTest.refusedDashboardSearch("orders, with feedback");
        String queryId = monitorRecord(item -> "orders, with feedback".equals(item.getString("sentence"))).getString("queryId");
        assertEquals("success", HostHttp.post("/ai/conversation/feedback", Map.of("question", "orders, with feedback", "queryId", queryId,
                "subjectId", "CHAT_DASHBOARD_SUBJECT_ID", "feedbacks", List.of(Map.of("feedbackType", "LIKE")))).getString("data"));
        // the feedback is written in the background
        JSONObject record = monitorRecord(item -> queryId.equals(item.getString("queryId")) && !item.getJSONArray("feedback").isEmpty());
        assertEquals("LIKE", record.getJSONArray("feedback").getJSONObject(0).getString("feedbackType"));
    }

    /**
     * A liked question is found by the monitor's feedback filter.
     */
    @Test
    public void likedQuestionIsFoundByTheFeedbackFilter() throws Exception {
        ChatDashboardJobsTest.refusedDashboardSearch("orders, liked");
        String queryId = monitorRecord(item -> "orders, liked".equals(item.getString("sentence"))).getString("queryId");
        HostHttp.post("/ai/conversation/feedback", Map.of("question", "orders, liked", "queryId", queryId,
                "subjectId", "CHAT_DASHBOARD_SUBJECT_ID", "feedbacks", List.of(Map.of("feedbackType", "LIKE"))));
        monitorRecord(item -> queryId.equals(item.getString("queryId")) && !item.getJSONArray("feedback").isEmpty());
        JSONArray liked = HostHttp.post("/ai/conversation/monitor/detail", Map.of("filters", List.of(Map.of("columnName", "feedback",
                "operator", "EQUALS", "columnValue", "LIKE")), "sorts", List.of(), "pagination", Map.of("page", 1, "pageSize", 100)))
                .getJSONObject("data").getJSONArray("queryRecords");
        assertTrue(liked.stream().map(JSONObject.class::cast).anyMatch(item -> queryId.equals(item.getString("queryId"))));
    }

    /**
     * The first monitor record that matches, once the background writing has made one.
     */
    private static JSONObject monitorRecord(Predicate<JSONObject> match) throws Exception {
        Map<String, Object> detail = Map.of("filters", List.of(), "sorts", List.of(), "pagination", Map.of("page", 1, "pageSize", 100));
        for (int i = 0; ; i++) {
            Optional<JSONObject> record = HostHttp.post("/ai/conversation/monitor/detail", detail).getJSONObject("data")
                    .getJSONArray("queryRecords").stream().map(JSONObject.class::cast).filter(match).findFirst();
            if (record.isPresent() || i == 50) {
                return record.orElseThrow();
            }
            Thread.sleep(100);
        }
    }

    /**
     * A question answered in a session is listed in the history under its text, unread, and
     * is marked read once its last query is confirmed.
     */
    @Test
    public void answeredSessionIsListedAndMarkedRead() throws Exception {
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

    /**
     * Once the voice service is switched on at the voice stand-in, a recording is answered
     * with its text; with no service address it is refused by the voice service's own check.
     */
    @Test
    public void recordingIsAnsweredWithItsTextOnceVoiceIsOn() throws Exception {
        VoiceServer voice = new VoiceServer(0);
        voice.start();
        try {
            HostHttp.post("/ai/config/voice", Map.of("enable", true, "url", "http://localhost:" + voice.port() + "/voice/text"));
            assertEquals("sales by region in 2026", sendVoice("sales by region in 2026").getString("data"));
            HostHttp.post("/ai/config/voice", Map.of("enable", true, "url", ""));
            assertEquals("7004", sendVoice("profit by product").getString("errorCode"));
        } finally {
            voice.stop();
        }
    }

    /**
     * A recording sent as the Q&A page sends it: a multipart "file" part.
     */
    private static JSONObject sendVoice(String recording) throws Exception {
        return HostHttp.upload("/ai/conversation/voice/send", "voice.wav", recording.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Once the agent config is switched on, a message is forwarded to the configured agent
     * at the agent API stand-in and its answer streamed back; an agent without an API token is
     * refused by the provider's own check.
     */
    @Test
    public void messageIsForwardedToTheConfiguredAgent() throws Exception {
        AgentApiServer agents = new AgentApiServer(0);
        agents.start();
        try {
            String apiUrl = "http://localhost:" + agents.port() + "/v3/chat";
            HostHttp.post("/ai/config/agent", Map.of("enabled", true, "agents", List.of(
                    Map.of("id", "sales-bot", "provider", "coze", "apiUrl", apiUrl, "apiToken", "tok-14", "botId", "7014"),
                    Map.of("id", "no-token", "provider", "coze", "apiUrl", apiUrl, "botId", "7015"))));
            String stream = HostHttp.text("POST", "/ai/conversation/session/stream/agent/send",
                    Map.of("agentId", "sales-bot", "message", "which region sold most"), Map.of());
            String answer = stream.lines().filter(line -> line.startsWith("data:"))
                    .map(line -> JSON.parseObject(line.substring(5)).getJSONObject("data").getJSONObject("data").getString("content"))
                    .filter(content -> content != null).collect(Collectors.joining());
            assertEquals("Bot 7014 to admin: which region sold most", answer);
            String refusal = HostHttp.refusal("POST", "/ai/conversation/session/stream/agent/send",
                    Map.of("agentId", "no-token", "message", "hi"));
            assertTrue(refusal, refusal.contains("Agent API token is not configured"));
        } finally {
            agents.stop();
        }
    }
}
