/*
 * Holds one bounded executor for monitor read tasks, reached through getExecutor.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationMonitorReaderThreadPool implements ConversationThreadPool {

    /**
     * This pool has 5 core threads, a maximum of 10 and a 500-slot queue. Extra readers start only
     * once 500 tasks wait, so at most 510 tasks are held and the next submit throws
     * RejectedExecutionException.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 10,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(500),
            new ThreadFactoryBuilder().setNameFormat("ConversationMonitorReaderThread-%d").setDaemon(false).build(),
            new ThreadPoolExecutor.AbortPolicy()
    );

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
