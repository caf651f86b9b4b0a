/*
 * Creates the executor behind the interface's default submit and execute, one instance per object,
 * with a non-daemon numbered thread.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DashboardIndexLearnThreadPool implements ConversationThreadPool {
    private final ThreadPoolExecutor executor;

    public DashboardIndexLearnThreadPool() {
        // A single thread runs tasks one at a time in queue order. One task running plus 1000
        // waiting means the 1002nd pending task is rejected. With core equal to maximum, the
        // keep-alive never applies.
        executor = new ThreadPoolExecutor(
                1,
                1,
                30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(1000),
                new ThreadFactoryBuilder()
                        .setNameFormat("DashboardIndexLearnThread-%d")
                        .setDaemon(false)
                        .build(),
                new ThreadPoolExecutor.AbortPolicy());
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
