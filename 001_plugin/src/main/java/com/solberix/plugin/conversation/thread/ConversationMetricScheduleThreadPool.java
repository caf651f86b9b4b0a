/*
 * Provides one single-threaded scheduled executor for metric jobs.
 */
package com.solberix.plugin.conversation.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ConversationMetricScheduleThreadPool implements ConversationThreadPool {

    /**
     * getExecutor returns this as ExecutorService, so a caller needing schedule methods must cast
     * it back to ScheduledExecutorService. Tasks run one at a time on the named thread.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "AIConversationMetricScheduleTread"));

    @Override
    public ExecutorService getExecutor() {
        return executorService;
    }
}
