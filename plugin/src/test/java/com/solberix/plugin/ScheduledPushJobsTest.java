package com.solberix.plugin;

import com.solberix.plugin.conversation.config.SolbeRixAddressConfig;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionTargetBean;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.ChannelType;
import com.solberix.plugin.dora.agent.bean.enums.PushFrequency;
import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;
import com.solberix.plugin.dora.agent.bean.enums.TargetType;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushExecutionRecordService;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushExecutorService;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushNotificationService;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushTaskService;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushExecutionRecordDTO;
import host.HostStart;
import org.junit.Test;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Scheduled push: each controller checks the scheduled-task function point first, which
 * an unlicensed platform lacks.
 */
public class ScheduledPushJobsTest {

    private static void assertRefusedByTheScheduledTaskPoint(String refusal) {
        assertTrue(refusal, refusal.contains("function point 252"));
        assertTrue(refusal, refusal.contains("is not licensed"));
    }

    /**
     * A subscription is refused.
     */
    @Test
    public void subscriptionIsRefusedWithoutItsFunctionPoint() throws Exception {
        assertRefusedByTheScheduledTaskPoint(HostHttp.refusal("POST", "/ai/agent/scheduled/subscription",
                Map.of("agentId", "agent-1", "cron", "0 0 8 * * ?")));
    }

    /**
     * The unread count of push notifications is refused.
     */
    @Test
    public void unreadCountIsRefusedWithoutItsFunctionPoint() throws Exception {
        assertRefusedByTheScheduledTaskPoint(HostHttp.refusal("GET", "/ai/agent/scheduled/notification/unread-count", null));
    }

    /**
     * A task's execution records are refused.
     */
    @Test
    public void executionRecordsAreRefusedWithoutTheirFunctionPoint() throws Exception {
        assertRefusedByTheScheduledTaskPoint(HostHttp.refusal("GET", "/ai/agent/scheduled/execution/records/task-1", null));
    }

    /**
     * A due task (its quartz job's call of the executor) is run by the agent core's job, whose
     * callback delivers the answer on each channel: on the platform, in a conversation of the
     * user's own with one unread push more; an IM channel whose bot binding does not exist fails
     * alone.
     */
    @Test
    public void dueTaskIsDeliveredOnEachChannel() throws Exception {
        ScheduledPushNotificationService notifications = ConversationContext.getBean(ScheduledPushNotificationService.class);
        int unread = notifications.countUnread(adminId());
        ScheduledPushExecutionRecordDTO record = runTask(PushChannel.builder().type(ChannelType.PLATFORM).build(),
                PushChannel.builder().type(ChannelType.IM).bindingId("no-such-binding").channelType("WECOM").build());
        assertEquals(ScheduledPushExecutionStatus.SUCCESS, target(record, TargetType.PLATFORM_USER).getStatus());
        ScheduledPushExecutionTargetBean im = target(record, TargetType.WECOM_USER);
        assertEquals(ScheduledPushExecutionStatus.FAILURE, im.getStatus());
        assertEquals("IM bot binding not found", im.getErrorMessage());
        assertEquals(unread + 1, notifications.countUnread(adminId()));
    }

    /**
     * The agent core's callback is matched to its batch by the job, and a callback for that
     * batch without the token handed to the agent core is refused.
     */
    @Test
    public void callbackSettlesItsBatchOnlyWithItsToken() throws Exception {
        ScheduledPushExecutionRecordDTO record = runTask(PushChannel.builder().type(ChannelType.PLATFORM).build());
        assertEquals(ScheduledPushExecutionStatus.SUCCESS, record.getStatus());
        String refusal = HostHttp.refusal("POST", "/external/api/scheduled/push/jobs/callback", Map.of("jobId", "forged-job",
                "executionId", record.getTaskId() + "-" + record.getExecutionTime(), "status", "FAILURE"));
        assertTrue(refusal, refusal.contains("Scheduled push callback token is invalid"));
    }

