/*
 * Creates the executor behind the interface's default submit and execute, one instance per object,
 * with non-daemon numbered threads.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ReportSectionTaskExecutorThreadPool implements ConversationThreadPool {
    private final ThreadPoolExecutor executor;

    public ReportSectionTaskExecutorThreadPool() {
        // Threads beyond the 10 core ones start only after 500 tasks are queued. Up to 100 may
        // then run, so the 601st pending task is rejected. Each extra thread exits after 30
        // seconds idle.
        executor = new ThreadPoolExecutor(
                10,
                100,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(500),
                new ThreadFactoryBuilder()
                        .setNameFormat("ReportSectionTaskExecutorThread-%d")
                        .setDaemon(false)
                        .build(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
