package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import org.junit.Test;

import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Group S (start-up, shutdown, plumbing): what the platform reads of the plug-in and the events it
 * fires to it.
 */
public class PlumbingJobsTest {

    private static JSONObject entry(JSONArray menu, String id) {
        return menu.stream().map(JSONObject.class::cast).filter(entry -> id.equals(entry.getString("id")))
                .findFirst().orElseThrow();
    }

    /**
     * J102: the management menu lists the plug-in's system options, each with its text, its parent
     * and the page it opens.
     */
    @Test
    public void j102MenuListsThePluginsOptions() throws Exception {
        JSONArray menu = HostHttp.get("/management/menu").getJSONArray("data");
        JSONObject dora = entry(menu, "plugin-dora-platform");
        assertEquals("Dora配置", dora.getString("text"));
        assertEquals("com/solberix/plugin/dora/web/fine-data-agent.main.js", dora.getJSONObject("page").getString("script"));
        JSONObject alias = entry(menu, "plugin-bi-intelligent-qa-config-alias");
        assertEquals("plugin-bi-intelligent-qa-config", alias.getString("parentId"));
        assertFalse(alias.getString("text").isEmpty());
    }

    /**
     * J103: when the host's load monitor finds the load above HIGH, its load event reaches the
     * plug-in's SessionCacheMemoryTrigger, which drops the open Q&A sessions and the session caches.
     */
    @Test
    public void j103ExtremeLoadEventDropsTheSessionsAndCaches() throws Exception {
        String chatSessionId = HostHttp.post("/ai/conversation/open/session/subject/sample_sales_subject", null)
                .getJSONObject("data").getString("chatSessionId");
        ConversationChatSessionManager sessions = SessionManagerFactory.getSessionManager(ConversationChatSessionManager.class);
        assertTrue(sessions.getSession(chatSessionId).isPresent());
        // a subject description is generated from the subject's schema, which is kept in the session cache
        HostHttp.post("/ai/config/preload/subject/desc/generate", Map.of("subjectId", "sample_sales_subject", "originDesc", "sales"));
        Set<String> schemas = ConversationSessionCacheManager.SCHEMA.<SessionSubjectSchemaCache>getCache().getCacheKeySet();
        assertTrue(schemas.contains("sample_sales_subject"));
        // all the heap counts as one byte: the load is extreme
        System.setProperty("host.load.memory", "1");
        try {
            for (int i = 0; i < 50 && (!schemas.isEmpty() || sessions.getSession(chatSessionId).isPresent()); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.clearProperty("host.load.memory");
        }
        assertTrue(schemas.isEmpty());
        assertFalse(sessions.getSession(chatSessionId).isPresent());
    }
}
