/*
 * Holds one small bounded executor for search tasks, reached through getExecutor.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationDCSearchThreadPool implements ConversationThreadPool{

    /**
     * Three core threads share a 500-slot queue, so searches wait rather than widen the pool. Two
     * more threads start only on a full queue, and the 506th held task is rejected.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 5,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(500),
            new ThreadFactoryBuilder().setNameFormat("ConversationDCSearchThreadPool-%d").setDaemon(false).build(),
            new ThreadPoolExecutor.AbortPolicy()
    );
    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
