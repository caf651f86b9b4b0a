package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * Group P (monitoring/audit).
 */
public class MonitoringJobsTest {

    /**
     * J90: a change made through the configuration pages is found in the audit log.
     */
    @Test
    public void j90KeyCreationIsAudited() throws Exception {
        String id = HostHttp.post("/dora/config/openclaw/key/create", Map.of("name", "audited-key",
                "permissionCodes", List.of("openclaw:agents:list"))).getJSONObject("data").getString("id");
        JSONArray items = HostHttp.post("/dora/agent/audit/logs/list", Map.of("page", 1, "pageSize", 20,
                "objectType", "OPENCLAW_KEY", "objectKeyword", "audited")).getJSONObject("data").getJSONArray("items");
        assertEquals(1, items.size());
        JSONObject entry = items.getJSONObject(0);
        assertEquals(id, entry.getString("objectId"));
        assertEquals("audited-key", entry.getString("objectName"));
        assertEquals("OPENCLAW_KEY", entry.getString("objectType"));
        assertEquals("CREATE", entry.getString("action"));
        assertEquals("SUCCESS", entry.getString("result"));
        assertEquals("admin", entry.getString("operatorUserName"));
    }
}
