/*
 * Waits on a Future for a bounded time, logs any failure and rethrows it wrapped in a
 * RuntimeException. On interruption or timeout the future is also cancelled with interrupt, so its
 * worker is asked to stop. The one-argument overload uses a five-minute default.
 */
package com.solberix.plugin.conversation.util;

import com.fr.log.FineLoggerFactory;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ConcurrentUtils {
    public static <T> T futureGetWithTimeout(Future<T> future, long timeout, TimeUnit timeUnit) {
        try {
            return future.get(timeout, timeUnit);
        } catch (InterruptedException interruptedException) {
            future.cancel(true);
            // get() clears the interrupt flag when it throws, so it is set again here and callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            FineLoggerFactory.getLogger().error("Conversation thread interrupted error", interruptedException);
            throw new RuntimeException(interruptedException);
        } catch (TimeoutException e) {
            future.cancel(true);
            FineLoggerFactory.getLogger().error("Conversation future get time out 5 minute error", e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            // Other failures, such as ExecutionException or CancellationException, come from a
            // future that has already finished, so nothing is cancelled here.
            FineLoggerFactory.getLogger().error("Conversation future get error", e);
            throw new RuntimeException(e);
        }
    }

    public static <T> T futureGetWithTimeout(Future<T> future) {
        return futureGetWithTimeout(future, 5L, TimeUnit.MINUTES);
    }
}
