/*
 * Wraps a real SseEmitter and turns each send or completion into a task appended to one
 * CompletableFuture chain that runs on a private single-thread executor, so writes reach the
 * client in call order while callers return at once. Event-builder sends are paced by a sleep
 * chosen from how many such sends are still queued, and each one is followed by a 4096-space
 * comment frame. A shared scheduler adds a heartbeat comment every 25 seconds through the same
 * queue. Flush mode turns the sleeps off: call enableFlushMode, wait on its future, then call
 * resetFlushModeAfterSend. close waits for the chain and shuts the executor down.
 */
package com.solberix.plugin.ai.base.task.sse;

import com.fr.log.FineLoggerFactory;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * 将一个线程池线程持有信息分片给前端
 */

public class TaskFallableSingleThreadSseEmitter extends SseEmitter {

    /**
     * The real emitter; writes reach it only from tasks on singleThreadExecutor.
     */
    private final SseEmitter sseEmitter;

    /**
     * Tail of the send queue; the synchronized methods replace it, so two concurrent calls cannot
     * both chain onto the same tail and lose a task.
     */
    private CompletableFuture<Void> taskChain;

    private final ExecutorService singleThreadExecutor;

    /**
     * Set by the inner emitter's completion or timeout callback and by close; once set, new
     * submissions are dropped.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    private static final int HEARTBEAT_INTERVAL = 25;

    /**
     * Builder sends submitted but not yet finished; incremented at submit, decremented in the
     * task's finally block.
     */
    private final AtomicInteger pendingTaskCount = new AtomicInteger(0);

    // 刷新模式标志，用于紧急场景下加快发送速度,刷新完毕后必须reSet
    private final AtomicBoolean flushMode = new AtomicBoolean(false);

    /**
     * Backlog seen when a task runs; below this the task sleeps COMFORTABLE_SPEED whatever delay
     * was chosen at submit.
     */
    private static final int EXECUTING_LOW_SEND_TASK_NUM = 40;

    private static final int LOW_SENT_TASK_NUM = 80;

    private static final int HIGH_SENT_TASK_NUM = 150;

    private static final long FAST_SPEED = 10;

    private static final long NORMAL_SPEED = 25;

    private static final long COMFORTABLE_SPEED = 50;

    /**
     * One daemon thread shared by every instance, so heartbeats never keep the JVM alive.
     */
    private final static ScheduledExecutorService HEARTBEAT_SCHEDULER = Executors.newScheduledThreadPool(1,
            r -> {
                Thread t = new Thread(r, "sse-heartbeat-" + r.hashCode());
                t.setDaemon(true);
                return t;
            });

    private final ScheduledFuture<?> heartbeatFuture;

    public TaskFallableSingleThreadSseEmitter(SseEmitter sseEmitter, CompletableFuture<Void> taskChain) {
        this(null, sseEmitter, taskChain);
    }

