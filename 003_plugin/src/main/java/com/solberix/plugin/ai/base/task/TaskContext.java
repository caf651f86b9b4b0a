/*
 * Holds the per-query state that the tasks of one run share: request type, session, current round,
 * user authority, locale and an SSE emitter. Tasks pass values to one another through a keyed
 * context store. The flow can be reshaped by adding or removing tasks in the queue, while the
 * original task list stays available on its own. Timings go to a TaskRecorder.
 */
package com.solberix.plugin.ai.base.task;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.dto.reponse.ChatRequestType;
import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.ai.base.session.HistoryRound;
import com.solberix.plugin.ai.base.task.sse.TaskFallableSingleThreadSseEmitter;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Supplier;

/**
 * 新增流程节点时，通过 {@link #addTask(Task)} 动态扩展任务队列，实现流程编排。
 */
public interface TaskContext {

    String getQueryId();


    TaskFallableSingleThreadSseEmitter getSseEmitter();


    ChatRequestType getRequestType();

    HistoryRound getCurrentRound();

    UserAuthority getUserAuthority();

    ChatSession getSession();

    Locale getLocale();

    List<Task> getOriginalTasks();

    /**
     * Values live under string keys; getContextValue gives them back as an Optional typed by the
     * caller.
     */
    void putContextValue(String key, Object value);

    <T> Optional<T> getContextValue(String key);

    <T> T computeContextIfAbsent(String key, Supplier<T> supplier);

    void addTask(Task task);

    void removeTask(Task task);

    void interruptAllTasks();

    Queue<Task> getTaskQueue();

    TaskRecorder getTimingRecorder();

    void close();

}
