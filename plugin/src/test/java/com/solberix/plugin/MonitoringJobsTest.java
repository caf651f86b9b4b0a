/*
 * Checks the conversation monitor, audit log and usage statistics over HTTP. Plain
 * HostHttp.get/post calls act as admin, and HostHttp.agentUser headers act as a user who holds
 * only the Q&A right. The tests on another user's records write admin's records directly through
 * the DAO and the repository in this process, then check that the Q&A user's deletes leave them in
 * place and that admin's deletes succeed. The other tests feed in an IM record, a key creation or
 * a refused dashboard question and then look for it in the logs, the ranking or the monitor.
 */
package com.solberix.plugin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.conversation.bean.session.SubjectSentenceDisambiguationBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.monitor.MonitorConfirmableWordDAO;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.repository.SubjectDisambiguationRepo;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Monitoring/audit.
 */
public class MonitoringJobsTest {

    /**
     * The users with a per-user preference memory are listed a page at a time, and a user's
     * confirmed records are saved.
     */
    @Test
    public void preferenceUsersArePagedAndRecordsSaved() throws Exception {
        // Asks for the second page with an empty keyword; hasPrev is true because page 1 exists
        // before it.
        JSONObject page = HostHttp.get("/ai/conversation/monitor/user/preference/users?page=2&keyWord=").getJSONObject("data");
        assertEquals(2, page.getIntValue("pageNo"));
        assertTrue(page.getBooleanValue("hasPrev"));
        // Admin saves for itself with an empty disambiguation list, and the save answers true.
        assertTrue(HostHttp.post("/ai/conversation/monitor/user/preference/confirm/record/save", Map.of("userId", "admin",
                "subjectIds", List.of("sample_sales_subject"), "disambiguationBeanList", List.of())).getBooleanValue("data"));
    }

    /**
     * A user with the Q&A right alone saves no confirmed records for another user.
     */
    @Test
    public void qaUserSavesNoRecordsForAnotherUser() throws Exception {
        // Headers of a user who holds the Q&A right alone.
        Map<String, String> clerk = HostHttp.agentUser("clerk-28");
        JSONObject answer = HostHttp.call("POST", "/ai/conversation/monitor/user/preference/confirm/record/save",
                Map.of("userId", "admin", "subjectIds", List.of("sample_sales_subject"), "disambiguationBeanList", List.of()),
                clerk);
        // The refusal is not raised as an error: there is no errorCode, and data is simply false.
        assertNull(answer.getString("errorCode"));
        assertFalse(answer.getBooleanValue("data"));
    }

