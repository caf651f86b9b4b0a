package com.solberix.plugin;

import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Group L (MCP).
 */
public class McpJobsTest {

    /**
     * J75: external MCP server configs need the MCP function point, which an unlicensed platform
     * lacks: creating and listing them answer the back-end error code and no data.
     */
    @Test
    public void j75McpConfigsAreRefusedWithoutTheirFunctionPoint() throws Exception {
        JSONObject created = HostHttp.post("/dora/config/mcp/create", Map.of("name", "search", "url", "http://localhost/mcp"));
        assertEquals("81200002", created.getString("errorCode"));
        JSONObject listed = HostHttp.get("/dora/config/mcp/query");
        assertEquals("81200002", listed.getString("errorCode"));
        assertNull(listed.get("data"));
    }
}
