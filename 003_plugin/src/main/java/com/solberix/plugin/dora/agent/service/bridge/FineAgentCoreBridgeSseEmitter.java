/*
 * Wraps a delegate Spring SseEmitter and writes bridge events and keep-alive comments to it, while
 * this object's own SseEmitter methods forward to the delegate. The constructor and reload each
 * install the delegate, register completion/timeout callbacks on it and schedule a heartbeat every
 * 20 seconds on one shared static thread. The delegate, the closed flag, lastSendAt and
 * heartbeatFuture are shared between caller threads, container callbacks and the heartbeat thread,
 * guarded by this object's monitor. Once closed by completion, timeout, a failed write, complete
 * or completeWithError, events are dropped until reload installs a new delegate.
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

/**
 * SSE 发送器实现（基于 SpringMVC SseEmitter）
 *
 * 稳定性增强：
 * 1. 注册 onCompletion/onTimeout 生命周期回调，准确追踪连接何时终止
 * 2. 服务心跳线程：每 20 秒发送 comment 保活，防止网关因空闲超时断开
 * 3. 发送失败时详细记录 sessionId + queryId + 距上次发送的时长，便于复现定位
 * 4. 连接断开后拒绝写入
 */
@Data
public class FineAgentCoreBridgeSseEmitter extends SseEmitter implements AgentCoreBridgeSseEmitter {

