/*
 * Exercises the ChatBI configuration endpoints of a running host through HostHttp: trending words,
 * domain questions, the forecast switch, recommend cards and questions, the preload config,
 * subject tables and schemas, aliases and their import, business rules, data center package
 * search, one-click aliases, plan copies and the masking of the alternative model. Each test
 * writes through a POST and reads the result back through a GET, so it checks what the host
 * stored. The preload config is state on the host that several tests share. Those tests change it
 * inside try/finally and then clear it, either through savePreload with no nodes or through a node
 * removal and a schema refresh. ChatBIQaJobsTest reuses savePreload in the same way.
 */
package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fr.third.v2.com.alibaba.excel.EasyExcel;
import com.solberix.plugin.conversation.constants.ConversationConstants;
import com.solberix.plugin.conversation.util.excel.data.BusinessTerm;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Subject/schema config of ChatBI.
 */
public class ChatBIConfigJobsTest {

    /**
     * A subject's trending words and domain questions are kept, and the forecast switch is
     * turned off and on.
     */
    @Test
    public void trendingDomainQuestionsAndForecastSwitchAreKept() throws Exception {
        // The same subject id keys both the write and the read-back, and List.of equality checks
        // order as well as contents, so the host must keep the words in the order they were
        // posted.
        String subjectId = "sample_sales_subject";
        HostHttp.post("/ai/config/trending", Map.of("subjectId", subjectId, "wordsList", List.of("sales by month", "top region")));
        // Trending words come back wrapped as data.wordsList. Domain questions below come back as
        // a bare array under data.
        assertEquals(List.of("sales by month", "top region"), HostHttp.get("/ai/config/trending?subjectId=" + subjectId)
                .getJSONObject("data").getJSONArray("wordsList").toJavaList(String.class));
        // There is one domain question, and it nests its own list of specific questions. This is
        // why the read-back checks both the size and the inner list.
        HostHttp.post("/ai/config/domain/questions", Map.of("subjectId", subjectId, "domainQuestionList",
                List.of(Map.of("domainQuestion", "Revenue", "specificQuestions", List.of("revenue by region")))));
        JSONArray questions = HostHttp.get("/ai/config/domain/questions?subjectId=" + subjectId).getJSONArray("data");
        assertEquals(1, questions.size());
        assertEquals("Revenue", questions.getJSONObject(0).getString("domainQuestion"));
        assertEquals(List.of("revenue by region"), questions.getJSONObject(0).getJSONArray("specificQuestions")
                .toJavaList(String.class));
        // The switch goes through a query parameter with no body. The test turns it off, then on,
        // so each read proves the value moved instead of showing a default, and the test leaves
        // forecasting on.
        HostHttp.post("/ai/config/predict/enable?enable=false", null);
        assertFalse(HostHttp.get("/ai/config/predict/enable").getBooleanValue("data"));
        HostHttp.post("/ai/config/predict/enable?enable=true", null);
        assertTrue(HostHttp.get("/ai/config/predict/enable").getBooleanValue("data"));
    }

