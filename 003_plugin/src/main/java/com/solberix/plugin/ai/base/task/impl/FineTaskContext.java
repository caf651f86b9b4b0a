/*
 * Holds the per-query state shared by the tasks of one question-answering flow. This includes
 * identity, user, session, locale and request type. It also holds the emitter all tasks write to,
 * a key-value map the tasks use to pass results to each other, the queue of tasks still to run,
 * and a timing recorder. The constructor seeds the queue from the original task list and the map
 * from the initial parameters, and links a conversation round back to this context. close waits
 * for the wrapped emitter to finish.
 */
package com.solberix.plugin.ai.base.task.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.ai.base.session.HistoryRound;
import com.solberix.plugin.ai.base.task.Task;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.TaskRecorder;
import com.solberix.plugin.ai.base.task.sse.TaskFallableSingleThreadSseEmitter;
import com.solberix.plugin.conversation.session.history.ConversationHistoryRound;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * FineTaskContext实现类，负责管理问答流程上下文信息
 */
public class FineTaskContext implements TaskContext {
    /**
     * queryid
     */
    private final String queryId;
    /**
     * 当前对话对应的sseEmitter
     */
    private final TaskFallableSingleThreadSseEmitter sseEmitter;

    /**
     * 当前对话轮次
     */
    private final HistoryRound currentRound;
    /**
     * 用户权限
     */
    private final UserAuthority userAuthority;

    /**
     * 当前会话session
     */
    private final ChatSession session;

    /**
     * 请求语言
     */
    private final Locale language;
    /**
     * 原始任务列表
     */
    private final List<Task> originalTasks;
    /**
     * 该流程所有步骤的通用参数交互缓存
     */
    private final Map<String, Object> executeContext = new HashMap<>();

    /**
     * 任务流程
     */
    private final Queue<Task> taskQueue = new LinkedList<>();

    /**
     * 步骤执行时间记录器
     */
    private final TaskRecorder timingRecorder = new FineTaskRecorder();

    /**
     * AbstractTask.execute branches on this value. QUERY requests report failures into
     * conversation history, and all other types fail the stream.
     */
    private final ChatRequestType requestType;

    public FineTaskContext(String queryId,
                           SseEmitter sseEmitter,
                           HistoryRound currentRound,
                           UserAuthority userAuthority,
                           ChatSession session,
                           List<Task> originalTasks,
                           Map<String, Object> originalParams, Locale language, ChatRequestType requestType) {
        this.queryId = queryId;
        // The caller's emitter is wrapped, and tasks send through the wrapper returned by
        // getSseEmitter. The second argument is an already completed future.
        this.sseEmitter = new TaskFallableSingleThreadSseEmitter(sseEmitter, CompletableFuture.completedFuture(null));
        this.currentRound = currentRound;
        this.userAuthority = userAuthority;
        this.session = session;
        this.originalTasks = originalTasks;
        this.language = language;
        // The queue holds its own entries, so addTask, removeTask and interruptAllTasks change the
        // queue but not the list returned by getOriginalTasks.
        this.taskQueue.addAll(originalTasks);
        // A null parameter map is allowed and leaves the context map empty.
        if(originalParams != null){
            this.executeContext.putAll(originalParams);
        }
        // Only ConversationHistoryRound rounds get a back-reference to this context. Other round
        // types are not linked.
        if(currentRound instanceof ConversationHistoryRound){
            ((ConversationHistoryRound) currentRound).setTaskContext(this);
        }
        this.requestType = requestType;
    }

    @Override
    public String getQueryId() {
        return queryId;
    }

    @Override
    public TaskFallableSingleThreadSseEmitter getSseEmitter() {
        return sseEmitter;
    }

    @Override
    public ChatRequestType getRequestType() {
        return requestType;
    }

    @Override
    public HistoryRound getCurrentRound() {
        return currentRound;
    }

    @Override
    public UserAuthority getUserAuthority() {
        return userAuthority;
    }

    @Override
    public ChatSession getSession() {
        return session;
    }

    @Override
    public Locale getLocale() {
        return language;
    }

    @Override
    public List<Task> getOriginalTasks() {
        return originalTasks;
    }

    @Override
    public void putContextValue(String key, Object value) {
        executeContext.put(key, value);
    }

    @Override
    public <T> Optional<T> getContextValue(String key) {
        // A missing key and a key mapped to null both give an empty Optional. The cast is
        // unchecked, so a wrong expected type fails only where the caller uses the value.
        return Optional.ofNullable((T) executeContext.get(key));
    }

    @Override
    public <T> T computeContextIfAbsent(String key, Supplier<T> supplier) {
        // Follows HashMap.computeIfAbsent semantics. The supplier runs only when the key is absent
        // or mapped to null, and a null result is returned but not stored.
        return (T) executeContext.computeIfAbsent(key, k -> supplier.get());
    }

    @Override
    public void addTask(Task task) {
        taskQueue.offer(task);
    }

    @Override
    public void removeTask(Task task) {
        // Removes only the first queued entry equal to the task, and does nothing if the task is
        // not queued.
        taskQueue.remove(task);
    }

    @Override
    public void interruptAllTasks() {
        // Drops every pending task, while the originalTasks list stays as it was.
        taskQueue.clear();
    }

    @Override
    public TaskRecorder getTimingRecorder() {
        return timingRecorder;
    }

    @Override
    public void close() {
        try {
            // Waits up to five minutes for the emitter wrapper to close. An interruption is
            // rethrown unchecked.
            sseEmitter.close(5L, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Queue<Task> getTaskQueue() {
        // Returns the live queue rather than a copy, so callers can consume or change it directly.
        return taskQueue;
    }
}
