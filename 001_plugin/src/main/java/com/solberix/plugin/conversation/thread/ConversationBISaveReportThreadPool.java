/*
 * Holds a small executor that runs report saves on a single core thread until its queue fills.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationBISaveReportThreadPool implements ConversationThreadPool{

    /**
     * One core thread takes saves in submission order while the 500-slot queue has room. Only a
     * full queue starts up to 4 more threads, after which the 506th held task is rejected by
     * AbortPolicy.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 5,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(500),
            new ThreadFactoryBuilder().setNameFormat("ConversationBISaveReportThread-%d").setDaemon(false).build(),
            new ThreadPoolExecutor.AbortPolicy()
    );

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