    /**
     * The worker thread is non-daemon, so it stays alive until close or another caller shuts the
     * executor down.
     */
    @NotNull
    private static ExecutorService getExceptionInSseEmitterWrapper() {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setName("SseEmitterWrapper-" + thread.getId());
            thread.setDaemon(false);
            thread.setUncaughtExceptionHandler((t, e) -> {
                FineLoggerFactory.getLogger().error("Uncaught exception in SseEmitterWrapper", e);
            });
            return thread;
        });
    }

    public TaskFallableSingleThreadSseEmitter(Long timeout, SseEmitter sseEmitter, CompletableFuture<Void> taskChain) {
        super(timeout);
        this.sseEmitter = sseEmitter;
        this.taskChain = taskChain;
        this.singleThreadExecutor = getExceptionInSseEmitterWrapper();

        this.sseEmitter.onCompletion(() -> {
            stopHeartbeat();
            FineLoggerFactory.getLogger().info("SseEmitter completed.");
            isClosed.set(true);
        });
        this.sseEmitter.onTimeout(() -> {
            stopHeartbeat();
            FineLoggerFactory.getLogger().info("SseEmitter timeout.");
            isClosed.set(true);
        });
        // Goes through this class's send(SseEventBuilder), so each heartbeat is queued, paced and
        // padded like any other event.
        this.heartbeatFuture = HEARTBEAT_SCHEDULER.scheduleAtFixedRate(() -> {
            try {
                send(event().comment("heartbeat"));
            } catch (IOException e) {
                FineLoggerFactory.getLogger().debug("Heartbeat failed: " + e.getMessage());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("Unexpected heartbeat error", e);
            }
        }, HEARTBEAT_INTERVAL, HEARTBEAT_INTERVAL, TimeUnit.SECONDS);
    }

    private void stopHeartbeat() {
        if (heartbeatFuture != null) {
            heartbeatFuture.cancel(false);
        }
    }

    @Override
    public synchronized void send(Object object) throws IOException {
        if (isClosed.get()) {
            return;
        }
        // IllegalStateException from the inner emitter is only logged at debug level; other
        // failures are wrapped, then absorbed by exceptionally so that later stages still run
        // instead of being skipped by an exceptionally completed chain.
        this.taskChain = taskChain.thenRunAsync(() -> {
            try {
                sseEmitter.send(object);
            } catch (IllegalStateException e) {
                FineLoggerFactory.getLogger().debug(e.getMessage(), e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, singleThreadExecutor).exceptionally(e -> {
            FineLoggerFactory.getLogger().error("Uncaught exception in SseEmitterWrapper", e);
            return null;
        });
    }

    @Override
    public synchronized void complete() {
        if (isClosed.get()) {
            return;
        }
        // Queued behind all earlier sends, so completion never overtakes pending data.
        this.taskChain = taskChain.thenRunAsync(sseEmitter::complete, singleThreadExecutor).exceptionally(e -> {
            FineLoggerFactory.getLogger().error("Uncaught exception in SseEmitterWrapper", e);
            return null;
        });
    }

    @Override
    public synchronized void completeWithError(Throwable ex) {
        // Runs before the closed check, so the heartbeat stops even when the emitter is already
        // closed.
        stopHeartbeat();

        if (isClosed.get()) {
            return;
        }
        this.taskChain = taskChain.thenRunAsync(() -> sseEmitter.completeWithError(ex), singleThreadExecutor).exceptionally(e -> {
            FineLoggerFactory.getLogger().error("Uncaught exception in SseEmitterWrapper", e);
            return null;
        });
    }

    @Override
    public synchronized void send(Object object, MediaType mediaType) throws IOException {
        if (isClosed.get()) {
            return;
        }
        this.taskChain = taskChain.thenRunAsync(() -> {
            try {
                sseEmitter.send(object, mediaType);
            } catch (IllegalStateException e) {
                FineLoggerFactory.getLogger().debug(e.getMessage(), e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, singleThreadExecutor).exceptionally(e -> {
            FineLoggerFactory.getLogger().error("Uncaught exception in SseEmitterWrapper", e);
            return null;
        });
    }



    /**
     * 根据当前队列负载动态调整发送延迟
     */
    @Override
    public synchronized void send(SseEventBuilder builder) throws IOException {
        if (isClosed.get()) {
            return;
        }
        // The count includes this task, so the first send on an idle emitter sees 1.
        int submitPending = pendingTaskCount.incrementAndGet();
        // 根据积压任务数动态决策发送延迟
        final long adjustedDelay = calculateAdjustedDelay(submitPending);

        this.taskChain = taskChain.thenRunAsync(() -> {
            try {
                // In flush mode the sleep is skipped entirely. Otherwise, a task submitted at
                // backlog 160 got a delay of 10 ms, but if the backlog has fallen to 30 by the
                // time it runs, it sleeps 50 ms instead.
                if (!flushMode.get()){
                    if (pendingTaskCount.get() < EXECUTING_LOW_SEND_TASK_NUM) {
                        Thread.sleep(COMFORTABLE_SPEED);
                    }else{
                        Thread.sleep(adjustedDelay);
                    }
                }
                sseEmitter.send(builder);
                sendPaddingContent(sseEmitter);
            } catch (IllegalStateException e) {
                FineLoggerFactory.getLogger().debug(e.getMessage(), e);
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                pendingTaskCount.decrementAndGet();
            }
        }, singleThreadExecutor).exceptionally(e -> {
            FineLoggerFactory.getLogger().error("Uncaught exception in SseEmitterWrapper", e);
            return null;
        });
    }

    /**
     * 根据待处理任务数计算调整后的延迟时间
     *
     * @param pendingCount 待处理任务数
     * @return 调整后的延迟时间（毫秒）
     */
    private long calculateAdjustedDelay(int pendingCount) {
        // For example, a backlog of 150 or more gives 10 ms, 80 to 149 gives 25 ms, and anything
        // lower gives 50 ms, so a larger backlog drains faster.
        if (pendingCount >= HIGH_SENT_TASK_NUM) {
            // 高负载，使用最短间隔
            return FAST_SPEED;
        } else if (pendingCount >= LOW_SENT_TASK_NUM) {
            // 中负载，使用基准间隔
            return NORMAL_SPEED;
        } else {
            // 低负载：来说，使用当前的做法即可
            return COMFORTABLE_SPEED;
        }
    }

    /**
     * 启用刷新模式。在此模式下，发送任务将不再执行睡眠等待，以加快消息推送速度。
     * 注意：此方法应在确认需要快速刷新时调用，并且在调用 {@link #resetFlushModeAfterSend()} 后务必通过返回的 CompletableFuture 恢复正常模式。
     *
     * @return 返回一个 CompletableFuture<Void>，该 Future 在所有已提交的任务执行完成后完成。
     * 调用者应在此 Future 完成后调用 {@link #resetFlushModeAfterSend()} 以关闭刷新模式。
     */
    public synchronized CompletableFuture<Void> enableFlushMode() {
        if (isClosed.get()) {
            return CompletableFuture.completedFuture(null);
        }
        // Takes effect at once, even for tasks already queued; the returned future is the current
        // tail, so it completes after everything submitted so far.
        flushMode.set(true);
        return this.taskChain;
    }

    /**
     * 禁用刷新模式，使用原始的延迟发送逻辑。
     * 注意：此方法不是线程安全的，应在顺序逻辑中（例如在 taskChain 的末尾）调用。
     */
    public void disableFlushMode() {
        flushMode.set(false);
    }

    /**
     * 提交一个任务以在当前任务链完成后禁用刷新模式。
     * 这确保了在所有待发送消息处理完毕后，模式才被重置，防止状态竞争。
     *
     * @return 包含重置任务的 CompletableFuture。
     */
    public synchronized CompletableFuture<Void> resetFlushModeAfterSend() {
        if (isClosed.get()) {
            return CompletableFuture.completedFuture(null);
        }
        // The reset is a queued task, so every send submitted before this call still runs without
        // sleeping.
        CompletableFuture<Void> resetFuture = this.taskChain.thenRunAsync(this::disableFlushMode, singleThreadExecutor)
                .exceptionally(e -> {
                    FineLoggerFactory.getLogger().error("Uncaught exception in resetFlushModeAfterSend", e);
                    return null;
                });
        this.taskChain = resetFuture;
        return resetFuture;
    }

    /**
     * 发送一个指定大小的空格填充内容。
     * @param sseEmitter 目标 SseEmitter
     * @throws IOException
     */
    private static void sendPaddingContent(SseEmitter sseEmitter) throws IOException {
        // 生成 4096 个空格
        StringBuilder sb = new StringBuilder();
        // Sent as an SSE comment, which clients ignore, after every builder event, including
        // heartbeats.
        for (int i = 0; i < 4096; i++) {
            sb.append(" ");
        }
        sseEmitter.send(SseEmitter.event().comment(sb.toString()));
    }

    /**
     * Calls after the first only request a graceful shutdown of the executor and return without
     * waiting.
     */
    public void close(long timeout, TimeUnit timeUnit) throws InterruptedException {
        // compareAndSet lets only the first caller wait for the chain; a later caller only shuts
        // the executor down gracefully. It also marks the emitter closed, so later submissions
        // are dropped.
        if (!isClosed.compareAndSet(false, true)) {
            singleThreadExecutor.shutdown();
            FineLoggerFactory.getLogger().info("SseEmitterWrapper already closed, skip duplicate close.");
            return;
        }
        try {
            // Blocks until every queued task has run or the timeout passes; on timeout,
            // shutdownNow interrupts the task that is currently sleeping or sending.
            taskChain.get(timeout, timeUnit);
        }catch (TimeoutException e){
            // 超时则立即关闭该线程池
            singleThreadExecutor.shutdownNow();
        }catch (Exception e){
            FineLoggerFactory.getLogger().error("close exception", e.getMessage());
        }finally {
            // Covers the paths that finished normally or failed: graceful shutdown first, then a
            // forced one if the thread has not stopped within one second.
            if (!singleThreadExecutor.isShutdown()) {
                singleThreadExecutor.shutdown();
                if (!singleThreadExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    singleThreadExecutor.shutdownNow();
                }
            }
        }
    }
}