    /**
     * Saving a subject's questions for one card keeps its questions for another card, when
     * the same save covers a second subject with that other card.
     */
    @Test
    public void subjectRecommendQuestionsOfOtherCardsAreKept() throws Exception {
        // The two cards are saved in one call, and the later question saves refer to them by id.
        HostHttp.post("/ai/config/home/recommend/cards/save/all", Map.of("cards", List.of(
                Map.of("id", "card-region", "name", "Regional sales", "iconIndex", 1, "index", 1),
                Map.of("id", "card-product", "name", "Products", "iconIndex", 2, "index", 5))));
        // The first save stores the sample subject's question under card-product only.
        HostHttp.post("/ai/config/home/recommend/questions/save", Map.of("questions", List.of(
                Map.of("subjectId", "sample_sales_subject", "cardId", "card-product", "questionList", List.of("best product")))));
        // The second save names the sample subject only with card-region, while other_subject uses
        // card-product. The assertion passes only if saving replaces questions per subject and
        // card pair, without clearing the subject's other cards and without other_subject's
        // card-product entry overwriting them.
        HostHttp.post("/ai/config/home/recommend/questions/save", Map.of("questions", List.of(
                Map.of("subjectId", "sample_sales_subject", "cardId", "card-region", "questionList", List.of("sales by region")),
                Map.of("subjectId", "other_subject", "cardId", "card-product", "questionList", List.of("top product")))));
        // If no card-product entry comes back, findFirst().orElseThrow() fails the test with
        // NoSuchElementException.
        JSONArray questions = HostHttp.get("/ai/config/home/recommend/questions?subjectId=sample_sales_subject").getJSONArray("data");
        assertEquals(List.of("best product"), questions.stream().map(JSONObject.class::cast)
                .filter(item -> "card-product".equals(item.getString("cardId"))).findFirst().orElseThrow()
                .getJSONArray("questionList").toJavaList(String.class));
    }

    /**
     * The preload config is saved, its subject loaded, its update frequency kept and its data
     * center dimension and metric listed by name (a dimension of no package the user may read is not).
     */
    @Test
    public void preloadConfigIsSavedAndItsSubjectLoaded() throws Exception {
        // The finally block saves an empty node list, so later tests start with nothing preloaded
        // even if an assertion here fails.
        try {
            // Two nodes belong to sample_package and one to another package. Only Region and
            // Amount are expected back, so other.region must be dropped.
            assertEquals("success", savePreload(List.of(Map.of("id", "sample_package.region", "type", "Dimension"),
                    Map.of("id", "sample_package.amount", "type", "Metric"), Map.of("id", "other.region", "type", "Dimension"))));
            JSONObject config = HostHttp.get("/ai/config/preload/get").getJSONObject("data");
            // The values 7 and 3 come from the fixed body in savePreload. Frequency 3 with unit
            // HOUR is read back as intervalInHours 3.
            assertEquals(7, config.getIntValue("subjectNumLimit"));
            assertEquals(3, config.getJSONObject("autoUpdateFrequency").getIntValue("intervalInHours"));
            JSONObject subject = config.getJSONArray("subjects").getJSONObject(0);
            assertEquals("Sales sample", subject.getString("subjectName"));
            assertTrue(subject.getJSONObject("config").getBooleanValue("loaded"));
            // The names must come back in the order they were posted, Region before Amount.
            assertEquals(List.of("Region", "Amount"), config.getJSONArray("dcNodes").stream()
                    .map(node -> ((JSONObject) node).getString("name")).collect(Collectors.toList()));
        } finally {
            savePreload(List.of());
        }
    }

    /**
     * A preloaded data center package is listed with its name and path (an unknown package is
     * not); the preloaded root group is listed, counts every item of the data center and lists the
     * package among the preloaded folders.
     */
    @Test
    public void preloadedPackageAndRootGroupAreListed() throws Exception {
        try {
            // no_package is an unknown id, so exactly one node is expected.
            savePreload(List.of(Map.of("id", "sample_package", "type", "Package"), Map.of("id", "no_package", "type", "Package")));
            JSONArray nodes = HostHttp.get("/ai/config/preload/get").getJSONObject("data").getJSONArray("dcNodes");
            assertEquals(1, nodes.size());
            assertEquals("Sample package", nodes.getJSONObject(0).getString("name"));
            // The path runs from the root group down to the package, one step per level.
            assertEquals(List.of("__root_group__", "sample_package"), nodes.getJSONObject(0).getJSONArray("path").stream()
                    .map(step -> ((JSONObject) step).getString("id")).collect(Collectors.toList()));
            // The root group is selected with the Package type, and it alone is listed afterwards.
            savePreload(List.of(Map.of("id", "__root_group__", "type", "Package")));
            assertEquals(List.of("__root_group__"), HostHttp.get("/ai/config/preload/get").getJSONObject("data")
                    .getJSONArray("dcNodes").stream().map(node -> ((JSONObject) node).getString("id")).collect(Collectors.toList()));
            // The counts cover the whole data center: two dimensions and three metrics, matching
            // the five fields listed by the data center schema test.
            JSONObject count = HostHttp.get("/ai/dc/preload/count").getJSONObject("data");
            assertEquals(2, count.getIntValue("dimension"));
            assertEquals(3, count.getIntValue("metric"));
            assertEquals(List.of("Sample package"), HostHttp.get("/ai/dc/packs/search/folders").getJSONObject("data")
                    .getJSONArray("folders").stream().map(folder -> ((JSONObject) folder).getString("name")).collect(Collectors.toList()));
        } finally {
            savePreload(List.of());
        }
    }

