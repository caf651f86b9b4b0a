/*
 * Gives subject edit tasks their own executor, reached through getExecutor.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 单线程任务
 */
public class ConversationSubjectEditThreadPool implements ConversationThreadPool {
    /**
     * The queue is unbounded, so it does not fill and the second permitted thread is not started.
     * The core thread takes tasks in FIFO order, and with no handler given, the default
     * AbortPolicy applies.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(
            1,
            2,
            10L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new ThreadFactoryBuilder().setNameFormat("ConversationSubjectEditThread-%d").setDaemon(false).build()
    );

    @Override
    public ExecutorService getExecutor() {
        return executorService;
    }
}
