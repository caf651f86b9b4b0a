package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.io.IOException;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * OpenClaw: the API keys and the connection set-up under /dora/config/openclaw.
 */
public class OpenClawJobsTest {

    /**
     * A created key is listed by its name with its permissions, its secret shown only once.
     */
    @Test
    public void createdKeyIsListedWithoutItsSecret() throws Exception {
        JSONObject created = HostHttp.post("/dora/config/openclaw/key/create", Map.of("name", "report-bot",
                "permissionCodes", List.of("openclaw:agents:list", "openclaw:agents:list"), "expiresIn", 3600))
                .getJSONObject("data");
        String key = created.getString("key");
        assertTrue(key.startsWith("sk-"));
        JSONArray items = HostHttp.get("/dora/config/openclaw/key/query?keyword=report-bot").getJSONObject("data")
                .getJSONArray("items");
        assertEquals(1, items.size());
        JSONObject listed = items.getJSONObject(0);
        assertEquals(created.getString("id"), listed.getString("id"));
        assertEquals(List.of("openclaw:agents:list"), listed.getJSONArray("permissionCodes").toJavaList(String.class));
        assertEquals(3600, listed.getLongValue("expiresIn"));
        assertFalse(listed.containsKey("key"));
        assertNotEquals(key, listed.getString("keyPreview"));
    }

    /**
     * Preparing the connection creates one full-permission key; a second prepare asks to
     * remove it first.
     */
    @Test
    public void connectionIsPreparedOnce() throws Exception {
        JSONObject first = HostHttp.post("/dora/config/openclaw/agent/connection/prepare", null).getJSONObject("data");
        assertTrue(first.getBooleanValue("prepared"));
        assertTrue(first.getString("apiBase").endsWith("/webroot/decision"));
        // the text to hand to OpenClaw holds the API base and the new key, the masked one its preview
        String copy = first.getString("copyContent");
        String masked = first.getString("maskedCopyContent");
        assertTrue(copy, copy.contains("API base: " + first.getString("apiBase")));
        assertTrue(masked, masked.contains("API key: " + first.getString("keyPreview")));
        assertTrue(copy, copy.matches("(?s).*API key: sk-\\w{20,}\n.*"));
        JSONObject second = HostHttp.post("/dora/config/openclaw/agent/connection/prepare", null).getJSONObject("data");
        assertFalse(second.getBooleanValue("prepared"));
        assertTrue(second.getBooleanValue("removalRequired"));
        assertEquals(first.getString("keyId"), second.getString("keyId"));
        int permissions = HostHttp.get("/dora/config/openclaw/key/permissions").getJSONArray("data").size();
        JSONObject key = HostHttp.get("/dora/config/openclaw/key/query?keyword=dora-openclaw").getJSONObject("data")
                .getJSONArray("items").getJSONObject(0);
        assertEquals(permissions, key.getJSONArray("permissionCodes").size());
        assertFalse(HostHttp.get("/dora/config/openclaw/agent/connection/status").getJSONObject("data")
                .getBooleanValue("connected"));
    }

    /**
     * The OpenClaw API needs the OpenClaw function point, which an unlicensed platform lacks:
     * a call with a valid key that holds the call's permission is refused.
     */
    @Test
    public void openClawApiIsRefusedWithoutItsFunctionPoint() throws Exception {
        String key = HostHttp.post("/dora/config/openclaw/key/create", Map.of("name", "agents-76",
                "permissionCodes", List.of("openclaw:agents:list"), "expiresIn", 3600)).getJSONObject("data").getString("key");
        try {
            HostHttp.bytes("GET", "/external/api/openclaw/agents", null, Map.of("Authorization", "Bearer " + key));
            fail("the OpenClaw agents were listed");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("answered 401"));
        }
    }
}