    /**
     * Posts a full preload config in which only dcNodes varies. The other values are fixed: a
     * subject limit of 7, a 3-hour auto update, the sample subject, a dashboard limit of 10, and
     * no field configs or dashboards. Returns the response's data string, which is "success" when
     * the save went through. An empty list clears all nodes. Map.of rejects null values, so
     * callers must pass a list, never null.
     */
    static String savePreload(List<Map<String, String>> dcNodes) throws Exception {
        return HostHttp.post("/ai/config/preload/save", Map.of("subjectNumLimit", 7,
                "autoUpdateFrequency", Map.of("frequency", 3, "unit", "HOUR"), "subjects", List.of(Map.of("subjectId",
                        "sample_sales_subject")), "dcNodes", dcNodes, "dcFieldPreloadConfigList", List.of(),
                "dashboardNumLimit", 10, "dashboardNodes", List.of())).getString("data");
    }

    /**
     * The sample subject's table, its fields (the columns of its rows, then its computed
     * measure) and a page of its rows.
     */
    @Test
    public void subjectTableFieldsAndPreview() throws Exception {
        // The subject's tables are read from data.tables.availableTables.
        JSONArray tables = HostHttp.get("/ai/subject/items/sample_sales_subject").getJSONObject("data")
                .getJSONObject("tables").getJSONArray("availableTables");
        assertEquals(1, tables.size());
        assertEquals("sample_sales", tables.getJSONObject(0).getString("name"));
        List<String> csv;
        // The expected field names and the row count are derived from the sample CSV, not
        // hard-coded.
        try (InputStream in = getClass().getResourceAsStream("/sample/sales.csv")) {
            csv = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().collect(Collectors.toList());
        }
        // data holds one array per requested table id, so index 0 is the fields of sample_sales.
        JSONArray fields = HostHttp.post("/ai/subject/table/fields", Map.of("subjectId", "sample_sales_subject",
                "tableIds", List.of("sample_sales"))).getJSONArray("data").getJSONArray(0);
        // The expected list is the CSV header's columns in order with "price" appended last. For
        // example, a five-column header gives six expected names.
        assertEquals(Stream.concat(Stream.of(csv.get(0).split(",")), Stream.of("price")).collect(Collectors.toList()),
                fields.stream().map(field -> ((JSONObject) field).getString("name")).collect(Collectors.toList()));
        JSONObject page = HostHttp.post("/ai/subject/preview", Map.of("subjectId", "sample_sales_subject",
                "tableName", "sample_sales", "pageIndex", 1, "limit", 2)).getJSONObject("data");
        // The page reports the total row count, which is the CSV's lines minus its header line,
        // even though only two rows are fetched.
        assertEquals(csv.size() - 1, page.getJSONObject("pageInfo").getIntValue("totalRows"));
        JSONArray rows = page.getJSONArray("data");
        assertEquals(2, rows.size());
        // The second cell of the first returned row must match the first data line of the CSV. So
        // pageIndex 1 is the first page (indexing starts at 1), and rows keep the file's column
        // order.
        assertEquals(csv.get(1).split(",")[1], rows.getJSONArray(0).getString(1));
    }

