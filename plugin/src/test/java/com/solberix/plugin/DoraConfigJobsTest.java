package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Dora agents: the agent configuration pages under /dora/config.
 */
public class DoraConfigJobsTest {

    /**
     * The tag tree saved with the common settings is listed, filtered by a tag keyword.
     */
    @Test
    public void tagTreeSavedWithTheSettingsIsFilteredByKeyword() throws Exception {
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
     * The Dora management and chat pages load the entry module and style sheet that their
     * build manifests name, from the plug-in's web resources.
     */
    @Test
    public void doraPagesLoadTheirManifestEntries() throws Exception {
        String resources = "/webroot/decision/resources?path=/com/solberix/plugin/dora/web/assets/";
        String management = HostHttp.text("GET", "/dora/management/agents", null, Map.of());
        assertTrue(management, management.contains("<script type=\\\"module\\\" src=\\\"" + resources + "dora-dev.js"));
        assertTrue(management, management.contains("href=\\\"" + resources + "dora-dev.css"));
        String chat = HostHttp.text("GET", "/dora/chat/sessions", null, Map.of());
        assertTrue(chat, chat.contains("src=\\\"" + resources + "dora-chat.js"));
        assertTrue(HostHttp.text("GET", "/resources?path=/com/solberix/plugin/dora/web/assets/dora-chat.js", null, Map.of())
                .startsWith("/*"));
    }

    /**
     * A knowledge space is created, a rule is added to it, and both are read back.
     */
    @Test
    public void knowledgeSpaceKeepsItsRules() throws Exception {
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
     * A file added to two knowledge spaces can still be downloaded from one after its removal from
     * the other.
     */
    @Test
    public void knowledgeFileOfTwoSpacesOutlivesItsRemovalFromOne() throws Exception {
        String attachmentId = HostHttp.upload("/attach/upload", "policy.txt", "North is run by Alice.".getBytes(StandardCharsets.UTF_8))
                .getString("attachmentId");
        String[] spaces = new String[2];
        String[] files = new String[2];
        for (int i = 0; i < 2; i++) {
            spaces[i] = HostHttp.post("/dora/config/knowledge/hub/spaces/create", Map.of("name", "Policies " + i, "scope", "public"))
                    .getJSONObject("data").getString("id");
            files[i] = HostHttp.post("/dora/config/knowledge/hub/spaces/" + spaces[i] + "/files/create",
                    Map.of("attachmentIds", List.of(attachmentId))).getJSONArray("data").getJSONObject(0).getString("id");
        }
        HostHttp.post("/dora/config/knowledge/hub/spaces/" + spaces[0] + "/files/" + files[0] + "/delete", Map.of());
        assertEquals("North is run by Alice.", HostHttp.text("GET",
                "/dora/config/knowledge/hub/spaces/" + spaces[1] + "/files/" + files[1] + "/download", null, Map.of()));
    }

    /**
     * A created agent is saved under a new name, read back and listed.
     */
    @Test
    public void createdAgentIsSavedReadBackAndListed() throws Exception {
        String id = HostHttp.post("/dora/config/agents/create", Map.of()).getJSONObject("data").getString("id");
        HostHttp.post("/dora/config/agents/save", Map.of("id", id, "name", "Sales analyst", "description", "sales questions"));
        JSONObject agent = HostHttp.get("/dora/config/agents/" + id).getJSONObject("data");
        assertEquals("Sales analyst", agent.getString("name"));
        assertEquals("sales questions", agent.getString("description"));
        assertEquals("WRAPPED", agent.getString("agentType"));
        assertEquals("admin", agent.getJSONObject("creator").getString("username"));
        assertTrue(HostHttp.get("/dora/config/agents").getJSONArray("data").stream()
                .anyMatch(listed -> id.equals(((JSONObject) listed).getString("id"))));
    }

    /**
     * A new agent reaches its creator only, until it is opened to all users.
     */
    @Test
    public void agentReachabilityIsSaved() throws Exception {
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
     * A fact remembered for the user on the system agent is read back from its memory.
     */
    @Test
    public void userMemoryKeepsAFact() throws Exception {
        String agentId = doraAgentId();
        HostHttp.post("/dora/agent/memories/agents/" + agentId + "/facts", Map.of("content", "Prefers bar charts"));
        JSONArray facts = HostHttp.get("/dora/agent/memories/agents/" + agentId).getJSONObject("data").getJSONArray("facts");
        assertTrue(facts.stream().anyMatch(fact -> "Prefers bar charts".equals(((JSONObject) fact).getString("content"))));
    }

    /**
     * The memory management switch, global to all users, is switched by the administrator; a user
     * with the agent-use right alone is refused.
     */
    @Test
    public void memoryManagementIsSwitchedByTheAdministrator() throws Exception {
        String path = "/dora/agent/memories/management?enabled=";
        assertEquals("81200002", HostHttp.call("GET", path + "true", null, HostHttp.agentUser("clerk-47"))
                .getString("errorCode"));
        assertEquals("success", HostHttp.get(path + "false").getString("data"));
    }

    /**
     * A chat with an agent ends its stream, and its session is listed by the question with the
     * question in its history.
     */
    @Test
    public void chatIsKeptAsASession() throws Exception {
        String agentId = readyDoraAgent();
        String stream = HostHttp.text("POST", "/ai/agent/chat", Map.of("agentId", agentId, "query", "revenue in 2026"), Map.of());
        assertTrue(stream, stream.contains("event:end"));
        JSONObject session = HostHttp.post("/ai/agent/sessions", Map.of("agentId", agentId)).getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(item -> "revenue in 2026".equals(item.getString("name"))).findFirst()
                .orElseThrow();
        JSONArray messages = HostHttp.post("/ai/agent/history", Map.of("agentId", agentId, "sessionId", session.getString("id")))
                .getJSONObject("data").getJSONObject("checkpoint").getJSONObject("values").getJSONArray("messages");
        assertEquals("human", messages.getJSONObject(0).getString("type"));
        assertEquals("revenue in 2026", messages.getJSONObject(0).getString("content"));
        assertEquals("ai", messages.getJSONObject(1).getString("type"));
    }

    /**
     * A chat of another user under the id of a session leaves the session with its owner.
     */
    @Test
    public void sessionStaysWithItsOwnerWhenAnotherUserChatsUnderItsId() throws Exception {
        String agentId = readyDoraAgent();
        String sessionId = "owned-" + System.nanoTime();
        HostHttp.text("POST", "/ai/agent/chat", Map.of("agentId", agentId, "query", "owner question", "sessionId", sessionId), Map.of());
        try {
            HostHttp.text("POST", "/ai/agent/chat", Map.of("agentId", agentId, "query", "other question", "sessionId", sessionId),
                    HostHttp.agentUser("other" + System.nanoTime()));
        } catch (IOException refused) {
            // the other user's chat is refused
        }
        assertTrue(HostHttp.post("/ai/agent/sessions", Map.of("agentId", agentId)).getJSONArray("data").stream()
                .map(JSONObject.class::cast).anyMatch(item -> sessionId.equals(item.getString("id"))));
    }

    /**
     * The answer file a chat produced is read back as an artifact of its session.
     */
    @Test
    public void chatArtifactIsReadBack() throws Exception {
        String[] artifact = chatArtifact("margin by product");
        JSONObject content = HostHttp.post("/ai/agent/artifact/content", Map.of("sessionId", artifact[1], "path", artifact[2]))
                .getJSONObject("data");
        assertTrue(artifact[2].endsWith("/" + content.getString("fileName")));
        assertTrue(content.getString("content"), content.getString("content").startsWith("# margin by product"));
    }

    /**
     * The skill archive that a chat asked for a skill made is installed as a common custom
     * skill, which the skill list then shows; installing it again without overwrite is refused.
     */
    @Test
    public void skillArchiveIsInstalledAndListed() throws Exception {
        String[] artifact = chatArtifact("Make a skill named churn-watch for weekly churn by region");
        Map<String, Object> install = Map.of("sessionId", artifact[1], "path", "/mnt/user-data/outputs/churn-watch.skill",
                "creatorId", "COMMON_CUSTOM_SKILL");
        assertEquals("churn-watch", HostHttp.post("/ai/agent/artifact/install", install).getJSONObject("data")
                .getJSONObject("data").getString("name"));
        JSONObject skill = HostHttp.get("/dora/config/skills").getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(item -> "churn-watch".equals(item.getString("name"))).findFirst().orElseThrow();
        assertEquals("CUSTOM", skill.getString("skillType"));
        assertTrue(skill.getString("description").endsWith("for weekly churn by region"));
        assertEquals("81200002", HostHttp.post("/ai/agent/artifact/install", install).getString("errorCode"));
    }

    /**
     * With public sharing on, a shared chat artifact is read back through its share.
     */
    @Test
    public void sharedArtifactIsReadThroughItsShare() throws Exception {
        String[] artifact = chatArtifact("cost by month");
        HostHttp.post("/dora/config/share/public", Map.of("publicShareEnabled", true));
        String shareId = HostHttp.post("/ai/agent/share/artifact", Map.of("agentId", artifact[0], "sessionId", artifact[1],
                "artifactPath", artifact[2], "fileName", "cost.md", "visibility", "PUBLIC")).getJSONObject("data").getString("shareId");
        assertTrue(HostHttp.get("/ai/agent/share/artifact/content?shareId=" + shareId).getJSONObject("data")
                .getString("content").startsWith("# cost by month"));
    }

    /**
     * A chat artifact saved to the resource library is listed there under its name.
     */
    @Test
    public void artifactIsSavedToTheLibrary() throws Exception {
        String[] artifact = chatArtifact("stock by region");
        String fileId = HostHttp.post("/ai/agent/library/files", Map.of("agentId", artifact[0], "sessionId", artifact[1],
                "artifactPath", artifact[2], "name", "Stock by region")).getJSONObject("data").getString("fileId");
        JSONObject file = HostHttp.get("/ai/agent/library/files").getJSONObject("data").getJSONArray("items").stream()
                .map(JSONObject.class::cast).filter(item -> fileId.equals(item.getString("fileId"))).findFirst().orElseThrow();
        assertEquals("Stock by region", file.getString("name"));
    }

    /**
     * A file uploaded to a chat session is handed to the agent core and listed for that session.
     */
    @Test
    public void chatUploadIsListedForItsSession() throws Exception {
        String attachmentId = DataCenterJobsTest.attach("notes-42.txt", "hello notes".getBytes(StandardCharsets.UTF_8));
        assertEquals("Uploaded 1 file(s)", HostHttp.post("/ai/agent/upload", Map.of("sessionId", "session-42",
                "attachmentIds", List.of(attachmentId))).getJSONObject("data").getString("message"));
        JSONObject file = HostHttp.get("/ai/agent/upload/list?sessionId=session-42").getJSONObject("data")
                .getJSONArray("files").getJSONObject(0);
        assertEquals("notes-42.txt", file.getString("filename"));
        assertEquals("11", file.getString("size"));
    }

    /**
     * Agent id, session id and artifact path of the answer file of a chat with the readied system agent.
     */
    private static String[] chatArtifact(String query) throws Exception {
        String agentId = readyDoraAgent();
        HostHttp.text("POST", "/ai/agent/chat", Map.of("agentId", agentId, "query", query), Map.of());
        String sessionId = HostHttp.post("/ai/agent/sessions", Map.of("agentId", agentId)).getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(item -> query.equals(item.getString("name"))).findFirst()
                .orElseThrow().getString("id");
        String path = HostHttp.post("/ai/agent/history", Map.of("agentId", agentId, "sessionId", sessionId))
                .getJSONObject("data").getJSONObject("checkpoint").getJSONObject("values").getJSONArray("artifacts").getString(0);
        return new String[]{agentId, sessionId, path};
    }

    static String doraAgentId() throws Exception {
        return HostHttp.get("/dora/config/agents").getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(agent -> "DORA".equals(agent.getString("agentType"))).findFirst().orElseThrow().getString("id");
    }

    /**
     * The system agent, given an LLM config and published, as an administrator readies it to chat.
     */
    static String readyDoraAgent() throws Exception {
        String agentId = doraAgentId();
        String llm = HostHttp.post("/dora/config/llm/create", Map.of("protocol", "OPENAI", "name", "agent-llm-" + System.nanoTime(),
                "apiKey", "key", "endPoint", "http://localhost:1/v1", "scope", "public")).getString("data");
        HostHttp.post("/dora/config/agents/save", Map.of("id", agentId, "llmConfigId", llm));
        HostHttp.post("/dora/config/agents/" + agentId + "/publish", Map.of("publishToWorkspace", true));
        return agentId;
    }

    /**
     * The BI entry tree holds the sample's published subject entry with its dashboard under it;
     * a user without rights to the sample sees no entry.
     */
    @Test
    public void entryTreeHoldsThePublishedDashboard() throws Exception {
        JSONObject dashboard = HostHttp.get("/dora/entry/dashboard/tree").getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(node -> "sample_sales_dashboard".equals(node.getString("pid")))
                .findFirst().orElseThrow();
        assertEquals("Sales dashboard", dashboard.getString("nodeName"));
        Map<String, String> clerk = HostHttp.agentUser("clerk-49");
        assertEquals(0, HostHttp.call("GET", "/dora/entry/dashboard/tree", null, clerk)
                .getJSONArray("data").size());
    }
}
