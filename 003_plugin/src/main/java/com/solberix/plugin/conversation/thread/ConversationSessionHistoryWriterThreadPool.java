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
 * 会话消息写入线程池
 */
public class ConversationSessionHistoryWriterThreadPool implements ConversationThreadPool {
    private final ThreadPoolExecutor executor;

    public ConversationSessionHistoryWriterThreadPool() {
        // The maximum is read once from the processor count; for example, 8 processors give 40
        // threads. Threads beyond 2 start only after 5000 tasks are queued, so on that machine the
        // 5041st pending task is rejected.
        executor = new ThreadPoolExecutor(
                2,
                Runtime.getRuntime().availableProcessors() * 5,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(5000),
                new ThreadFactoryBuilder()
                        .setNameFormat("ConversationSessionHistoryWriterThread-%d")
                        .setDaemon(false)
                        .build(),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
