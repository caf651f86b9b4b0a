/*
 * Runs a query's tasks one at a time from the context's task queue, pausing whenever a task asks
 * for confirmation until confirmTask is called for it. Contexts are cached by query id and expire
 * 30 minutes after last access. Any removal from the cache, by expiry or by invalidation on end or
 * error, drops that query's paused tasks from waitingTasks. A drained queue completes the
 * context's SSE emitter normally, while a task exception reports error 17002 to the monitor
 * service and completes the emitter with that error.
 */
package com.solberix.plugin.ai.base.task.impl;

import com.solberix.plugin.ai.base.task.Task;
import com.solberix.plugin.ai.base.task.TaskContext;
import com.solberix.plugin.ai.base.task.TaskExecutor;
import com.solberix.plugin.chat.dashboard.service.DashboardMonitorService;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.log.FineLoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineTaskExecutor implements TaskExecutor {

    /**
     * Expiry window in minutes for an idle query context, used with expireAfterAccess.
     */
    public static final int QUERY_DURATION = 30;

    private final Cache<String, TaskContext> taskContextCache = buildQueryCache();

    /**
     * Tasks paused for confirmation, keyed by task id across every query together, so confirmTask
     * looks a task up by its id alone.
     */
    private final Map<String, Task> waitingTasks = new ConcurrentHashMap<>();

    private final DashboardMonitorService monitorService = ConversationContext.getBean(DashboardMonitorService.class);

    @NotNull
    private Cache<String, TaskContext> buildQueryCache() {
        return Caffeine.newBuilder()
                // 设置初始容量
                .initialCapacity(10)
                // 最后一次访问后30分钟过期
                .expireAfterAccess(QUERY_DURATION, TimeUnit.MINUTES)
                // 移除时清理该查询下等待确认的任务
                .removalListener((queryId, context, cause) -> {
                    FineLoggerFactory.getLogger().info("[FineTaskExecutor] query tasks remove: " + queryId + ", cause: " + cause);
                    cleanWaitingTasks((TaskContext) context);
                }).build();
    }

    @Override
    public Map<String, Task> getWaitingTasks() {
        // Returns a copy, so callers get a snapshot and changes to it do not touch the executor's
        // map.
        return new HashMap<>(waitingTasks);
    }

    @Override
    public void removeWaitingTask(String taskId) {
        waitingTasks.remove(taskId);
    }

    @Override
    public void execute(TaskContext taskContext) {
        List<Task> originalTasks = taskContext.getOriginalTasks();
        // With no tasks, nothing is cached and the emitter is left untouched.
        if (originalTasks.isEmpty()) {
            return;
        }
        // The context is cached before the first task runs, so a task that pauses on the first
        // step can still be found by confirmTask.
        taskContextCache.put(taskContext.getQueryId(), taskContext);
        executeNext(taskContext);
    }

    @Override
    public void confirmTask(String queryId, String taskId, Map<String, Object> confirmParams) {
        TaskContext taskContext = taskContextCache.getIfPresent(queryId);
        if (taskContext == null) {
            FineLoggerFactory.getLogger().error("[FineTaskExecutor] query context not found: " + queryId);
            return;
        }
        Task task = waitingTasks.get(taskId);
        if (task == null) {
            FineLoggerFactory.getLogger().error("[FineTaskExecutor] confirm task not found: " + taskId);
            return;
        }
        try {
            // If confirm throws, the task is not removed here; doError invalidates the context,
            // and the removal listener then drops the query's original task ids.
            task.confirm(taskContext, confirmParams);
        } catch (Exception e) {
            doError(taskContext, e);
            return;
        }
        // The task is removed only after a successful confirm, and then the queue resumes with the
        // next task.
        waitingTasks.remove(taskId);
        executeNext(taskContext);
    }

    /**
     * Recursive: each task that needs no confirmation calls back in for the next one, so a queue
     * of n such tasks nests n calls deep before doEnd runs.
     */
    private void executeNext(TaskContext taskContext) {
        Task task = taskContext.getTaskQueue().poll();
        if (task == null) {
            doEnd(taskContext);
            return;
        }
        try {
            task.execute(taskContext);
        } catch (Exception e) {
            doError(taskContext, e);
            return;
        }
        // needConfirm is asked after execute, so a task that pauses has already run once.
        if (task.needConfirm(taskContext)) {
            FineLoggerFactory.getLogger().info("[FineTaskExecutor] confirm task: " + taskContext.getQueryId());
            waitingTasks.put(task.getTaskId(), task);
        } else {
            executeNext(taskContext);
        }
    }

    private void doExecute(TaskContext taskContext, Task task) {
        try {
            task.execute(taskContext);
            executeNext(taskContext);
        } catch (Exception e) {
            doError(taskContext, e);
        }
    }

    private void doError(TaskContext taskContext, Exception e) {
        // Invalidating the context last also fires the cache removal listener for this query.
        monitorService.updateError(taskContext.getQueryId(), "17002", "异常中止：" + e.getMessage(), taskContext.getUserAuthority());
        FineLoggerFactory.getLogger().error("asset retrieval error", e);
        taskContext.getSseEmitter().completeWithError(e);
        taskContextCache.invalidate(taskContext.getQueryId());
    }

    private void doEnd(TaskContext taskContext) {
        FineLoggerFactory.getLogger().info("[FineTaskExecutor] query tasks complete: " + taskContext.getQueryId());
        taskContextCache.invalidate(taskContext.getQueryId());
        taskContext.getSseEmitter().complete();
    }

    private void cleanWaitingTasks(TaskContext taskContext) {
        for (Task originalTask : taskContext.getOriginalTasks()) {
            waitingTasks.remove(originalTask.getTaskId());
        }
    }
}
