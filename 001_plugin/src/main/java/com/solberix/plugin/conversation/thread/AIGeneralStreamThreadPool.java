/*
 * Holds one bounded executor for streaming work, reached through getExecutor.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AIGeneralStreamThreadPool implements ConversationThreadPool {

    /**
     * Ten core threads take tasks first, then 500 queue, and only then do up to 90 more threads
     * start; with 600 tasks running or waiting, the next submit throws RejectedExecutionException,
     * and extra threads stop after 30 idle seconds.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 100,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(500),
            new ThreadFactoryBuilder().setNameFormat("AIGeneralStreamThread-%d").setDaemon(false).build(),
            new ThreadPoolExecutor.AbortPolicy()
    );

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
