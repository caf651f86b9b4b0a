/*
 * Wraps a Spring SseEmitter so agent events reach the client along with trace context, periodic
 * comment heartbeats and a one-shot terminal callback. send(chunk) and the shared heartbeat thread
 * both write through methods synchronized on this object, so their frames never interleave on one
 * connection. Completion, timeout, a failed write and an explicit complete all lead to the same
 * steps: mark closed, cancel the heartbeat, then run the terminal listener once. reload swaps in a
 * new underlying emitter for a reconnect, reopens this wrapper and rearms both the heartbeat and
 * the listener, while callbacks left on the old emitter do nothing.
 */
package com.solberix.plugin.dora.agent.service.bridge;

import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeSseEvent;
import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.Data;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over the instance fields, so
 * the wrapped emitter and trace fields can also be reached through those accessors.
 */
@Data
public class FineAgentCoreBridgeSseEmitter extends SseEmitter implements AgentCoreBridgeSseEmitter {
    /**
     * The first heartbeat goes out 20 seconds after the constructor or reload, then one every 20
     * seconds.
     */
    private static final long HEARTBEAT_INTERVAL_SECONDS = 20L;

    /**
     * All instances share one thread, so a slow heartbeat write on one connection delays
     * heartbeats on the others. The thread is a daemon, so it does not keep the JVM running.
     */
    private static final ScheduledExecutorService HEARTBEAT_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "dora-agent-bridge-sse-heartbeat");
                t.setDaemon(true);
                return t;
            });

    /**
     * SSE clients discard comment lines, so this padding adds bytes to each write without changing
     * the event data.
     */
    private static final String FLUSH_PADDING = buildFlushPadding(4096);

    private static String buildFlushPadding(int size) {
        char[] chars = new char[size];
        Arrays.fill(chars, ' ');
        return new String(chars);
    }

    /**
     * Stops the shared heartbeat scheduler and waits briefly for it to terminate.
     */
    public static void shutdownHeartbeatExecutor() {
        // shutdownNow interrupts a heartbeat that is being sent. After this, the executor rejects
        // startHeartbeat from any constructor or reload, so call it only at teardown.
        HEARTBEAT_EXECUTOR.shutdownNow();
        try {
            HEARTBEAT_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private SseEmitter sseEmitter;
    private volatile boolean closed = false;
    private volatile String sessionId;
    private volatile String queryId;
    private volatile String runId;
    private volatile String lastEventId;
    /**
     * Time of the last successful write; it is used only to report idleMs in log lines.
     */
    private volatile long lastSendAt = System.currentTimeMillis();
    private volatile ScheduledFuture<?> heartbeatFuture;
    /**
     * Makes sure the terminal listener runs at most once per connection; reload clears it for the
     * next one.
     */
    private final AtomicBoolean terminalNotified = new AtomicBoolean(false);
    private volatile Runnable terminalListener;

    public FineAgentCoreBridgeSseEmitter(SseEmitter sseEmitter) {
        this.sseEmitter = sseEmitter;
        registerLifecycleCallbacks();
        startHeartbeat();
    }

    /**
     * Reopens this wrapper on a new emitter. A null argument is ignored and leaves the current
     * state as it is.
     */
    @Override
    public synchronized void reload(SseEmitter sseEmitter) {
        if (sseEmitter == null) {
            return;
        }
        this.sseEmitter = sseEmitter;
        this.closed = false;
        this.terminalNotified.set(false);
        this.lastSendAt = System.currentTimeMillis();
        registerLifecycleCallbacks();
        startHeartbeat();
    }

    /**
     * A null argument keeps the earlier value; these fields only appear in log messages.
     */
    @Override
    public void updateTraceContext(String sessionId, String queryId, String runId, String lastEventId) {
        if (sessionId != null) {
            this.sessionId = sessionId;
        }
        if (queryId != null) {
            this.queryId = queryId;
        }
        if (runId != null) {
            this.runId = runId;
        }
        if (lastEventId != null) {
            this.lastEventId = lastEventId;
        }
    }

    private void registerLifecycleCallbacks() {
        if (sseEmitter == null) {
            return;
        }
        // The captured reference lets each callback tell whether its emitter is still the current
        // one after a reload.
        final SseEmitter emitter = sseEmitter;
        sseEmitter.onCompletion(() -> {
            synchronized (this) {
                // A callback from an emitter replaced by reload returns here, so it cannot close
                // the new connection.
                if (emitter != sseEmitter) {
                    return;
                }
                closed = true;
                stopHeartbeat();
                notifyTerminal();
            }
            // Logging happens after the lock is released, so the log write does not hold up
            // senders.
            FineLoggerFactory.getLogger().info(
                    "[AgentBridgeSSE] Connection completed, sessionId={}, queryId={}, runId={}, lastEventId={}, idleMs={}",
                    sessionId, queryId, runId, lastEventId, System.currentTimeMillis() - lastSendAt);
        });
        sseEmitter.onTimeout(() -> {
            synchronized (this) {
                if (emitter != sseEmitter) {
                    return;
                }
                closed = true;
                stopHeartbeat();
                notifyTerminal();
            }
            FineLoggerFactory.getLogger().info(
                    "[AgentBridgeSSE] Connection timeout, sessionId={}, queryId={}, runId={}, lastEventId={}, idleMs={}",
                    sessionId, queryId, runId, lastEventId, System.currentTimeMillis() - lastSendAt);
        });
    }

    /**
     * If the connection is already closed, the listener runs at once. Otherwise it runs on the
     * first terminal event.
     */
    public void onTerminal(Runnable listener) {
        this.terminalListener = listener;
        if (closed) {
            notifyTerminal();
        }
    }

    @Override
    public void send(AgentCoreBridgeSseEvent chunk) {
        send0(chunk);
    }

    /**
     * Uses the same lock as sendHeartbeat and complete, so an event cannot race a heartbeat or a
     * close on the same emitter.
     */
    private synchronized void send0(AgentCoreBridgeSseEvent chunk) {
        if (closed || sseEmitter == null) {
            return;
        }
        try {
            // Each event carries a comment of 4096 spaces as padding.
            sseEmitter.send(SseEmitter.event()
                    .id(chunk.getId())
                    .name(chunk.getEvent())
                    .data(chunk.getData())
                    .comment(FLUSH_PADDING));
            lastSendAt = System.currentTimeMillis();
            // Only updated after a successful write, so the logged lastEventId is the last id that
            // was actually sent.
            lastEventId = chunk.getId();
            FineLoggerFactory.getLogger().debug(
                    "[AgentBridgeSSE] Send event, sessionId={}, queryId={}, runId={}, event={}, id={}",
                    sessionId, queryId, runId, chunk.getEvent(), chunk.getId());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[AgentBridgeSSE] Failed to send event, sessionId={}, queryId={}, runId={}, event={}, id={}, idleMs={}",
                    sessionId, queryId, runId, chunk.getEvent(), chunk.getId(),
                    System.currentTimeMillis() - lastSendAt, e);
            // Once a write fails, all later send0 and sendHeartbeat calls return early until
            // reload.
            closed = true;
            stopHeartbeat();
            notifyTerminal();
        }
    }

    private synchronized void sendHeartbeat() {
        if (closed || sseEmitter == null) {
            return;
        }
        try {
            // The comment reads "heartbeat <millis>" plus padding. It carries no id, so
            // lastEventId stays unchanged.
            sseEmitter.send(SseEmitter.event().comment("heartbeat " + System.currentTimeMillis() + FLUSH_PADDING));
            lastSendAt = System.currentTimeMillis();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[AgentBridgeSSE] Failed to send heartbeat, sessionId={}, queryId={}, runId={}, lastEventId={}, idleMs={}",
                    sessionId, queryId, runId, lastEventId, System.currentTimeMillis() - lastSendAt, e);
            closed = true;
            stopHeartbeat();
            notifyTerminal();
        }
    }

    private synchronized void startHeartbeat() {
        // Cancelling first means a reload never leaves two schedules running for one instance.
        stopHeartbeat();
        heartbeatFuture = HEARTBEAT_EXECUTOR.scheduleAtFixedRate(this::sendHeartbeat,
                HEARTBEAT_INTERVAL_SECONDS, HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private synchronized void stopHeartbeat() {
        ScheduledFuture<?> future = heartbeatFuture;
        if (future != null) {
            // cancel(false) lets a heartbeat that is already running finish its write instead of
            // interrupting it.
            future.cancel(false);
            heartbeatFuture = null;
        }
    }

    /**
     * These raw overloads forward directly, without the closed check, and they do not update
     * lastSendAt.
     */
    @Override
    public void send(Object object) throws IOException {
        sseEmitter.send(object);
    }

    @Override
    public void send(Object object, MediaType mediaType) throws IOException {
        sseEmitter.send(object, mediaType);
    }

    @Override
    public void send(SseEventBuilder builder) throws IOException {
        sseEmitter.send(builder);
    }

    @Override
    public synchronized void complete() {
        // Only complete the underlying emitter if it has not been closed yet.
        if (!closed && sseEmitter != null) {
            sseEmitter.complete();
        }
        // Marks closed even if the emitter was already closed; a second notifyTerminal does
        // nothing because terminalNotified is already set.
        closed = true;
        stopHeartbeat();
        notifyTerminal();
    }

    @Override
    public Long getTimeout() {
        return sseEmitter.getTimeout();
    }

    @Override
    public synchronized void completeWithError(Throwable ex) {
        if (!closed && sseEmitter != null) {
            sseEmitter.completeWithError(ex);
        }
        closed = true;
        stopHeartbeat();
        notifyTerminal();
    }

    /**
     * Registers on the current underlying emitter only; a later reload does not carry the callback
     * over.
     */
    @Override
    public synchronized void onTimeout(Runnable callback) {
        sseEmitter.onTimeout(callback);
    }

    @Override
    public synchronized void onCompletion(Runnable callback) {
        sseEmitter.onCompletion(callback);
    }

    private void notifyTerminal() {
        Runnable listener = terminalListener;
        // If no listener is set yet, the flag stays false, so a listener added later through
        // onTerminal still runs.
        if (listener != null && terminalNotified.compareAndSet(false, true)) {
            listener.run();
        }
    }
}
