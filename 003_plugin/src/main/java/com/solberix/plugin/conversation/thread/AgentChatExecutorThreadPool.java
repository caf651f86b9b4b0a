/*
 * Builds a bounded pool for agent chat tasks, clamping constructor arguments into values
 * ThreadPoolExecutor accepts, and reports configured and live sizes through getters. The public
 * constructor uses the defaults of 100 threads, 200 waiting tasks and a 30-second keep-alive. With
 * 100 threads busy and 200 tasks queued, the 301st pending task is rejected with
 * RejectedExecutionException.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AgentChatExecutorThreadPool implements ConversationThreadPool {
    static final int DEFAULT_CORE_POOL_SIZE = 100;
    static final int DEFAULT_MAXIMUM_POOL_SIZE = 100;
    static final int DEFAULT_QUEUE_CAPACITY = 200;
    static final long DEFAULT_KEEP_ALIVE_SECONDS = 30L;

    private final int queueCapacity;
    private final ThreadPoolExecutor executor;

    public AgentChatExecutorThreadPool() {
        this(DEFAULT_CORE_POOL_SIZE, DEFAULT_MAXIMUM_POOL_SIZE, DEFAULT_QUEUE_CAPACITY, DEFAULT_KEEP_ALIVE_SECONDS);
    }

    AgentChatExecutorThreadPool(int corePoolSize, int maximumPoolSize, int queueCapacity, long keepAliveSeconds) {
        // A negative capacity becomes 0, which createQueue turns into a direct hand-off queue.
        this.queueCapacity = Math.max(0, queueCapacity);
        int effectiveCorePoolSize = Math.max(1, corePoolSize);
        // ThreadPoolExecutor throws IllegalArgumentException when the maximum is below core, so
        // the maximum is raised to core; for example, (5, 2) yields core 5 and maximum 5.
        int effectiveMaximumPoolSize = Math.max(effectiveCorePoolSize, maximumPoolSize);
        long effectiveKeepAliveSeconds = Math.max(1L, keepAliveSeconds);
        this.executor = new ThreadPoolExecutor(
                effectiveCorePoolSize,
                effectiveMaximumPoolSize,
                effectiveKeepAliveSeconds,
                TimeUnit.SECONDS,
                createQueue(this.queueCapacity),
                new ThreadFactoryBuilder()
                        .setNameFormat("AgentChatExecutorThread-%d")
                        .setDaemon(false)
                        .build(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    public int getCorePoolSize() {
        return executor.getCorePoolSize();
    }

    public int getMaximumPoolSize() {
        return executor.getMaximumPoolSize();
    }

    /**
     * Returns the clamped capacity given at construction, not the space left in the live queue.
     */
    public int getQueueCapacity() {
        return queueCapacity;
    }

    public int getActiveCount() {
        return executor.getActiveCount();
    }

    public int getQueueSize() {
        return executor.getQueue().size();
    }

    private static BlockingQueue<Runnable> createQueue(int queueCapacity) {
        // LinkedBlockingQueue rejects a capacity of 0, so 0 uses a SynchronousQueue, which holds
        // nothing. A task is accepted only if a thread takes it at once. Otherwise a new thread
        // starts, up to the maximum, or the task is rejected.
        if (queueCapacity == 0) {
            return new SynchronousQueue<Runnable>();
        }
        return new LinkedBlockingQueue<Runnable>(queueCapacity);
    }
}
