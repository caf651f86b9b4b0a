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
 * 组件取数并发
 */
public class ChatDashboardWidgetCalculateThreadPool implements ConversationThreadPool {
    private final ExecutorService executor;

    public ChatDashboardWidgetCalculateThreadPool() {
        // Threads beyond the 10 core ones start only after the 1000-slot queue fills. Up to 30
        // threads may then run, so the 1031st pending task is rejected. Each extra thread exits
        // after 60 seconds idle.
        executor = new ThreadPoolExecutor(
                10,
                30,
                60,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000),
                new ThreadFactoryBuilder()
                        .setNameFormat("ChatDashboardWidgetCalculateThreadPool-%d")
                        .setDaemon(false)
                        .build(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
