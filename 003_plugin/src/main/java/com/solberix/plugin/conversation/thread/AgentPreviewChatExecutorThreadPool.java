/*
 * Holds one fixed pool of 100 non-daemon threads for agent preview chat work. The interface's
 * default submit, execute and shutdown all act on this pool through getExecutor.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AgentPreviewChatExecutorThreadPool implements ConversationThreadPool {
    private static final int CORE_POOL_SIZE = 100;
    private static final int MAXIMUM_POOL_SIZE = 100;
    private static final int QUEUE_CAPACITY = 200;
    private static final long KEEP_ALIVE_SECONDS = 30L;

    /**
     * Core and maximum are both 100 and core threads are not set to time out, so the keep-alive
     * never reclaims a thread. Up to 200 tasks wait, and the 301st pending task is rejected.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY),
            new ThreadFactoryBuilder()
                    .setNameFormat("AgentPreviewChatExecutorThread-%d")
                    .setDaemon(false)
                    .build(),
            new ThreadPoolExecutor.AbortPolicy());

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
