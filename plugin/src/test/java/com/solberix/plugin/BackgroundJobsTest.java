package com.solberix.plugin;

import com.alibaba.fastjson2.JSONObject;
import com.fr.io.utils.ResourceIOUtils;
import com.solberix.plugin.ai.base.repository.SubjectUserCountRepo;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.schedule.DailyLongTableCleanJob;
import com.solberix.plugin.conversation.schedule.MonitorRecordCleanScheduleJob;
import com.solberix.plugin.conversation.service.SubjectMonitorQueryService;
import com.solberix.plugin.conversation.user.task.ConversationUserSubjectFrequencyTask;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.datacenter.schedule.SubjectPreloadScheduleJob;
import com.solberix.plugin.dora.auth.support.DoraAuthBuiltinSyncSupport;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Scheduled/background jobs, each run as its scheduler fires it.
 */
public class BackgroundJobsTest {

    /**
     * The long-table clean, on unless switched off, counts each of its tables against the
     * clean threshold (the platform's log shows the count of each table).
     */
    @Test
    public void longTableCleanCountsItsTables() throws Exception {
        HostHttp.host();
        PrintStream platformLog = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            new DailyLongTableCleanJob().run(null, null);
        } finally {
            System.setErr(platformLog);
        }
        String text = log.toString(StandardCharsets.UTF_8);
        for (String table : new String[]{"fine_ai_query_record", "fine_ai_subject_disam", "fine_ai_subject_word", "fine_ai_subjectuser_count"}) {
            assertTrue(text, text.contains("The rows of table " + table + " is under threshold"));
        }
    }

    /**
     * The user subject frequency counts each user's questions on each subject asked in the
     * last 30 days: one dashboard question more is one more in admin's count.
     */
    @Test
    public void userSubjectFrequencyCountsTheNewQuestion() throws Exception {
        SubjectUserCountRepo counts = ConversationContext.getBean(SubjectUserCountRepo.class);
        askAndWaitForItsRecord("quantity by product, counted");
        String admin = UserAuthorityUtil.constructUserByUserName("admin").getUserId();
        new ConversationUserSubjectFrequencyTask().run(null, null);
        long before = counts.findBySubjectIdAndUserId("CHAT_DASHBOARD_SUBJECT_ID", admin).getCount();
        askAndWaitForItsRecord("amount by region, counted");
        new ConversationUserSubjectFrequencyTask().run(null, null);
        assertEquals(before + 1, (long) counts.findBySubjectIdAndUserId("CHAT_DASHBOARD_SUBJECT_ID", admin).getCount());
    }

    /**
     * Asks a dashboard question and waits until the monitor, which records it in the background,
     * holds it.
     */
    private static void askAndWaitForItsRecord(String query) throws Exception {
        Map<String, Object> all = Map.of("filters", List.of(), "sorts", List.of());
        int before = HostHttp.post("/ai/conversation/monitor/detail/count", all).getJSONObject("data").getIntValue("totalCount");
        ChatDashboardJobsTest.refusedDashboardSearch(query);
        for (int i = 0; i < 50 && HostHttp.post("/ai/conversation/monitor/detail/count", all).getJSONObject("data")
                .getIntValue("totalCount") == before; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * The monthly monitor clean removes the result images kept before last month and keeps
     * the newer ones.
     */
    @Test
    public void monitorImagesBeforeLastMonthAreCleaned() throws Exception {
        HostHttp.host();
        SubjectMonitorQueryService monitor = ConversationContext.getBean(SubjectMonitorQueryService.class);
        monitor.persistImage("old-image", "data:image/png;base64,b2xk", "no-session");
        monitor.persistImage("new-image", "data:image/png;base64,bmV3", "no-session");
        assertTrue(new File(ResourceIOUtils.getRealPath("assets/ai/conversation/image/old-image"))
                .setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(70)));
        new MonitorRecordCleanScheduleJob().run(null, null);
        assertEquals("data:image/png;base64,bmV3", monitor.getImage("new-image"));
        assertFalse(ResourceIOUtils.exist("assets/ai/conversation/image/old-image"));
    }

    /**
     * The monthly monitor clean keeps the corporate style icon, whose folder sits beneath
     * the result images.
     */
    @Test
    public void corporateStyleIconOutlivesTheImageClean() throws Exception {
        HostHttp.host();
        HostHttp.post("/ai/config/home/corp/style/save", Map.of("name", "Solberix", "welcomeTitle", "Hello",
                "welcomeMessage", "Ask me", "icon", "data:image/png;base64,aWNvbg=="));
        assertTrue(new File(ResourceIOUtils.getRealPath("assets/ai/conversation/image/icon"))
                .setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(70)));
        new MonitorRecordCleanScheduleJob().run(null, null);
        assertEquals("data:image/png;base64,aWNvbg==", HostHttp.get("/ai/config/home/corp/style").getJSONObject("data").getString("icon"));
    }

    /**
     * The data center's periodic preload refreshes the subjects and records when it ran.
     */
    @Test
    public void subjectPreloadRecordsItsRun() throws Exception {
        HostHttp.host();
        long start = System.currentTimeMillis();
        new SubjectPreloadScheduleJob().run(null, null);
        assertTrue(HostHttp.get("/dora/dc/subject/preload/config").getJSONObject("data").getLongValue("lastRefreshTime") >= start);
    }

    /**
     * The super-admin sync gives the super-admin role to the platform's administrators
     * alone: a user given it by hand loses it on the next run, admin keeps it.
     */
    @Test
    public void superAdminRoleFollowsThePlatformAdministrators() throws Exception {
        String userId = HostHttp.post("/dora/users", Map.of("username", "sync-user", "realName", "sync-user",
                "password", "Secret#123", "userType", "agent_user", "enabled", true)).getJSONObject("data").getString("id");
        String superAdmin = HostHttp.get("/dora/config/auth/roles").getJSONArray("data").stream()
                .map(JSONObject.class::cast).filter(role -> "super_admin".equals(role.getString("roleCode")))
                .findFirst().orElseThrow().getString("id");
        HostHttp.post("/dora/config/auth/user/roles", Map.of("userId", userId, "roleIds", List.of(superAdmin)));
        new DoraAuthBuiltinSyncSupport.DoraAuthSuperAdminSyncJob().run(null, null);
        assertEquals("unassigned", HostHttp.get("/dora/users?keyword=sync-user").getJSONObject("data")
                .getJSONArray("items").getJSONObject(0).getString("userType"));
        assertTrue(HostHttp.get("/dora/config/auth/current-user/capabilities").getJSONObject("data").getBooleanValue("superAdmin"));
    }
}