    /**
     * A user with the Q&A right alone deletes neither the confirmed records nor the subject
     * records of another user, on the preference page or from their own chat session, while an
     * administrator deletes them on the preference page. (The stand-ins' questions leave no word
     * to confirm, so admin's records are stored as a confirmation stores them.)
     */
    @Test
    public void qaUserDeletesNoRecordsOfAnotherUser() throws Exception {
        Map<String, String> clerk = HostHttp.agentUser("monitor-clerk-47");
        // Records are keyed by user id, not by name, so admin's id is resolved in-process.
        String admin = UserAuthorityUtil.constructUserByUserName("admin").getUserId();
        // The confirmed word is stored under admin's id, as a confirmation would store it; this
        // entity is the record that the delete calls below target.
        MonitorConfirmableWordEntity word = new MonitorConfirmableWordEntity("q-47", "sample_sales_subject", "UNPROCESSED", 0L,
                "takings", "METRIC", false, admin, "sample_sales", "amount", "Amount", null);
        word.setModelId("sample_sales");
        // The DAO write runs inside a DML action; the lambda returns null because the action gives
        // no result the test needs.
        ConversationDBAccessorManager.getDbAccessor().runDMLAction(dao -> {
            dao.getDAO(MonitorConfirmableWordDAO.class).add(word);
            return null;
        });
        // The subject sentence record is saved through the repository bean taken from the
        // conversation context, again under admin's id.
        SubjectDisambiguationRepo sentences = ConversationContext.getBean(SubjectDisambiguationRepo.class);
        sentences.saveSentenceDisambiguationList(List.of(new SubjectSentenceDisambiguationBean("takings by territory",
                "sample_sales_subject", admin)));
        // Both request bodies name admin as the owner, and the same bodies go to the clerk's calls
        // and to admin's calls, so only the caller differs between them.
        Map<String, Object> records = Map.of("userId", admin, "disambiguationBeanList", List.of(Map.of("word", "takings",
                "userId", admin, "subjectId", "sample_sales_subject", "modelId", "sample_sales")));
        Map<String, Object> subjectRecords = Map.of("userId", admin, "subjectSentenceDisambiguationBeans", List.of(Map.of(
                "sentence", "takings by territory", "userId", admin, "subjectId", "sample_sales_subject")));
        String confirmed = "/ai/conversation/monitor/user/preference/confirm/records/delete";
        String subjects = "/ai/conversation/monitor/user/preference/tag/subject/disambiguate/delete";
        // On the preference page, the clerk's deletes both answer false.
        assertFalse(HostHttp.call("POST", confirmed, records, clerk).getBooleanValue("data"));
        assertFalse(HostHttp.call("POST", subjects, subjectRecords, clerk).getBooleanValue("data"));
        // Copies the clerk's headers and adds a chat session opened on the sample subject, so the
        // session delete endpoints run as the clerk's own chat.
        Map<String, String> chat = new HashMap<>(clerk);
        chat.put("chatSessionId", HostHttp.call("POST", "/ai/conversation/open/session/subject/sample_sales_subject", null, clerk)
                .getJSONObject("data").getString("chatSessionId"));
        // The answers of these session deletes are not checked; the effect is checked by the
        // counts below.
        HostHttp.call("POST", "/ai/conversation/session/disambiguate/delete", records, chat);
        HostHttp.call("POST", "/ai/conversation/session/subject/disambiguate/delete", subjectRecords, chat);
        // After all four of the clerk's attempts, admin still has exactly one confirmed record and
        // one sentence record.
        assertEquals(1, HostHttp.get("/ai/conversation/monitor/user/preference/subject/confirm/records?subjectId=sample_sales_subject"
                + "&userId=" + admin).getJSONArray("data").size());
        assertEquals(1, sentences.findSentenceDisambiguationByUserIdAndSubjectIds(admin, List.of("sample_sales_subject")).size());
        // Admin's deletes run last, so the counts above still see the records; both answer true.
        assertTrue(HostHttp.post(confirmed, records).getBooleanValue("data"));
        assertTrue(HostHttp.post(subjects, subjectRecords).getBooleanValue("data"));
    }

    /**
     * The users with the Q&A right are the platform's users that the sample data set grants
     * its rights (admin), and admin's subjects hold the preloaded sample subject; a keyword that
     * matches no user finds none.
     */
    @Test
    public void qaUsersAndTheirSubjectsComeFromTheSampleRights() throws Exception {
        // Saves a preload config holding the sample subject, with limits of 10 and a one-day
        // update frequency, before the users are listed.
        HostHttp.post("/ai/config/preload/save", Map.of("subjectNumLimit", 10, "autoUpdateFrequency", Map.of("frequency", 1,
                "unit", "DAY"), "subjects", List.of(Map.of("subjectId", "sample_sales_subject")), "dcNodes", List.of(),
                "dcFieldPreloadConfigList", List.of(), "dashboardNumLimit", 10, "dashboardNodes", List.of()));
        JSONArray users = HostHttp.get("/ai/conversation/monitor/user/preference/users?page=1&keyWord=").getJSONObject("data")
                .getJSONArray("users");
        // Exactly one Q&A user is listed, and it is admin.
        assertEquals(1, users.size());
        assertEquals("admin", users.getJSONObject(0).getString("userName"));
        assertTrue(HostHttp.get("/ai/conversation/monitor/user/preference/subjects?userId=" + users.getJSONObject(0).getString("id"))
                .getJSONArray("data").stream().map(JSONObject.class::cast)
                .anyMatch(subject -> "sample_sales_subject".equals(subject.getString("subjectId"))));
        // A keyword that matches no user gives an empty page, not an error.
        assertEquals(0, HostHttp.get("/ai/conversation/monitor/user/preference/users?page=1&keyWord=nobody-28")
                .getJSONObject("data").getJSONArray("users").size());
    }

