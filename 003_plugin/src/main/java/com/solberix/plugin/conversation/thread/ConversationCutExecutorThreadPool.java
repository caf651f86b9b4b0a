/*
 * Runs tasks on at most three threads fed by an unbounded queue, so submissions are never rejected
 * for lack of space; extra work simply waits.
 */
package com.solberix.plugin.conversation.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 三个核心线程、60s不活跃就销毁的线程池
 */
public class ConversationCutExecutorThreadPool implements ConversationThreadPool {
    private final ExecutorService executorService;

    public ConversationCutExecutorThreadPool() {
        // Every thread gets the same unnumbered name and inherits daemon status from the thread
        // that triggers its creation. The core timeout set next needs a keep-alive above zero,
        // which the 60 seconds provides.
        this.executorService = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> new Thread(r, "AIConversationCutExecutorThread"));
        ((ThreadPoolExecutor) executorService).allowCoreThreadTimeOut(true);
    }

    @Override
    public ExecutorService getExecutor() {
        return executorService;
    }
}
