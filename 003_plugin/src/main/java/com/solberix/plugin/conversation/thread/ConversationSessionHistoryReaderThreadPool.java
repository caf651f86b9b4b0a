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

/**
 * 会话历史读取线程池
 */
public class ConversationSessionHistoryReaderThreadPool implements ConversationThreadPool {
    private final ThreadPoolExecutor executor;

    public ConversationSessionHistoryReaderThreadPool() {
        // Threads beyond the 5 core ones start only after 500 tasks are queued. At most 10 then
        // run, so the 511th pending task is rejected. Each extra thread exits after 30 seconds
        // idle.
        executor = new ThreadPoolExecutor(
                5,
                10,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(500),
                new ThreadFactoryBuilder()
                        .setNameFormat("ConversationSessionHistoryReaderThread-%d")
                        .setDaemon(false)
                        .build(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