    /**
     * The subject's plain schema sorts its fields into dates, dimensions and metrics.
     */
    @Test
    public void plainSchemaSortsTheFields() throws Exception {
        // The field list sits at models[0].tables[0].fields.
        JSONArray fields = HostHttp.get("/ai/subject/schema/plain?subjectId=sample_sales_subject").getJSONObject("data")
                .getJSONArray("models").getJSONObject(0).getJSONArray("tables").getJSONObject(0).getJSONArray("fields");
        // Collectors.toMap throws IllegalStateException on a duplicate key, so any field listed
        // twice fails the test.
        Map<String, String> types = fields.stream().map(JSONObject.class::cast).collect(Collectors.toMap(
                field -> field.getJSONObject("fieldData").getJSONObject("field").getString("name"),
                field -> field.getString("fieldType")));
        // Map equality ignores order, so only each field's type is checked, not its position.
        assertEquals(Map.of("order_date", "Date", "region", "Dimension", "product", "Dimension",
                "amount", "Metric", "quantity", "Metric", "price", "Metric"), types);
    }

    /**
     * The data center's plain schema holds, as one table, the fields of the preloaded package
     * that the user may read.
     */
    @Test
    public void dataCenterPlainSchemaHoldsThePreloadedFields() throws Exception {
        // The same node map is used to save the preload and later to remove it.
        Map<String, String> node = Map.of("id", "sample_package", "type", "Package");
        try {
            savePreload(List.of(node));
            // The data center's subject is addressed by a fixed id rather than a BI subject id.
            JSONObject table = HostHttp.get("/ai/subject/schema/plain?subjectId=QA_DATA_CENTER_SUBJECT_ID").getJSONObject("data")
                    .getJSONArray("models").getJSONObject(0).getJSONArray("tables").getJSONObject(0);
            assertEquals("DC_SUBJECT_TABLE", table.getString("tableName"));
            assertEquals(List.of("Region", "Product", "Amount", "Quantity", "Unit price"), table.getJSONArray("fields").stream()
                    .map(field -> ((JSONObject) field).getJSONObject("fieldData").getJSONObject("field").getString("name"))
                    .collect(Collectors.toList()));
        } finally {
            // Cleanup removes the node and then refreshes the schema, so the data center schema is
            // rebuilt without it.
            HostHttp.post("/ai/dc/preload/node/remove", node);
            HostHttp.post("/ai/dc/schema/refresh", null);
        }
    }

    /**
     * A table's aliases and its fields' aliases are kept.
     */
    @Test
    public void aliasesAreKept() throws Exception {
        // The custom words, params and enum aliases are empty. The save holds one table alias and
        // one field with two aliases.
        assertEquals("success", HostHttp.post("/ai/config/alias", Map.of("subjectId", "sample_sales_subject",
                "customWordsAliasesList", List.of(), "paramList", List.of(), "tableAliasesList",
                List.of(Map.of("tableId", "sample_sales", "aliases", List.of("orders"), "dimensionEnumAliases", List.of(), "fieldAliases",
                        List.of(Map.of("fieldId", "sample_sales.amount", "aliases", List.of("revenue", "turnover")))))))
                .getString("data"));
        // The host may list several tables, so the one for sample_sales is picked by tableId.
        JSONObject table = HostHttp.get("/ai/config/alias?subjectId=sample_sales_subject").getJSONObject("data")
                .getJSONArray("tableAliasesList").stream().map(JSONObject.class::cast)
                .filter(item -> "sample_sales".equals(item.getString("tableId"))).findFirst().orElseThrow();
        assertEquals(List.of("orders"), table.getJSONArray("aliases").toJavaList(String.class));
        // Only the amount field was given aliases, so it is expected to come first.
        JSONObject field = table.getJSONArray("fieldAliases").getJSONObject(0);
        assertEquals("sample_sales.amount", field.getString("fieldId"));
        assertEquals(List.of("revenue", "turnover"), field.getJSONArray("aliases").toJavaList(String.class));
    }

