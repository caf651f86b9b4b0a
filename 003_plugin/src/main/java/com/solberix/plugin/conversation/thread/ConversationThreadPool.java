/*
 * Declares the contract every pool implements. An implementer supplies only getExecutor. The
 * default methods wrap each task so that, once it starts on a worker, it logs the submitting
 * thread's name and id beside its own and then runs the task.
 */
package com.solberix.plugin.conversation.thread;

import com.fr.log.FineLoggerFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public interface ConversationThreadPool {
    ExecutorService getExecutor();

    default <T> Future<T> submit(Callable<T> callable) {
        // These are captured on the caller's thread before wrapping, because inside the lambda
        // currentThread is the worker.
        String parentThread = Thread.currentThread().getName();
        String parentThreadId = String.valueOf(Thread.currentThread().getId());
        Callable<T> wrappedCallable = () -> {
            String childThread = Thread.currentThread().getName();
            String childThreadId = String.valueOf(Thread.currentThread().getId());
            FineLoggerFactory.getLogger().info("submit task in child thread - Parent: {}({}), Child: {}({})",
                parentThread, parentThreadId, childThread, childThreadId);
            // Anything the callable throws is kept by the returned Future and rethrown from get,
            // wrapped in ExecutionException.
            return callable.call();
        };
        return getExecutor().submit(wrappedCallable);
    }

    default void execute(Runnable runnable) {
        String parentThread = Thread.currentThread().getName();
        String parentThreadId = String.valueOf(Thread.currentThread().getId());
        Runnable wrappedRunnable = () -> {
            String childThread = Thread.currentThread().getName();
            String childThreadId = String.valueOf(Thread.currentThread().getId());
            FineLoggerFactory.getLogger().info("execute task in child thread - Parent: {}({}), Child: {}({})",
                parentThread, parentThreadId, childThread, childThreadId);
            // A runtime exception here propagates on the worker thread, because execute returns no
            // Future to hold it.
            runnable.run();
        };
        getExecutor().execute(wrappedRunnable);
    }

    /**
     * Stops new submissions, which then throw RejectedExecutionException, while queued and running
     * tasks still finish. It does not wait for them.
     */
    default void shutdown() {
        getExecutor().shutdown();
    }
}
