package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Group I (data center): the node tree under /dora/datacenter.
 */
public class DataCenterJobsTest {

    /**
     * J55: a BI subject added to the tree is moved into a directory and listed under it.
     */
    @Test
    public void j55SubjectNodeIsMovedIntoADirectory() throws Exception {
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
}