    /**
     * A sheet's aliases of a field that has none stored yet are imported beside the stored ones.
     */
    @Test
    public void importedAliasesOfAFieldWithoutStoredAliasesAreKept() throws Exception {
        // "revenue" is stored for amount only, so quantity has no stored aliases before the
        // import.
        HostHttp.post("/ai/config/alias", Map.of("subjectId", "sample_sales_subject", "customWordsAliasesList", List.of(),
                "paramList", List.of(), "tableAliasesList", List.of(Map.of("tableId", "sample_sales", "aliases", List.of(),
                        "dimensionEnumAliases", List.of(), "fieldAliases", List.of(Map.of("fieldId", "sample_sales.amount", "aliases", List.of("revenue")))))));
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        // One row is written under the BusinessTerm headers. It names the Quantity field with the
        // alias "volume".
        EasyExcel.write(sheet).head(BusinessTerm.HEADERS).sheet().doWrite(List.of(List.of(ConversationConstants.Excel.FIELD, "Sales", "Quantity", "volume", "")));
        // The sheet is uploaded as an attachment, and the import reads it by the attachment id.
        HostHttp.post("/ai/config/alias/upload", Map.of("subjectId", "sample_sales_subject", "attachmentId",
                DataCenterJobsTest.attach("aliases.xlsx", sheet.toByteArray())));
        JSONObject table = HostHttp.get("/ai/config/alias?subjectId=sample_sales_subject").getJSONObject("data")
                .getJSONArray("tableAliasesList").stream().map(JSONObject.class::cast)
                .filter(item -> "sample_sales".equals(item.getString("tableId"))).findFirst().orElseThrow();
        // Exactly two fields are expected. Amount keeps its stored "revenue" untouched, and
        // quantity gains the imported "volume".
        assertEquals(Map.of("sample_sales.amount", List.of("revenue"), "sample_sales.quantity", List.of("volume")),
                table.getJSONArray("fieldAliases").stream().map(JSONObject.class::cast).collect(Collectors.toMap(
                        field -> field.getString("fieldId"), field -> field.getJSONArray("aliases").toJavaList(String.class))));
    }

    /**
     * Business rules saved for a subject are what a benchmark run takes as its knowledge
     * snapshot; a personal rule that would always apply (FORCE) is refused by the rule limit.
     */
    @Test
    public void businessRulesAreTakenIntoABenchmarkRun() throws Exception {
        // One BUSINESS rule with range ALL is stored for the subject.
        HostHttp.post("/ai/config/business/rules", Map.of("subjectId", "sample_sales_subject", "businessRules", List.of(
                Map.of("ruleId", "rule-27", "businessType", "BUSINESS", "description", "Revenue means the Amount field",
                        "rangeType", "ALL", "keywords", List.of("revenue")))));
        // The add endpoint takes a list of subjects. The SINGLE-range rule with effect FORCE is
        // refused with an error code, so it never reaches the snapshot.
        assertEquals("81200002", HostHttp.post("/ai/config/business/rules/add", List.of(Map.of("subjectId", "sample_sales_subject",
                "businessRules", List.of(Map.of("ruleId", "rule-27-mine", "businessType", "FIELD", "description", "my region is North",
                        "rangeType", "SINGLE", "effectRule", "FORCE"))))).getString("errorCode"));
        // The benchmark holds one query on the subject, and its id is read from data.id.
        String benchmarkId = HostHttp.post("/ai/benchmark/config", Map.of("name", "rules", "chatMode", "speed",
                "queries", List.of(Map.of("originalQuery", "revenue by region", "subjectId", "sample_sales_subject"))))
                .getJSONObject("data").getString("id");
        // The run starts with an empty body, and its runId is then used to read the run's status.
        String runId = HostHttp.post("/ai/benchmark/run/" + benchmarkId, Map.of()).getJSONObject("data").getString("runId");
        // The snapshot keys business rules by subject id.
        JSONArray rules = HostHttp.get("/ai/benchmark/run/status/" + runId).getJSONObject("data")
                .getJSONObject("knowledgeConfigSnapshot").getJSONObject("subjectBusinessRules").getJSONArray("sample_sales_subject");
        // Only the description of the saved BUSINESS rule is expected, which shows the refused
        // rule was not stored.
        assertEquals(List.of("Revenue means the Amount field"), rules.stream()
                .map(rule -> ((JSONObject) rule).getString("description")).collect(Collectors.toList()));
    }