    /**
     * A change made through the configuration pages is found in the audit log.
     */
    @Test
    public void keyCreationIsAudited() throws Exception {
        // Creating the key through the config endpoint is the change that the audit log should
        // record.
        String id = HostHttp.post("/dora/config/openclaw/key/create", Map.of("name", "audited-key",
                "permissionCodes", List.of("openclaw:agents:list"))).getJSONObject("data").getString("id");
        // Filters by object type and by the keyword "audited", which is part of the key's name;
        // the assertion of one item holds only if no other matching key entry is in the log.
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

    /**
     * An agent's query reported from an IM channel shows in the interaction logs and in the
     * usage ranking with its tokens.
     */
    @Test
    public void agentQueryIsInTheLogsAndTheRanking() throws Exception {
        // Binds the Teams identity teams-89 to admin, so that the record posted below with userId
        // teams-89 is reported against admin.
        HostHttp.post("/external/api/im/config/user-mapping/bind",
                Map.of("channelType", "TEAMS", "externalIdentity", "teams-89", "doraUserName", "admin"));
        HostHttp.post("/external/api/im/config/user/match/mode", Map.of("channelType", "TEAMS", "matchMode", "MANUAL"));
        HostHttp.post("/external/api/im/monitor/records", Map.of("channelType", "TEAMS", "queryId", "q-89",
                "sessionId", "s-89", "agentId", "agent-89", "agentName", "Stock bot", "userId", "teams-89",
                "query", "stock by product", "status", "success", "createdAt", System.currentTimeMillis(), "totalTokens", 42));
        // The interaction log of agent-89 holds just the one record, with the posted query id and
        // query text.
        JSONArray logs = HostHttp.post("/dora/agent/interaction/logs/list", Map.of("agentId", "agent-89", "page", 1,
                "pageSize", 10)).getJSONObject("data").getJSONArray("items");
        assertEquals(1, logs.size());
        assertEquals("q-89", logs.getJSONObject(0).getString("id"));
        assertEquals("stock by product", logs.getJSONObject(0).getString("query"));
        // The ranking entry for agent-89 takes its name, count and tokens from that single record:
        // "Stock bot", 1 query and 42 tokens.
        JSONObject ranked = HostHttp.post("/dora/agent/dashboard/overview", Map.of()).getJSONObject("data")
                .getJSONObject("usageRanking").getJSONArray("items").stream().map(JSONObject.class::cast)
                .filter(item -> "agent-89".equals(item.getString("agentId"))).findFirst().orElseThrow();
        assertEquals("Stock bot", ranked.getString("agentName"));
        assertEquals(1, ranked.getIntValue("queryCount"));
        assertEquals(42, ranked.getIntValue("totalTokens"));
    }

    /**
     * A dashboard question, though refused, is recorded: the monitor's count grows by one
     * and its detail lists the question as the user's.
     */
    @Test
    public void refusedDashboardQuestionIsInTheMonitor() throws Exception {
        // Empty filters and sorts count every record in the monitor.
        Map<String, Object> all = Map.of("filters", List.of(), "sorts", List.of());
        int before = HostHttp.post("/ai/conversation/monitor/detail/count", all).getJSONObject("data").getIntValue("totalCount");
        ChatDashboardJobsTest.refusedDashboardSearch("stock by product, monitored");
        // the record is written in the background
        JSONObject record = null;
        // Polls up to 50 times, the first immediately and then every 100 ms, about 4.9 s in all;
        // if the record never appears it stays null and the assertions below fail.
        for (int i = 0; i < 50 && record == null; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            record = HostHttp.post("/ai/conversation/monitor/detail", Map.of("filters", List.of(), "sorts", List.of(),
                    "pagination", Map.of("page", 1, "pageSize", 100))).getJSONObject("data").getJSONArray("queryRecords")
                    .stream().map(JSONObject.class::cast).filter(item -> "stock by product, monitored".equals(item.getString("sentence")))
                    .findFirst().orElse(null);
        }
        // Requires only that the total is larger than before, so records written by other calls in
        // the meantime don't break the check.
        assertTrue(before < HostHttp.post("/ai/conversation/monitor/detail/count", all).getJSONObject("data")
                .getIntValue("totalCount"));
        // The recorded question is stored as a dashboard query made by admin.
        assertEquals("DASHBOARD", record.getString("queryType"));
        assertEquals("admin", record.getString("userName"));
    }
}
