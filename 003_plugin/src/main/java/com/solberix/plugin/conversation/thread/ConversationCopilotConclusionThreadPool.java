/*
 * Creates the executor behind the interface's default submit and execute, one instance per object,
 * with non-daemon numbered threads.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationCopilotConclusionThreadPool implements ConversationThreadPool {
    private final ExecutorService executor;

    public ConversationCopilotConclusionThreadPool() {
        // Threads beyond the 5 core ones start only after the 1000-slot queue fills. At most 10
        // then run, so the 1011th pending task is rejected. Each extra thread exits after 60
        // seconds idle.
        executor = new ThreadPoolExecutor(
                5,
                10,
                60,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000),
                new ThreadFactoryBuilder()
                        .setNameFormat("CopilotConclusionThreadPool-%d")
                        .setDaemon(false)
                        .build(),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
