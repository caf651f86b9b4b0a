/*
 * Holds one bounded executor for agent execution tasks, reached through getExecutor.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationAgentExecutorThreadPool implements ConversationThreadPool {

    /**
     * Work fills the 10 core threads, then the 500-slot queue, and only then up to 40 more
     * threads; once 550 tasks are running or waiting, a submit throws RejectedExecutionException.
     * Threads are non-daemon, so a live pool keeps the JVM running.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 50,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(500),
            new ThreadFactoryBuilder().setNameFormat("ConversationAgentExecutorThread-%d").setDaemon(false).build(),
            new ThreadPoolExecutor.AbortPolicy()
    );

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
