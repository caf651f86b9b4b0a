/*
 * Runs submitted tasks one at a time, in submission order, on at most one named thread that ends
 * after ten idle seconds; the unbounded queue never rejects a task.
 */
package com.solberix.plugin.conversation.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationMetricTreadPool implements ConversationTreadPool {
    private final ExecutorService executorService = new ThreadPoolExecutor(0, 1,
            10L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> new Thread(r, "AIConversationMetricTread"));

    @Override
    public void submit(Runnable runnable) {
        executorService.submit(runnable);
    }

}
