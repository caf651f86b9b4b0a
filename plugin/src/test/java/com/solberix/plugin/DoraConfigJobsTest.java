package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Group G (Dora agents): the agent configuration pages under /dora/config.
 */
public class DoraConfigJobsTest {

    /**
     * J40: the tag tree saved with the common settings is listed, filtered by a tag keyword.
     */
    @Test
    public void j40TagTreeSavedWithTheSettingsIsFilteredByKeyword() throws Exception {
        Map<String, Object> group = Map.of("name", "Finance",
                "tags", List.of(Map.of("name", "Budget"), Map.of("name", "Audit")));
        assertEquals("success", HostHttp.post("/dora/config/agents/common/settings", Map.of("publicShareEnabled", true,
                "defaultAvatar", Map.of("mode", "RANDOM"), "tagTree", Map.of("groups", List.of(group)))).getString("data"));
        JSONArray groups = HostHttp.get("/dora/config/agents/tags/tree?keyword=Aud").getJSONObject("data")
                .getJSONArray("groups");
        assertEquals(1, groups.size());
        JSONArray tags = groups.getJSONObject(0).getJSONArray("tags");
        assertEquals(1, tags.size());
        assertEquals("Audit", tags.getJSONObject(0).getString("name"));
        assertEquals("Finance", tags.getJSONObject(0).getString("groupName"));
        assertTrue(HostHttp.get("/dora/config/agents/common/settings").getJSONObject("data")
                .getBooleanValue("publicShareEnabled"));
    }

    /**
     * J46: a knowledge space is created, a rule is added to it, and both are read back.
     */
    @Test
    public void j46KnowledgeSpaceKeepsItsRules() throws Exception {
        JSONObject space = HostHttp.post("/dora/config/knowledge/hub/spaces/create",
                Map.of("name", "Finance KB", "description", "fiscal rules", "scope", "self")).getJSONObject("data");
        assertEquals("SELF", space.getString("scope"));
        String spaceId = space.getString("id");
        HostHttp.post("/dora/config/knowledge/hub/spaces/" + spaceId + "/rules/create",
                Map.of("type", "KNOWLEDGE", "instruction", "The fiscal year starts in April", "status", "ACTIVE"));
        JSONArray rules = HostHttp.get("/dora/config/knowledge/hub/spaces/" + spaceId + "/rules").getJSONArray("data");
        assertEquals(1, rules.size());
        assertEquals("The fiscal year starts in April", rules.getJSONObject(0).getString("instruction"));
        assertEquals(spaceId, rules.getJSONObject(0).getString("knowledgeBaseId"));
        JSONObject read = HostHttp.get("/dora/config/knowledge/hub/spaces/" + spaceId).getJSONObject("data");
        assertEquals("Finance KB", read.getString("name"));
        assertEquals(1, read.getIntValue("rulesCount"));
    }

    /**
     * J38: a created agent is read back and listed.
     */
    @Test
    public void j38CreatedAgentIsReadBackAndListed() throws Exception {
        JSONObject created = HostHttp.post("/dora/config/agents/create", Map.of()).getJSONObject("data");
        String id = created.getString("id");
        JSONObject agent = HostHttp.get("/dora/config/agents/" + id).getJSONObject("data");
        assertEquals(created.getString("name"), agent.getString("name"));
        assertEquals("WRAPPED", agent.getString("agentType"));
        assertEquals("admin", agent.getJSONObject("creator").getString("username"));
        assertTrue(HostHttp.get("/dora/config/agents").getJSONArray("data").stream()
                .anyMatch(listed -> id.equals(((JSONObject) listed).getString("id"))));
    }

    /**
     * J39: a new agent reaches its creator only, until it is opened to all users.
     */
    @Test
    public void j39AgentReachabilityIsSaved() throws Exception {
        String id = HostHttp.post("/dora/config/agents/create", Map.of()).getJSONObject("data").getString("id");
        JSONObject agent = HostHttp.get("/dora/config/agents/" + id).getJSONObject("data");
        assertEquals("SELECTED", agent.getString("reachabilityBaseMode"));
        JSONArray entries = agent.getJSONArray("reachabilityEntries");
        assertEquals(1, entries.size());
        assertEquals(agent.getJSONObject("creator").getString("id"), entries.getJSONObject(0).getString("principalId"));
        HostHttp.post("/dora/config/agents/" + id + "/reachability",
                Map.of("reachabilityBaseMode", "ALL", "reachabilityEntries", List.of()));
        assertEquals("ALL", HostHttp.get("/dora/config/agents/" + id).getJSONObject("data").getString("reachabilityBaseMode"));
    }

    /**
     * J47: a fact remembered for the user on the system agent is read back from its memory.
     */
    @Test
    public void j47UserMemoryKeepsAFact() throws Exception {
        String agentId = HostHttp.get("/dora/config/agents").getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(agent -> "DORA".equals(agent.getString("agentType"))).findFirst().orElseThrow().getString("id");
        HostHttp.post("/dora/agent/memories/agents/" + agentId + "/facts", Map.of("content", "Prefers bar charts"));
        JSONArray facts = HostHttp.get("/dora/agent/memories/agents/" + agentId).getJSONObject("data").getJSONArray("facts");
        assertTrue(facts.stream().anyMatch(fact -> "Prefers bar charts".equals(((JSONObject) fact).getString("content"))));
    }
}
