/*
 * Wraps an underlying Spring SseEmitter and streams agent chat messages (skills, steps, results)
 * to the client as JSON events, optionally cut into small pieces sent at a typing pace. Every send
 * first records the message in the session's chat history, except START messages. Then, under
 * sendLock, it either queues the message while a resume is running or writes it to the current
 * delegate emitter. reloadAndResume swaps in a new emitter, replays a given list, then drains the
 * queue before normal sending continues. The closed flag, set by lifecycle callbacks, completion
 * and failed writes and cleared on each emitter swap, decides whether anything is written.
 */
package com.solberix.plugin.dora.agent.core.message;

import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.http.MediaType;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import lombok.Data;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.ReentrantLock;

@Data
@Deprecated
public class FineAgentSseEmitter extends SseEmitter {

    /**
     * Delegate that receives every write, completion and callback registration. setSseEmitter or
     * reloadAndResume can replace it when the client reconnects.
     */
    private SseEmitter sseEmitter;
    private AgentSession session;
    private String queryId;

    /**
     * When true, doSend writes nothing. It is set by the current delegate's completion or timeout
     * callback, by complete or completeWithError, and by a failed write. An emitter swap clears
     * it.
     */
    private volatile boolean closed = false;
    private volatile boolean aborted = false;

    // 积压队列：replay 期间的新消息暂存，replay 结束前按序下发
    private final ConcurrentLinkedQueue<AgentChatMessageData> pendingQueue = new ConcurrentLinkedQueue<>();

    // 发送锁：保护 replay + 积压 + 切换 emitter 期间的并发安全
    private final ReentrantLock sendLock = new ReentrantLock();

    // replay 中标记：replay 期间新消息直接入 pendingQueue，不直接发 emitter
    private volatile boolean resuming = false;

    /**
     * Callbacks are registered only when the given emitter is non-null.
     */
    public FineAgentSseEmitter(SseEmitter sseEmitter) {
        this.sseEmitter = sseEmitter;
        registerLifecycleCallbacks();
    }

    private void registerLifecycleCallbacks() {
        if (sseEmitter == null) {
            return;
        }
        // Each callback captures the emitter it was registered on. A late completion or timeout
        // from an emitter that has since been replaced then does not mark the new one closed.
        final SseEmitter registered = sseEmitter;
        sseEmitter.onCompletion(() -> {
            if (this.sseEmitter == registered) {
                this.closed = true;
            }
            FineLoggerFactory.getLogger().info("[AgentSSE] Connection completed");
        });
        sseEmitter.onTimeout(() -> {
            if (this.sseEmitter == registered) {
                this.closed = true;
            }
            FineLoggerFactory.getLogger().info("[AgentSSE] Connection timeout");
        });
    }

    /**
     * A second call returns without completing again. An emitter swap resets aborted, so abort
     * works once more per connection.
     */
    public void abort() {
        if (aborted) {
            return;
        }
        aborted = true;
        complete();
    }

    /**
     * Content of this many characters or fewer is sent whole by splitAndSend.
     */
    private static final int TYPING_THRESHOLD = 3;

    /** Receives each piece produced by the split methods. */
    @FunctionalInterface
    private interface ChunkSender {
        void send(String chunk);
    }

    /** Send a skill message in one piece. */
    public void sendSkill(AgentMessageStatus status, MessageSkillType skillType, String skillId, String name, String content, String stepId) {
        // The skill id becomes the message id and stepId its parentId. skillType is sent as the
        // enum constant's name.
        AgentChatMessageData chunk = AgentChatMessageData.builder()
                .status(status.name())
                .queryId(this.queryId)
                .id(skillId)
                .type(AgentMessageType.SKILL.getValue())
                .skillType(skillType.toString())
                .name(name)
                .content(safeContent(content))
                .parentId(stepId)
                .build();
        sendAndCacheHistory(chunk);
    }

    /** Send skill with chunk splitting. */
    public void sendSkillWithChunk(AgentMessageStatus status, MessageSkillType skillType, String skillId, String name, String content, String stepId) {
        // Every piece becomes its own skill message with the same skillId and stepId.
        splitAndSend(content, (String piece) -> sendSkill(status, skillType, skillId, name, piece, stepId));
    }

