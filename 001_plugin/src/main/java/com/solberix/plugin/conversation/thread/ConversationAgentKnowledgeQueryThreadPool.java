/*
 * Holds one bounded executor for knowledge-query tasks, handed out by getExecutor.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationAgentKnowledgeQueryThreadPool implements ConversationThreadPool {

    /**
     * This pool has 10 core threads, a maximum of 50 and a 500-slot queue. Extra threads start
     * only when the queue is full, so at most 550 tasks are held before AbortPolicy rejects. Idle
     * extra threads exit after 30 seconds.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 50,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(500),
            new ThreadFactoryBuilder().setNameFormat("ConversationAgentKnowledgeQueryThreadPool-%d").setDaemon(false).build(),
            new ThreadPoolExecutor.AbortPolicy()
    );

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

}
