/*
 * Holds one bounded executor for copilot tasks, reached through getExecutor.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationCopilotThreadPool implements ConversationThreadPool{

    /**
     * Core threads stay alive, while the 90 threads above the core 10 appear only when the
     * 500-slot queue is full and end after 30 idle seconds. Beyond 600 held tasks, AbortPolicy
     * throws RejectedExecutionException.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 100,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(500),
            new ThreadFactoryBuilder().setNameFormat("ConversationCopilotThread-%d").setDaemon(false).build(),
            new ThreadPoolExecutor.AbortPolicy()
    );

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
