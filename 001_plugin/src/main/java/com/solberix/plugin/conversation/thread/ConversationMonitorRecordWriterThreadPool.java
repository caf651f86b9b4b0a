/*
 * Holds one executor for monitor record writes, with a ceiling sized from the host's processors.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.third.guava.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConversationMonitorRecordWriterThreadPool implements ConversationThreadPool {

    /**
     * On 8 processors the ceiling is 40 threads, so up to 5040 tasks are held (2 core, 5000
     * queued, 38 extra) before AbortPolicy rejects. The processor count is read once, when the
     * pool is built.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2,
            Runtime.getRuntime().availableProcessors() * 5,
            30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(5000),
            new ThreadFactoryBuilder().setNameFormat("ConversationMonitorRecordThread-%d").setDaemon(false).build(),
            new ThreadPoolExecutor.AbortPolicy());

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }
}
