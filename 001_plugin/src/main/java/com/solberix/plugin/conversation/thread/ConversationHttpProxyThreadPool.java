/*
 * Holds one large bounded executor for proxied HTTP work, reached through getExecutor.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationHttpProxyThreadPool implements ConversationThreadPool{
    /**
     * This pool has 10 core threads, a maximum of 150, a 1000-slot queue and a 60-second
     * keep-alive. With 1200 tasks submitted at once, 10 run, 1000 wait and 140 run on extra
     * threads. AbortPolicy rejects the last 50.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(
            10,
            150,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1000),
            new ThreadFactoryBuilder().setNameFormat("ConversationHttpProxyThreadPool-%d").setDaemon(false).build(),
            new ThreadPoolExecutor.AbortPolicy()
            );

    @Override
    public ExecutorService getExecutor() {
        return executorService;
    }
}
