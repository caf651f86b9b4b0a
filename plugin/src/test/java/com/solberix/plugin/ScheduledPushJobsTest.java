package com.solberix.plugin;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Group J (scheduled push): every entry checks the scheduled-task function point first.
 */
public class ScheduledPushJobsTest {

    /**
     * J60: the unread count of push notifications is refused on an unlicensed platform by the
     * scheduled-task function point.
     */
    @Test
    public void j60UnreadCountIsRefusedWithoutItsFunctionPoint() throws Exception {
        String refusal = HostHttp.refusal("GET", "/ai/agent/scheduled/notification/unread-count", null);
        assertTrue(refusal, refusal.contains("function point 252"));
        assertTrue(refusal, refusal.contains("is not licensed"));
    }
}
