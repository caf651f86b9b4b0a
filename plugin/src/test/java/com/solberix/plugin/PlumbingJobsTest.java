package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fr.decision.fun.impl.AbstractWebResourceProvider;
import com.fr.web.struct.Atom;
import com.fr.web.struct.Component;
import com.fr.web.struct.browser.RequestClient;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.param.ParamProvider;
import com.solberix.plugin.conversation.schedule.ConversationScheduleService;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.session.manager.ConversationChatSessionManager;
import com.solberix.plugin.conversation.session.manager.SessionManagerFactory;
import com.solberix.plugin.conversation.trigger.ConversationStarter;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Start-up, shutdown, plumbing: what the platform reads of the plug-in and the events it
 * fires to it.
 */
public class PlumbingJobsTest {

    private static JSONObject entry(JSONArray menu, String id) {
        return menu.stream().map(JSONObject.class::cast).filter(entry -> id.equals(entry.getString("id")))
                .findFirst().orElseThrow();
    }

    /**
     * Every script and style sheet that the plug-in's web resource providers inject into the
     * platform's pages is served.
     */
    @Test
    public void injectedFilesAreServed() throws Exception {
        List<String> paths = new ArrayList<>();
        for (Object extension : HostHttp.host().extensions()) {
            if (extension instanceof AbstractWebResourceProvider) {
                for (Atom client : ((AbstractWebResourceProvider) extension).clients()) {
                    paths.add(((Component) client).script(new RequestClient()).getPath());
                    paths.add(((Component) client).style(new RequestClient()).getPath());
                }
            }
        }
        paths.removeIf(String::isEmpty);
        assertEquals(13, paths.size());
        for (String path : paths) {
            assertTrue(path, HostHttp.text("GET", "/file?path=/" + path + "&type=plain", null, Map.of()).startsWith("/*"));
        }
    }

    /**
     * The management menu lists the plug-in's system options, each once with its text (no key),
     * its parent and the page it opens; the program's texts come from the bundle that its locale finder
     * names (here the error message of a Q&A session that does not exist); a session's parameters carry
     * the real name of a platform user.
     */
    @Test
    public void menuListsThePluginsOptionsAndTextsComeFromTheBundle() throws Exception {
        JSONArray menu = HostHttp.get("/management/menu").getJSONArray("data");
        assertEquals(menu.size(), menu.stream().map(entry -> ((JSONObject) entry).getString("id")).distinct().count());
        JSONObject dora = entry(menu, "plugin-dora-platform");
        assertEquals("Dora配置", dora.getString("text"));
        assertEquals("com/solberix/plugin/dora/web/fine-data-agent.main.js", dora.getJSONObject("page").getString("script"));
        JSONObject alias = entry(menu, "plugin-bi-intelligent-qa-config-alias");
        assertEquals("plugin-bi-intelligent-qa-config", alias.getString("parentId"));
        assertEquals(List.of(), menu.stream().map(entry -> ((JSONObject) entry).getString("text"))
                .filter(text -> text.contains("_")).collect(Collectors.toList()));
        assertEquals("The session does not exist or has expired.", HostHttp.post("/ai/conversation/session/close",
                Map.of("sessionId", "no-such-session")).getString("errorMsg"));
        HostHttp.post("/dora/users", Map.of("username", "dave", "realName", "Dave Stone", "password", "Secret#123",
                "userType", "agent_user", "enabled", true));
        assertTrue(ConversationContext.getBean(ParamProvider.class).getParams(UserAuthorityUtil.constructUserByUserName("dave"))
                .stream().anyMatch(param -> "$fine_display_name".equals(param.getKey()) && "Dave Stone".equals(param.getValue())));
    }

    /**
     * When the host's load monitor finds the load above HIGH, its load event reaches the
     * plug-in's SessionCacheMemoryTrigger, which drops the open Q&A sessions and the session caches.
     */
    @Test
    public void extremeLoadEventDropsTheSessionsAndCaches() throws Exception {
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

    /**
     * The start-up trigger's background start, once the database is there, schedules the
     * daily long-table clean, the monthly monitor clean and the daily user subject frequency,
     * before it reports the plug-in started.
     */
    @Test
    public void startSchedulesTheBackgroundJobs() throws Exception {
        HostHttp.host();
        assertTrue(ConversationStarter.conversationStarted());
        ConversationScheduleService schedules = ConversationContext.getBean(ConversationScheduleService.class);
        for (String job : List.of("AI_DailyLongTableCleanJob", "AI_MonitorRecordCleanJob", "AIConversationUserProfileGenerator_schedule")) {
            assertTrue(job, schedules.exist(job));
        }
    }
}
