package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Data center: the node tree under /dora/datacenter.
 */
public class DataCenterJobsTest {

    /**
     * A BI subject added to the tree is moved into a directory and listed under it.
     */
    @Test
    public void subjectNodeIsMovedIntoADirectory() throws Exception {
        String directory = HostHttp.post("/dora/datacenter/add/directory", Map.of("name", "Sales", "scope", "PUBLIC"))
                .getString("id");
        HostHttp.post("/dora/datacenter/add/subject", Map.of("scope", "PUBLIC",
                "subjects", List.of(Map.of("subjectName", "Sales sample", "subjectId", "sample_sales_subject"))));
        JSONObject subject = HostHttp.array("/dora/datacenter/nodes/tree").stream().map(JSONObject.class::cast)
                .filter(node -> "sample_sales_subject".equals(node.getString("sourceId"))).findFirst().orElseThrow();
        assertEquals("SUBJECT", subject.getString("nodeType"));
        HostHttp.post("/dora/datacenter/move/node", Map.of("id", subject.getString("id"), "newParentId", directory));
        JSONArray children = HostHttp.array("/dora/datacenter/nodes?parentId=" + directory);
        assertEquals(1, children.size());
        assertEquals(subject.getString("id"), children.getJSONObject(0).getString("id"));
        assertEquals(directory, children.getJSONObject(0).getString("parentId"));
        assertTrue(children.getJSONObject(0).getBooleanValue("available"));
    }

    /**
     * A directory is not moved under its own subdirectory.
     */
    @Test
    public void directoryIsNotMovedUnderItsOwnSubdirectory() throws Exception {
        String outer = HostHttp.post("/dora/datacenter/add/directory", Map.of("name", "Regions", "scope", "PUBLIC"))
                .getString("id");
        String inner = HostHttp.post("/dora/datacenter/add/directory", Map.of("name", "North", "scope", "PUBLIC",
                "parentId", outer)).getString("id");
        assertTrue(HostHttp.refusal("POST", "/dora/datacenter/move/node", Map.of("id", outer, "newParentId", inner))
                .contains("Cannot move a node under itself or its descendants"));
    }

    /**
     * An uploaded CSV file becomes a dataset node of the tree, whose rows are read back.
     */
    @Test
    public void uploadedCsvRowsAreReadBack() throws Exception {
        String nodeId = csvNode("regions.csv", "region,amount\nNorth,10\nSouth,25\n");
        JSONObject page = HostHttp.post("/dora/datacenter/file/rows/query", Map.of("nodeId", nodeId)).getJSONObject("data");
        assertEquals(2, page.getIntValue("rawTotalRows"));
        assertEquals("amount", page.getJSONArray("columns").getJSONObject(1).getString("title"));
        assertEquals("South", page.getJSONArray("rows").getJSONObject(1).getString("c_0"));
        assertEquals("25", page.getJSONArray("rows").getJSONObject(1).getString("c_1"));
    }