    /** 心跳间隔：20 秒 */
    private static final long HEARTBEAT_INTERVAL_SECONDS = 20L;
    /**
     * One daemon thread serves the heartbeats of every instance, so it does not keep the JVM alive
     * on its own.
     */
    private static final ScheduledExecutorService HEARTBEAT_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "dora-agent-bridge-sse-heartbeat");
                t.setDaemon(true);
                return t;
            });
    /**
     * 4096 spaces, attached as an SSE comment to every event and heartbeat, so each write carries
     * at least that many extra characters.
     */
    private static final String FLUSH_PADDING = buildFlushPadding(4096);

    /** Spring SSE emitter，用于真正的 HTTP 连接写入 */
    private SseEmitter sseEmitter;

    /** 连接是否已断开（完成 / 超时 / 异常） */
    private volatile boolean closed = false;

    /** 追踪上下文：sessionId，用于日志关联 */
    private volatile String sessionId;

    /** 追踪上下文：queryId，用于日志关联 */
    private volatile String queryId;

    /**
     * Like sessionId and queryId, runId is only used in log lines.
     */
    private volatile String runId;

    /**
     * Set through updateTraceContext and overwritten with the id of each successfully sent event.
     */
    private volatile String lastEventId;

    /** 上次成功发送消息的时间戳（ms），用于计算空闲时长 */
    private volatile long lastSendAt = System.currentTimeMillis();

    /** 心跳线程 Future，用于在连接关闭时取消心跳 */
    private volatile ScheduledFuture<?> heartbeatFuture;

    private static String buildFlushPadding(int size) {
        char[] chars = new char[size];
        Arrays.fill(chars, ' ');
        return new String(chars);
    }

    /**
     * Stops heartbeats for all instances because the executor is static; afterwards the
     * constructor and reload fail, since scheduling on a shut-down executor throws
     * RejectedExecutionException.
     */
    public static void shutdownHeartbeatExecutor() {
        HEARTBEAT_EXECUTOR.shutdownNow();
        try {
            HEARTBEAT_EXECUTOR.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
    }

    public FineAgentCoreBridgeSseEmitter(SseEmitter sseEmitter) {
        // The delegate must be stored before registering callbacks, because registration reads the
        // field.
        this.sseEmitter = sseEmitter;
        registerLifecycleCallbacks();
        startHeartbeat();
    }

    @Override
    public synchronized void reload(SseEmitter sseEmitter) {
        // A null delegate is ignored, keeping the old connection, its closed state and its
        // heartbeat.
        if (sseEmitter == null) {
            return;
        }
        this.sseEmitter = sseEmitter;
        // Reopens the wrapper for the new delegate; startHeartbeat cancels the previous schedule
        // first, so only one heartbeat runs per instance.
        this.closed = false;
        this.lastSendAt = System.currentTimeMillis();
        registerLifecycleCallbacks();
        startHeartbeat();
    }

    @Override
    public void updateTraceContext(String sessionId, String queryId, String runId, String lastEventId) {
        // Null arguments keep the previous value, so updateTraceContext(null, "q2", null, null)
        // changes only queryId.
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

    /**
     * 注册连接生命周期回调，准确感知连接何时被客户端或服务端终止
     */
    private void registerLifecycleCallbacks() {
        if (sseEmitter == null) {
            return;
        }
        // A callback of an emitter that reload has since replaced leaves the new connection alone.
        final SseEmitter emitter = sseEmitter;
        // Container callbacks take the monitor so that closing cannot interleave with a send or
        // heartbeat; the log line runs outside it.
        sseEmitter.onCompletion(() -> {
            synchronized (this) {
                if (emitter != sseEmitter) {
                    return;
                }
                this.closed = true;
                stopHeartbeat();
            }
            FineLoggerFactory.getLogger().info("[AgentBridgeSSE] Connection completed, sessionId={}, queryId={}, runId={}, lastEventId={}, idleMs={}",
                    sessionId, queryId, runId, lastEventId, System.currentTimeMillis() - this.lastSendAt);
        });
        sseEmitter.onTimeout(() -> {
            synchronized (this) {
                if (emitter != sseEmitter) {
                    return;
                }
                this.closed = true;
                stopHeartbeat();
            }
            FineLoggerFactory.getLogger().info("[AgentBridgeSSE] Connection timeout, sessionId={}, queryId={}, runId={}, lastEventId={}, idleMs={}",
                    sessionId, queryId, runId, lastEventId, System.currentTimeMillis() - this.lastSendAt);
        });
    }

    /**
     * 发送 SSE 事件
     *
     * - 连接已断开时直接丢弃事件，不抛异常
     * - 发送失败后标记 closed=true 防止后续重复尝试
     */
    @Override
    public void send(AgentCoreBridgeSseEvent chunk) {
        send0(chunk);
    }

    /**
     * Synchronized so event writes and heartbeat writes never interleave on the delegate.
     */
    private synchronized void send0(AgentCoreBridgeSseEvent chunk) {
        if (closed || sseEmitter == null) {
            return;
        }
        try {
            sseEmitter.send(SseEmitter
                    .event()
                    .id(chunk.getId())
                    .name(chunk.getEvent())
                    .data(chunk.getData())
                    .comment(FLUSH_PADDING));
            // lastSendAt and lastEventId advance only after the delegate accepted the write.
            this.lastSendAt = System.currentTimeMillis();
            this.lastEventId = chunk.getId();
            FineLoggerFactory.getLogger().debug(
                    "[AgentBridgeSSE] Send event, sessionId={}, queryId={}, runId={}, event={}, id={}",
                    sessionId, queryId, runId, chunk.getEvent(), chunk.getId());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[AgentBridgeSSE] Failed to send event, sessionId={}, queryId={}, runId={}, event={}, id={}, idleMs={}",
                    sessionId, queryId, runId, chunk.getEvent(), chunk.getId(), System.currentTimeMillis() - this.lastSendAt, e);
            // A failed write closes the wrapper without completing the delegate; later events are
            // dropped and nothing is retried.
            this.closed = true;
            stopHeartbeat();
        }
    }

    /**
     * 发送心跳 comment 保活，防止网关空闲超时断连
     */
    private synchronized void sendHeartbeat() {
        if (closed || sseEmitter == null) {
            return;
        }
        try {
            // SSE comment 以 ":" 开头，客户端自动忽略，不影响业务解析
            sseEmitter.send(SseEmitter.event()
                    .comment("heartbeat " + System.currentTimeMillis() + FLUSH_PADDING));
            // Heartbeats refresh lastSendAt, so idleMs in later logs counts from the last
            // heartbeat too.
            this.lastSendAt = System.currentTimeMillis();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[AgentBridgeSSE] Failed to send heartbeat, sessionId={}, queryId={}, runId={}, lastEventId={}, idleMs={}",
                    sessionId, queryId, runId, lastEventId, System.currentTimeMillis() - this.lastSendAt, e);
            this.closed = true;
            stopHeartbeat();
        }
    }

    /** 启动心跳线程 */
    private synchronized void startHeartbeat() {
        stopHeartbeat();
        // The first heartbeat fires 20 seconds after scheduling and then every 20 seconds, whether
        // or not events were sent in between.
        this.heartbeatFuture = HEARTBEAT_EXECUTOR.scheduleAtFixedRate(
                this::sendHeartbeat, HEARTBEAT_INTERVAL_SECONDS, HEARTBEAT_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /** 停止心跳线程 */
    private synchronized void stopHeartbeat() {
        final ScheduledFuture<?> future = heartbeatFuture;
        if (future != null) {
            // cancel(false) lets a heartbeat already running finish; it will hold the monitor
            // until then.
            future.cancel(false);
            heartbeatFuture = null;
        }
    }

    @Override
    public void send(Object object) throws IOException {
        // These overloads write straight to the delegate, skipping the closed check and lastSendAt
        // tracking.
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
        // The delegate is completed at most once; later calls only keep the wrapper closed.
        if (!closed && sseEmitter != null) {
            sseEmitter.complete();
        }
        this.closed = true;
        stopHeartbeat();
    }

    @Override
    public Long getTimeout() {
        // Reports the delegate's timeout, not the one of this object's own SseEmitter state.
        return sseEmitter.getTimeout();
    }

    @Override
    public synchronized void completeWithError(Throwable ex) {
        if (!closed && sseEmitter != null) {
            sseEmitter.completeWithError(ex);
        }
        this.closed = true;
        stopHeartbeat();
    }

    @Override
    public synchronized void onTimeout(Runnable callback) {
        // The callback is attached to the current delegate only and is not carried over by reload.
        sseEmitter.onTimeout(callback);
    }

    @Override
    public synchronized void onCompletion(Runnable callback) {
        sseEmitter.onCompletion(callback);
    }
}