    /** Send a step message in one piece. */
    public void sendStep(AgentMessageStatus status, String stepId, String pId, String name, String content) {
        AgentChatMessageData chunk = AgentChatMessageData.builder()
                .status(status.name())
                .queryId(this.queryId)
                .id(stepId)
                .parentId(pId)
                .type(AgentMessageType.STEP.getValue())
                .name(name)
                .content(safeContent(content))
                .build();
        sendAndCacheHistory(chunk);
    }

    /** Send step with chunk splitting. */
    public void sendStepWithChunk(AgentMessageStatus status, String stepId, String pId, String name, String content) {
        splitAndSend(content, (String piece) -> sendStep(status, stepId, pId, name, piece));
    }

    /** Send a result message in one piece. */
    public void sendResult(AgentMessageStatus status, String resultId, String pId, String name, String content) {
        AgentChatMessageData chunk = AgentChatMessageData.builder()
                .status(status.name())
                .queryId(this.queryId)
                .id(resultId)
                .parentId(pId)
                .type(AgentMessageType.RESULT.getValue())
                .name(name)
                .content(safeContent(content))
                .build();
        sendAndCacheHistory(chunk);
    }

    /** Send a result message with its duration in one piece. */
    public void sendResult(AgentMessageStatus status, String resultId, String pId, String name, String content, long cost) {
        // Only this result variant logs the calling thread's name.
        FineLoggerFactory.getLogger().info("sendResult execute current thread: " + Thread.currentThread().getName());
        AgentChatMessageData chunk = AgentChatMessageData.builder()
                .status(status.name())
                .queryId(this.queryId)
                .id(resultId)
                .parentId(pId)
                .type(AgentMessageType.RESULT.getValue())
                .name(name)
                .content(safeContent(content))
                .cost(cost)
                .build();
        sendAndCacheHistory(chunk);
    }

    /** Send result with chunk splitting. */
    public void sendResultWithChunk(AgentMessageStatus status, String resultId, String pId, String name, String content) {
        splitAndSend(content, (String piece) -> sendResult(status, resultId, pId, name, piece));
    }

    /**
     * 记录历史（START 状态除外）并发送消息。
     * replay 期间消息加入 pendingQueue；SSE 已关闭时不再发送。
     */
    public void sendAndCacheHistory(AgentChatMessageData chunk) {
        if (chunk == null) {
            return;
        }
        // Only a chunk without its own queryId gets this emitter's queryId, so chunks already
        // tagged keep theirs.
        if (this.queryId != null && chunk.getQueryId() == null) {
            chunk.setQueryId(this.queryId);
        }
        // History is recorded before taking the lock and regardless of closed. A message therefore
        // reaches the session even when the connection is gone.
        if (this.session != null && !StringUtils.equals(chunk.getStatus(), AgentMessageStatus.START.name())) {
            this.session.addChatHistory(chunk);
        }
        sendLock.lock();
        try {
            // Queued chunks are written by reloadAndResume after its replay list, so they arrive
            // after the replayed messages.
            if (resuming) {
                pendingQueue.add(chunk);
                return;
            }
            if (closed || sseEmitter == null) {
                return;
            }
            doSend(chunk);
        } finally {
            sendLock.unlock();
        }
    }

    /**
     * Atomic reload + resume under sendLock. Swaps emitter, replays chunks, then
     * flushes deferred pendingQueue. Holds lock to prevent concurrent sends.
     */
    public void reloadAndResume(SseEmitter newSseEmitter, List<AgentChatMessageData> chunks) {
        // The lock is held through swap, replay and drain, so senders on other threads wait until
        // the new emitter has received everything in order.
        sendLock.lock();
        try {
            this.sseEmitter = newSseEmitter;
            // Flags from the old connection are cleared; otherwise a previous disconnect would
            // make doSend skip every write to the new emitter.
            this.closed = false;
            this.aborted = false;
            registerLifecycleCallbacks();
            this.resuming = true;

            if (chunks != null) {
                for (AgentChatMessageData chunk : chunks) {
                    // Replayed chunks use doSend directly, not sendAndCacheHistory, so they are
                    // not added to session history a second time.
                    doSend(chunk);
                }
            }

            // Flush pendingQueue in arrival order (synchronous send in lock gives strict FIFO)
            AgentChatMessageData queued;
            // If a write fails, closed becomes true and the remaining queued chunks are still
            // polled but dropped unwritten.
            while ((queued = pendingQueue.poll()) != null) {
                doSend(queued);
            }

            this.resuming = false;
        } finally {
            sendLock.unlock();
        }
    }

