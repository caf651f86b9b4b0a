package com.solberix.plugin;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertTrue;

/**
 * Group J (scheduled push): each controller checks the scheduled-task function point first, which
 * an unlicensed platform lacks.
 */
public class ScheduledPushJobsTest {

    private static void assertRefusedByTheScheduledTaskPoint(String refusal) {
        assertTrue(refusal, refusal.contains("function point 252"));
        assertTrue(refusal, refusal.contains("is not licensed"));
    }

    /**
     * J59: a subscription is refused.
     */
    @Test
    public void j59SubscriptionIsRefusedWithoutItsFunctionPoint() throws Exception {
        assertRefusedByTheScheduledTaskPoint(HostHttp.refusal("POST", "/ai/agent/scheduled/subscription",
                Map.of("agentId", "agent-1", "cron", "0 0 8 * * ?")));
    }

    /**
     * J60: the unread count of push notifications is refused.
     */
    @Test
    public void j60UnreadCountIsRefusedWithoutItsFunctionPoint() throws Exception {
        assertRefusedByTheScheduledTaskPoint(HostHttp.refusal("GET", "/ai/agent/scheduled/notification/unread-count", null));
    }

    /**
     * J61: a task's execution records are refused.
     */
    @Test
    public void j61ExecutionRecordsAreRefusedWithoutTheirFunctionPoint() throws Exception {
        assertRefusedByTheScheduledTaskPoint(HostHttp.refusal("GET", "/ai/agent/scheduled/execution/records/task-1", null));
    }
}