    /**
     * A business term saved for a field of a file dataset is listed trimmed, under the sheet's field id.
     */
    @Test
    public void fieldSemanticIsSavedAndListed() throws Exception {
        String nodeId = csvNode("products.csv", "product,qty\nTea,3\n");
        HostHttp.post("/dora/datacenter/file/semantic/save", Map.of("nodeId", nodeId, "items", List.of(Map.of(
                "objectType", "FIELD", "sheetId", "0", "fieldId", "c_0", "fieldName", "product", "businessTerms", " goods "))));
        JSONArray list = HostHttp.get("/dora/datacenter/file/semantic/list?nodeId=" + nodeId).getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.size());
        assertEquals("goods", list.getJSONObject(0).getString("businessTerms"));
        assertEquals("0:c_0", list.getJSONObject(0).getString("fieldId"));
    }

    /**
     * The subjects' preload schedule is saved and read back; a user who may only read the data
     * center reads it, but is refused its save and the full refreshes, which edit it.
     */
    @Test
    public void subjectPreloadConfigIsSaved() throws Exception {
        HostHttp.post("/dora/dc/subject/preload/config/save", Map.of("subjectAutoRefreshStartTime", 1700000000000L,
                "timeInterval", 6, "timeIntervalUnit", "HOUR"));
        JSONObject config = HostHttp.get("/dora/dc/subject/preload/config").getJSONObject("data");
        assertEquals(1700000000000L, config.getLongValue("subjectAutoRefreshStartTime"));
        assertEquals(6, config.getIntValue("timeInterval"));
        assertEquals("HOUR", config.getString("timeIntervalUnit"));

        String role = HostHttp.post("/dora/config/auth/roles", Map.of("roleCode", "data_reader", "roleName", "Data reader",
                "enabled", true)).getJSONObject("data").getString("id");
        List<String> reads = HostHttp.get("/dora/config/auth/permissions").getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(permission -> List.of("agent.use.read", "data.manage.read")
                        .contains(permission.getString("permissionCode"))).map(permission -> permission.getString("id")).toList();
        HostHttp.post("/dora/config/auth/role/permissions", Map.of("roleId", role, "permissionIds", reads));
        Map<String, String> reader = HostHttp.agentUser("data-reader");
        String readerId = HostHttp.get("/dora/users?keyword=data-reader").getJSONObject("data").getJSONArray("items")
                .getJSONObject(0).getString("id");
        HostHttp.post("/dora/config/auth/user/roles", Map.of("userId", readerId, "roleIds", List.of(role)));
        assertEquals(6, HostHttp.call("GET", "/dora/dc/subject/preload/config", null, reader).getJSONObject("data")
                .getIntValue("timeInterval"));
        for (String path : List.of("/dora/dc/subject/preload/config/save", "/dora/dc/subject/all/refresh",
                "/dora/dc/subject/dashboard/all/refresh")) {
            IOException refused = assertThrows(IOException.class, () -> HostHttp.call("POST", path, Map.of("timeInterval", 1,
                    "timeIntervalUnit", "DAY"), reader));
            assertTrue(refused.getMessage(), refused.getMessage().contains("answered 403"));
        }
        assertEquals(6, HostHttp.get("/dora/dc/subject/preload/config").getJSONObject("data").getIntValue("timeInterval"));
    }

    /**
     * The data center's metric set is added to the tree; an unknown one is refused.
     */
    @Test
    public void metricSetIsAddedToTheTree() throws Exception {
        assertEquals("81200002", HostHttp.post("/dora/datacenter/add/metric-sets", Map.of("scope", "PUBLIC",
                "metricSets", List.of(Map.of("metricSetId", "no_such_set")))).getString("errorCode"));
        HostHttp.post("/dora/datacenter/add/metric-sets", Map.of("scope", "PUBLIC",
                "metricSets", List.of(Map.of("metricSetId", "sample_metric_set", "metricSetName", "Sales metric set"))));
        JSONObject node = HostHttp.array("/dora/datacenter/nodes/tree").stream().map(JSONObject.class::cast)
                .filter(item -> "sample_metric_set".equals(item.getString("sourceId"))).findFirst().orElseThrow();
        assertEquals("METRIC_SET", node.getString("nodeType"));
        assertTrue(node.getBooleanValue("available"));
    }

    /**
     * A BI catalog table is added to the tree and its fields are read back from the host; a
     * table the host lacks is refused.
     */
    @Test
    public void catalogTableIsAddedAndReadBack() throws Exception {
        assertEquals("81200002", HostHttp.post("/dora/datacenter/add/bi/catalog/tables", Map.of("scope", "PUBLIC",
                "tables", List.of(Map.of("tableName", "no_such_table", "engineType", "direct")))).getString("errorCode"));
        assertEquals("success", HostHttp.post("/dora/datacenter/add/bi/catalog/tables", Map.of("scope", "PUBLIC",
                "tables", List.of(Map.of("tableName", "sample_sales", "transferName", "Sales", "engineType", "direct")))).getString("data"));
        JSONObject node = HostHttp.array("/dora/datacenter/nodes/tree").stream().map(JSONObject.class::cast)
                .filter(item -> "BI_CATALOG_TABLE".equals(item.getString("nodeType"))).findFirst().orElseThrow();
        assertTrue(node.getBooleanValue("available"));
        JSONArray fields = HostHttp.get("/dora/datacenter/bi/catalog/table/semantic?nodeId=" + node.getString("id")).getJSONObject("data")
                .getJSONObject("schema").getJSONArray("models").getJSONObject(0).getJSONArray("tables").getJSONObject(0).getJSONArray("fields");
        assertEquals(6, fields.size());
    }

    /**
     * A metric set's aliases are saved and read back beside its dimensions' values; an alias
     * of a table the metric set lacks is refused.
     */
    @Test
    public void metricSetSemanticsAreSavedAndReadBack() throws Exception {
        String tableId = "sample_metric_set::table::sample_sales";
        assertEquals("81200002", HostHttp.post("/dora/datacenter/metric/set/semantic", Map.of("metricSetId", "sample_metric_set",
                "tableAliasesList", List.of(Map.of("tableId", "orders", "aliases", List.of("sales"))))).getString("errorCode"));
        HostHttp.post("/dora/datacenter/metric/set/semantic", Map.of("metricSetId", "sample_metric_set", "tableAliasesList",
                List.of(Map.of("tableId", tableId, "aliases", List.of("orders"), "fieldAliases",
                        List.of(Map.of("fieldId", "sample_sales.amount", "aliases", List.of("revenue")))))));
        JSONObject config = HostHttp.get("/dora/datacenter/metric/set/semantic?metricSetId=sample_metric_set").getJSONObject("data");
        JSONObject table = config.getJSONArray("tableAliasesList").getJSONObject(0);
        assertEquals(tableId, table.getString("tableId"));
        assertEquals(List.of("orders"), table.getJSONArray("aliases").toJavaList(String.class));
        assertEquals(List.of("revenue"), table.getJSONArray("fieldAliases").getJSONObject(0).getJSONArray("aliases").toJavaList(String.class));
        assertEquals(List.of("East", "North", "South", "West"), config.getJSONArray("dimensionEnumFields").getJSONObject(0)
                .getJSONObject("fieldData").getJSONArray("data").toJavaList(String.class));
    }

    /**
     * A field set to load all its values holds those of the sample rows within its length
     * limit once the subject is refreshed, and one set to load none holds none, its setting read
     * back as saved; a subject not preloaded is refused; refreshing all
     * preloaded data of the agents (subjects, metric sets, the BI catalog's virtual subject) succeeds.
     */
    @Test
    public void fieldValuesAreLoadedFromTheRows() throws Exception {
        Map<String, Object> fieldConfig = Map.of("tableId", "sample_sales", "fieldId", "sample_sales.region",
                "fieldPreloadType", "ALL", "loadEnum", true, "dataLengthLimit", 4);
        assertEquals("81300014", HostHttp.post("/dora/dc/subject/field/config/save", Map.of("subjectId", "no_such_subject",
                "fieldConfig", fieldConfig)).getString("errorCode"));
        ChatBIConfigJobsTest.savePreload(List.of());
        assertEquals(List.of("East", "West"), regionValues(fieldConfig));
        assertEquals(List.of(), regionValues(Map.of("tableId", "sample_sales", "fieldId", "sample_sales.region",
                "fieldPreloadType", "IGNORE", "loadEnum", true, "dataLengthLimit", 20)));
        assertEquals("IGNORE", HostHttp.get("/dora/dc/subject/field/config?subjectId=sample_sales_subject").getJSONArray("data")
                .stream().map(JSONObject.class::cast).filter(config -> "sample_sales.region".equals(config.getString("fieldId")))
                .findFirst().orElseThrow().getString("fieldPreloadType"));
        assertEquals(List.of("North", "South", "East", "West"), regionValues(Map.of("tableId", "sample_sales",
                "fieldId", "sample_sales.region", "fieldPreloadType", "ALL", "loadEnum", true, "dataLengthLimit", 20)));
        JSONObject refreshed = HostHttp.post("/dora/dc/subject/all/refresh", null);
        assertEquals(refreshed.toString(), "success", refreshed.getString("data"));
    }

    /**
     * The region's values in the sample subject's preloaded schema once the field config is saved.
     */
    private static List<String> regionValues(Map<String, Object> fieldConfig) throws Exception {
        assertEquals("success", HostHttp.post("/dora/dc/subject/field/config/save", Map.of("subjectId", "sample_sales_subject",
                "fieldConfig", fieldConfig)).getString("data"));
        return HostHttp.get("/ai/subject/schema/preload?subjectId=sample_sales_subject").getJSONArray("data").getJSONObject(0)
                .getJSONArray("models").getJSONObject(0).getJSONArray("tables").getJSONObject(0).getJSONArray("fields").stream()
                .map(JSONObject.class::cast).filter(field -> "sample_sales.region".equals(field.getJSONObject("fieldData")
                        .getJSONObject("field").getString("id"))).findFirst().orElseThrow()
                .getJSONObject("fieldData").getJSONArray("data").toJavaList(String.class);
    }

    /**
     * The tree node of a CSV file uploaded to the data center.
     */
    private static String csvNode(String name, String content) throws Exception {
        String datasetId = HostHttp.post("/dora/datacenter/upload", Map.of("attachmentIds", List.of(attach(name, content.getBytes(StandardCharsets.UTF_8))),
                "scope", "PUBLIC")).getJSONArray("data").getJSONObject(0).getString("id");
        return HostHttp.array("/dora/datacenter/nodes/tree").stream().map(JSONObject.class::cast)
                .filter(node -> datasetId.equals(node.getString("sourceId"))).findFirst().orElseThrow().getString("id");
    }

    /**
     * The attachment id of a file uploaded as the platform's attachment upload takes it (multipart "file" part).
     */
    static String attach(String name, byte[] content) throws Exception {
        return HostHttp.upload("/attach/upload", name, content).getString("attachmentId");
    }
}