    /**
     * The data center's package, preloaded, is searched by name within its model; once the
     * node is removed the refreshed schema is empty; paged search is refused.
     */
    @Test
    public void preloadedDataCenterPackageIsSearched() throws Exception {
        Map<String, String> node = Map.of("id", "sample_package", "type", "Package");
        savePreload(List.of(node));
        // The schema is read after the save, so it reflects the preloaded package.
        JSONObject model = HostHttp.get("/ai/dc/schema/get").getJSONObject("data").getJSONArray("models").getJSONObject(0);
        // The lowercase keyword "region" finds the field named "Region", so the search must match
        // without regard to case.
        JSONArray items = HostHttp.post("/ai/dc/packages/search", Map.of("keyword", "region")).getJSONObject("data").getJSONArray("items");
        assertEquals(1, items.size());
        assertEquals("Region", items.getJSONObject(0).getString("name"));
        // The hit points back to the schema's model through the same modelId.
        assertEquals(model.getString("modelId"), items.getJSONObject(0).getString("modelId"));
        // The package's five fields appear as one table.
        assertEquals(5, model.getJSONArray("tables").getJSONObject(0).getJSONArray("fields").size());
        // The node is removed here, and only the refresh that follows empties the schema's model
        // list.
        HostHttp.post("/ai/dc/preload/node/remove", node);
        HostHttp.post("/ai/dc/schema/refresh", null);
        assertTrue(HostHttp.get("/ai/dc/schema/get").getJSONObject("data").getJSONArray("models").isEmpty());
        // The paged search returns an error code instead of results.
        assertEquals("81200002", HostHttp.post("/ai/dc/packages/search/page", Map.of("keyword", "region")).getString("errorCode"));
    }

    /**
     * One-click aliases are refused while their switch is off; switched on, each field keeps its
     * aliases and gets those generated from its name.
     */
    @Test
    public void autoAliasesFollowTheirSwitch() throws Exception {
        // The whole LLM config is read and posted back with only enable.autoConfigEnabled changed,
        // so its other settings stay as they were.
        JSONObject config = HostHttp.get("/ai/config/llm").getJSONObject("data");
        config.getJSONObject("enable").put("autoConfigEnabled", false);
        HostHttp.post("/ai/config/llm", config);
        // The request has two fields: amount already has two aliases, and order_date has none.
        Map<String, Object> request = Map.of("subjectId", "sample_sales_subject", "customWordsAliasesList", List.of(),
                "tableAliasesList", List.of(Map.of("tableId", "sample_sales", "tableName", "sample_sales", "aliases", List.of("orders"),
                        "dimensionEnumAliases", List.of(), "fieldAliases", List.of(
                                Map.of("fieldId", "sample_sales.amount", "transferName", "amount", "aliases", List.of("revenue", "turnover")),
                                Map.of("fieldId", "sample_sales.order_date", "transferName", "order_date", "aliases", List.of())))));
        // While the switch is off, the request is refused with an error code.
        assertEquals("81200002", HostHttp.post("/ai/config/auto/alias", request).getString("errorCode"));
        // Switching the flag back on also leaves it on for later tests.
        config.getJSONObject("enable").put("autoConfigEnabled", true);
        HostHttp.post("/ai/config/llm", config);
        JSONArray fields = HostHttp.post("/ai/config/auto/alias", request).getJSONArray("data").getJSONObject(0)
                .getJSONArray("fieldAliases");
        // Amount keeps exactly its stored aliases. order_date is built from its transferName:
        // "order_date" gives "order date" with the underscore as a space and "orderdate" with it
        // removed.
        assertEquals(List.of("revenue", "turnover"), fields.getJSONObject(0).getJSONArray("aliases").toJavaList(String.class));
        assertEquals(List.of("order date", "orderdate"), fields.getJSONObject(1).getJSONArray("aliases").toJavaList(String.class));
    }

