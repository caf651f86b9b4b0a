/*
 * Holds one bounded executor for calculation tasks, reached through getExecutor.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationBICalculationThreadPool implements ConversationThreadPool{

    /**
     * A burst of 700 tasks puts 10 on core threads, 500 in the queue and 90 on extra threads. The
     * last 100 submits throw RejectedExecutionException. Extra threads end after 30 idle seconds.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 100,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(500),
            new ThreadFactoryBuilder().setNameFormat("ConversationBICalculationThread-%d").setDaemon(false).build(),
            new ThreadPoolExecutor.AbortPolicy()
    );

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
