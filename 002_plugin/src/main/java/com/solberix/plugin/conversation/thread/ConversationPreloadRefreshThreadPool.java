package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the preload refresh tasks of PreloadRefreshCoordinator. A refresh submits at most one task
 * each for subjects, metric sets, BI catalog tables and dashboards, so four threads let them run
 * side by side. Further refreshes queue behind them; a full queue rejects with AbortPolicy.
 */
public class ConversationPreloadRefreshThreadPool implements ConversationThreadPool {
    private final ThreadPoolExecutor executor;

    public ConversationPreloadRefreshThreadPool() {
        executor = new ThreadPoolExecutor(
                4,
                4,
                60,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(100),
                new ThreadFactoryBuilder()
                        .setNameFormat("ConversationPreloadRefreshThread-%d")
                        .setDaemon(false)
                        .build(),
                new ThreadPoolExecutor.AbortPolicy());
        // Idle core threads time out as well, so the pool holds no threads between refreshes.
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
