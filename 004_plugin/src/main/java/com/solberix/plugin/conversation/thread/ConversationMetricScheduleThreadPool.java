/*
 * Runs each submitted task on one named thread, at once and then once a day; if a run throws, that
 * task's later runs are cancelled.
 */
package com.solberix.plugin.conversation.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConversationMetricScheduleThreadPool implements ConversationTreadPool {
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "AIConversationMetricScheduleTread")
    );

    @Override
    public void submit(Runnable runnable) {
        executorService.scheduleAtFixedRate(runnable, 0, 1, TimeUnit.DAYS);
    }

}