    /**
     * The copy of an analysis plan whose title holds a number before other words is named with
     * that number raised.
     */
    @Test
    public void planCopyRaisesTheNumberInItsTitle() throws Exception {
        // One sentence on the data center subject serves both the chart query and the conclusion.
        Map<String, Object> sentence = Map.of("query", "amount by region", "subjectId", "QA_DATA_CENTER_SUBJECT_ID", "tokens", List.of());
        HostHttp.post("/ai/config/analysis/plan/save", Map.of("id", "plan-copy", "title", "Q2 review draft",
                "field", Map.of("id", "sample_package.amount", "name", "Amount"), "triggers", List.of(),
                "chartConfigs", List.of(Map.of("chartType", "PIE", "query", sentence)),
                "conclusion", Map.of("title", "Review", "content", sentence)));
        try {
            // The copy endpoint returns the new plan, including its own id.
            JSONObject copy = HostHttp.post("/ai/config/analysis/plan/copy", Map.of("configId", "plan-copy")).getJSONObject("data");
            // "Q2 review draft" becomes "Q3 review draft": the number 2 in the leading word is
            // raised to 3. The null check turns a missing copy into an assertion mismatch rather
            // than a NullPointerException.
            assertEquals("Q3 review draft", copy == null ? null : copy.getString("title"));
            // The copy is deleted by its returned id, and the original is deleted in the finally
            // block.
            HostHttp.call("DELETE", "/ai/config/analysis/plan/delete?configId=" + copy.getString("id"), null);
        } finally {
            HostHttp.call("DELETE", "/ai/config/analysis/plan/delete?configId=plan-copy", null);
        }
    }

    /**
     * With the model configs kept for administrators (ai.monitor.superuser), another user is
     * shown the alternative model's name and key masked, as the main model's.
     */
    @Test
    public void alternativeModelKeyIsMaskedForOtherUsers() throws Exception {
        // The current alternative model config is kept so the finally block can post it back.
        JSONObject kept = HostHttp.get("/ai/config/alternative/llm").getJSONObject("data");
        HostHttp.post("/ai/config/alternative/llm", Map.of("modelName", "alt-model", "apiKey", "alt-key", "params", Map.of()));
        // agentUser gives the request headers of a different user, which are used for the reads
        // below.
        Map<String, String> user = HostHttp.agentUser("alt-viewer");
        // The property is set only around the reads and cleared in finally.
        System.setProperty("ai.monitor.superuser", "true");
        try {
            JSONObject shown = HostHttp.call("GET", "/ai/config/alternative/llm", null, user).getJSONObject("data");
            // Both the model name and the key are replaced by the same masking text, so neither
            // value posted above reaches the other user.
            assertEquals(List.of("仅超管可见", "仅超管可见"), List.of(shown.getString("modelName"), shown.getString("apiKey")));
            // The alternative model's key is masked inside the full LLM config too, not only in
            // its own endpoint.
            JSONObject inConfig = HostHttp.call("GET", "/ai/config/llm", null, user).getJSONObject("data")
                    .getJSONObject("alternativeLlmConfig");
            assertEquals("仅超管可见", inConfig.getString("apiKey"));
        } finally {
            System.clearProperty("ai.monitor.superuser");
            // Posting back the config read at the start restores the alternative model for later
            // tests.
            HostHttp.post("/ai/config/alternative/llm", kept);
        }
    }
}