    /**
     * The administrator's agent pushes leave out a task addressed to another user whose id
     * holds the administrator's id.
     */
    @Test
    public void userTasksLeaveOutAnotherUsersTask() throws Exception {
        ScheduledPushTaskBean task = createTask(adminId() + "-2", PushChannel.builder().type(ChannelType.PLATFORM).build());
        assertEquals(List.of(), ConversationContext.getBean(ScheduledPushTaskService.class).queryUserTasks(null, task.getAgentId(),
                UserAuthorityUtil.constructUserByUserName("admin"), Locale.ENGLISH));
    }

    /**
     * A task whose two channels reach the same user on the platform keeps one record for that user,
     * and its run settles.
     */
    @Test
    public void userReachedTwiceOnThePlatformGetsOneRecord() throws Exception {
        ScheduledPushExecutionRecordDTO record = runTask(PushChannel.builder().type(ChannelType.PLATFORM).build(),
                PushChannel.builder().type(ChannelType.PLATFORM).build());
        assertEquals(ScheduledPushExecutionStatus.SUCCESS, record.getStatus());
        assertEquals(1, ConversationContext.getBean(ScheduledPushExecutionRecordService.class)
                .findTargetsByBatchId(record.getId()).size());
    }

    private static String adminId() throws Exception {
        HostHttp.host();
        return UserAuthorityUtil.constructUserByUserName("admin").getUserId();
    }

    /**
     * Runs a new daily task of a new agent for the administrator on the channels, as its quartz job
     * does, and waits for the agent core's callback to settle its execution record.
     */
    private static ScheduledPushExecutionRecordDTO runTask(PushChannel... channels) throws Exception {
        SolbeRixAddressConfig.getInstance().setSolbeRixAddress("http://localhost:" + HostHttp.host().port() + HostStart.CONTEXT_PATH);
        ScheduledPushTaskBean task = createTask(adminId(), channels);
        String taskId = ConversationContext.getBean(ScheduledPushTaskService.class).findAgentPushTasksByAgentId(task.getAgentId())
                .get(0).getId();
        ConversationContext.getBean(ScheduledPushExecutorService.class).executeTask(taskId);
        ScheduledPushExecutionRecordService records = ConversationContext.getBean(ScheduledPushExecutionRecordService.class);
        for (int i = 0; i < 100; i++) {
            ScheduledPushExecutionRecordDTO record = records.queryExecutionRecords(taskId, 1, 1).getItems().get(0);
            if (record.getStatus() != ScheduledPushExecutionStatus.RUNNING) {
                return records.getExecutionRecord(record.getId());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the execution of task " + taskId + " was not settled");
    }

    /** Creates, as the administrator, a daily task of a new agent for the user on the channels. */
    private static ScheduledPushTaskBean createTask(String userId, PushChannel... channels) throws Exception {
        ScheduledPushTaskBean task = new ScheduledPushTaskBean();
        task.setAgentId(HostHttp.post("/dora/config/agents/create", Map.of()).getJSONObject("data").getString("id"));
        task.setTaskName("Sales digest");
        task.setTaskPrompt("Total amount by region");
        task.setPushFrequency(PushFrequency.DAILY);
        task.setCronExpression("0 0 3 * * ?");
        task.setChannels(List.of(channels));
        task.setUserIds(List.of(userId));
        ConversationContext.getBean(ScheduledPushTaskService.class)
                .createAgentPush(task, UserAuthorityUtil.constructUserByUserName("admin"), Locale.ENGLISH);
        return task;
    }

    private static ScheduledPushExecutionTargetBean target(ScheduledPushExecutionRecordDTO record, TargetType type) {
        return ConversationContext.getBean(ScheduledPushExecutionRecordService.class).findTargetsByBatchId(record.getId()).stream()
                .filter(target -> type == target.getTargetType()).findFirst().orElseThrow();
    }
}
