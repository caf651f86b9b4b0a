/*
 * Runs metric tasks one at a time on at most one thread.
 */
package com.solberix.plugin.conversation.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationMetricThreadPool implements ConversationThreadPool {
    /**
     * With zero core threads and an unbounded queue, each task is queued, and a worker is started
     * only when none exists. The pool never grows past one thread, and that worker exits after 10
     * idle seconds.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> new Thread(r, "AIConversationMetricTread"));

    @Override
    public ExecutorService getExecutor() {
        return executorService;
    }
}
