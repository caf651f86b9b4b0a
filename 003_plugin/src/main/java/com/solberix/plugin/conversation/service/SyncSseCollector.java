/*
 * Wraps a Spring SseEmitter so a caller can block until a streamed response ends, while recording
 * what was sent. Every finishing path (complete, completeWithError, the emitter's completion
 * callback and its timeout callback) checks and sets closed before touching completionFuture. So
 * the first one to run decides the outcome, and later ones only reach the superclass.
 * waitForCompletion blocks on that future; afterwards isSuccess and getErrorMessage tell how the
 * stream ended.
 */
package com.solberix.plugin.conversation.service;

import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SyncSseCollector extends SseEmitter {

    /**
     * Completed normally on completion or error, and exceptionally only on emitter timeout. So
     * waitForCompletion throws for a timeout but returns normally after an error.
     */
    private final CompletableFuture<Void> completionFuture;
    private volatile boolean closed = false;
    private volatile boolean success = true;
    private volatile String errorMessage;
    private final long startTime;
    private final List<String> eventLog = new ArrayList<>();

    public SyncSseCollector(long timeout) {
        super(timeout);
        this.completionFuture = new CompletableFuture<>();
        this.startTime = System.currentTimeMillis();

        onCompletion(() -> {
            if (!closed) {
                closed = true;
                completionFuture.complete(null);
            }
        });

        onTimeout(() -> {
            if (!closed) {
                closed = true;
                success = false;
                errorMessage = "SSE timeout";
                // Callers of waitForCompletion receive this TimeoutException wrapped in an
                // ExecutionException, since CompletableFuture.get wraps exceptional completion.
                completionFuture.completeExceptionally(new TimeoutException("SSE timeout"));
            }
        });
    }

    @Override
    public void send(Object object) throws IOException {
        // A null object throws NullPointerException here, before anything is sent. Write failures
        // below are logged at debug level and swallowed, so callers never see an IOException from
        // either send method.
        eventLog.add("Object: " + object.getClass().getSimpleName());
        try {
            super.send(object);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().debug("SyncSseCollector send ignored: " + e.getMessage());
        }
    }

    @Override
    public void send(SseEventBuilder builder) throws IOException {
        eventLog.add("SseEventBuilder");
        try {
            super.send(builder);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().debug("SyncSseCollector send builder ignored: " + e.getMessage());
        }
    }

    @Override
    public void complete() {
        if (!closed) {
            closed = true;
            completionFuture.complete(null);
        }
        try {
            super.complete();
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void completeWithError(Throwable ex) {
        if (!closed) {
            closed = true;
            success = false;
            errorMessage = ex.getMessage();
            // The future still completes normally here, so after waiting, callers must check
            // isSuccess to detect the failure.
            completionFuture.complete(null);
        }
        try {
            super.completeWithError(ex);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Throws TimeoutException if the stream has not ended within the given wait, independent of
     * the emitter's own timeout.
     */
    public void waitForCompletion(long timeout, TimeUnit unit) throws Exception {
        completionFuture.get(timeout, unit);
    }

    public long getExecutionTime() {
        return System.currentTimeMillis() - startTime;
    }

    public CompletableFuture<Void> getCompletionFuture() {
        return completionFuture;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getStartTime() {
        return startTime;
    }

    public List<String> getEventLog() {
        return eventLog;
    }
}
