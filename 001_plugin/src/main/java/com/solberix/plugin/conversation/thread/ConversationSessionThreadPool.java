/*
 * Holds one fixed-size executor for session building, reached through getExecutor.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationSessionThreadPool implements ConversationThreadPool {
    /**
     * Core and maximum are both 10, so the pool never grows, and the 60-second keep-alive does not
     * retire core threads unless allowCoreThreadTimeOut is enabled. Once 10 tasks run and 1000
     * wait, further submits throw RejectedExecutionException.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(10, 10,
        60L, TimeUnit.SECONDS,
        new LinkedBlockingQueue<>(1000),
        new ThreadFactoryBuilder().setNameFormat("ConversationSessionThreadPool-%d").setDaemon(false).build(),
        new ThreadPoolExecutor.AbortPolicy()
    );

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