    /**
     * A chunk goes out as two events: a data event with a fresh random UUID as its id, followed by
     * a comment event carrying the padding.
     */
    private void doSend(AgentChatMessageData chunk) {
        if (closed || sseEmitter == null) {
            return;
        }
        try {
            String chunkJson = ConversationMapper.write(chunk);
            sseEmitter.send(SseEmitter.event().id(UUID.randomUUID().toString()).data(chunkJson));
            // 发送注释块填充数据强制刷新响应流（comment 不影响前端 message 事件）
            sseEmitter.send(SseEmitter.event().comment(FLUSH_PADDING));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AgentSSE] Failed to send event, id={}", chunk.getId(), e);
            // Any serialization or write failure stops later sends until a new emitter is set.
            closed = true;
        }
    }

    /** 预先拼好的 4096 个空格的填充串。 */
    private static final String FLUSH_PADDING = buildFlushPadding(4096);

    private static String buildFlushPadding(int size) {
        char[] chars = new char[size];
        java.util.Arrays.fill(chars, ' ');
        return new String(chars);
    }

    /** Split content into 2-3 char pieces (random density) and send with interval. */
    private void splitAndSend(String content, ChunkSender sender) {
        if (content == null || content.isEmpty()) {
            return;
        }
        // For example, "abc" is sent whole, while "abcd" (length 4) is split.
        if (content.length() <= TYPING_THRESHOLD) {
            sender.send(content);
            return;
        }
        int idx = 0;
        while (idx < content.length()) {
            // nextInt(2, 4) yields 2 or 3. For "abcdefg" with sizes 3, 2, 3, the pieces are "abc",
            // "de" and "fg", the last cut short by Math.min.
            int chunkSize = ThreadLocalRandom.current().nextInt(2, 4);
            int end = Math.min(idx + chunkSize, content.length());
            sender.send(content.substring(idx, end));
            idx = end;
            try {
                // The sleep also follows the final piece, so the caller blocks about 100 ms per
                // piece. An interrupt is rethrown wrapped in a RuntimeException.
                Thread.sleep(100);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Null content becomes an empty string.
     */
    private String safeContent(String content) {
        return content == null ? "" : content;
    }

    /**
     * These overrides write straight to the delegate, bypassing history, sendLock, the resume
     * queue and the closed flag.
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

    /**
     * Synchronized on this, not sendLock. Only the first call reaches the delegate; later calls
     * just keep closed set.
     */
    @Override
    public synchronized void complete() {
        // 未关闭时才转发给底层 emitter，之后标记为已关闭
        if (!closed && sseEmitter != null) {
            sseEmitter.complete();
        }
        closed = true;
    }

    @Override
    public Long getTimeout() {
        return sseEmitter.getTimeout();
    }

    @Override
    public synchronized void completeWithError(Throwable ex) {
        // 未关闭时才转发给底层 emitter，之后标记为已关闭
        if (!closed && sseEmitter != null) {
            sseEmitter.completeWithError(ex);
        }
        closed = true;
    }

    /**
     * The callback is registered only on the current delegate and is not carried over when the
     * emitter is swapped.
     */
    @Override
    public synchronized void onTimeout(Runnable callback) {
        sseEmitter.onTimeout(callback);
    }

    @Override
    public synchronized void onCompletion(Runnable callback) {
        sseEmitter.onCompletion(callback);
    }

    /**
     * Same swap as reloadAndResume but without replay or draining the queue. Taking sendLock keeps
     * any send from interleaving with the switch.
     */
    public void setSseEmitter(SseEmitter sseEmitter) {
        sendLock.lock();
        try {
            this.sseEmitter = sseEmitter;
            this.closed = false;
            this.aborted = false;
            registerLifecycleCallbacks();
        } finally {
            sendLock.unlock();
        }
    }
}
