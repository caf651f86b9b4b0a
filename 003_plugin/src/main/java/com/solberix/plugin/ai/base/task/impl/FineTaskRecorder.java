/*
 * Keeps in-memory wall-clock timings for tasks and their nested steps, keyed by task id. startTask
 * must run first: step and end calls for an unknown id are logged and ignored, and startStep then
 * hands back a timer that does nothing. Each thread keeps its own stack of open steps per task, so
 * a step started while another is open on the same thread becomes that step's child, and a step
 * with no open parent on its thread goes to root level. The read methods copy the root step list
 * into TaskTimingInfo values, and nested children are reached through those root entries.
 */
package com.solberix.plugin.ai.base.task.impl;

import com.solberix.plugin.ai.base.task.TaskRecorder;
import com.fr.log.FineLoggerFactory;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FineTaskRecorder implements TaskRecorder {

    /**
     * 任务时间数据内部类
     */
    @Data
    private static class TaskTimingData {
        private final String taskId;

        private final String taskType;

        /**
         * The start and end times are volatile, so a time written on one thread is visible to
         * readers on others.
         */
        private volatile long startTime;

        private volatile long endTime;

        // 根级别的步骤列表
        private final List<StepTiming> rootSteps = Collections.synchronizedList(new ArrayList<>());

        // 所有步骤的映射，用于快速查找
        private final Map<String, StepTiming> allSteps = new ConcurrentHashMap<>();

        // 每个线程的步骤栈，用于支持嵌套并发
        private final Map<Long, Deque<StepContext>> stepStacks = new ConcurrentHashMap<>();

        public TaskTimingData(String taskId, String taskType, long startTime) {
            this.taskId = taskId;
            this.taskType = taskType;
            this.startTime = startTime;
            this.endTime = -1; // -1 表示未完成
        }

        public boolean isCompleted() {
            // Only a positive end time counts, so the -1 set by the constructor reads as still
            // running.
            return endTime > 0;
        }
    }

    /**
     * 步骤上下文，包含所属任务、步骤名称和步骤计时
     */
    @Data
    @AllArgsConstructor
    private static class StepContext {
        private final String taskId;
        private final String stepName;
        private final StepTiming stepTiming;
    }

    // taskId -> TaskTimingData
    private final Map<String, TaskTimingData> taskTimings = new ConcurrentHashMap<>();

    @Override
    public void startTask(String taskId, String taskType) {
        if (taskId == null || taskType == null) {
            FineLoggerFactory.getLogger().warn("[TaskTimingRecorder] Invalid taskId or taskType, taskId: " + taskId + ", taskType: " + taskType);
            return;
        }

        long startTime = System.currentTimeMillis();
        TaskTimingData timingData = new TaskTimingData(taskId, taskType, startTime);
        // A repeated startTask for the same id replaces the earlier record along with all its
        // steps.
        taskTimings.put(taskId, timingData);

        FineLoggerFactory.getLogger().info("[TaskTimingRecorder] Start recording task: " + taskId + ", type: " + taskType);
    }

    @Override
    public void endTask(String taskId) {
        if (taskId == null) {
            return;
        }

        TaskTimingData timingData = taskTimings.get(taskId);
        if (timingData == null) {
            FineLoggerFactory.getLogger().warn("[TaskTimingRecorder] Task not found for ending: " + taskId);
            return;
        }

        long endTime = System.currentTimeMillis();
        timingData.setEndTime(endTime);

        // For example, a start of 1000 and an end of 1250 logs 250ms; calling endTask again moves
        // the end time later.
        long totalTime = endTime - timingData.getStartTime();
        FineLoggerFactory.getLogger().info("[TaskTimingRecorder] End recording task: " + taskId + ", totalTime: " + totalTime + "ms"
        );
    }

    @Override
    public StepTimer startStep(String taskId, String stepName) {
        if (taskId == null || stepName == null) {
            FineLoggerFactory.getLogger().warn("[TaskTimingRecorder] Invalid taskId or stepName, taskId: " + taskId + ", stepName: " + stepName);
            // The returned empty lambda lets callers stop the timer unconditionally even when
            // nothing was recorded.
            return () -> {
            };
        }

        TaskTimingData timingData = taskTimings.get(taskId);
        if (timingData == null) {
            FineLoggerFactory.getLogger().warn("[TaskTimingRecorder] Task not found for step: " + taskId);
            return () -> {
            };
        }

        long stepStartTime = System.currentTimeMillis();
        StepTiming stepTiming = new StepTiming(stepName, stepStartTime, -1);

        // 获取当前线程的步骤栈
        long threadId = Thread.currentThread().getId();
        // Stacks are per thread id, so concurrent steps on different threads never nest under each
        // other.
        Deque<StepContext> stack = timingData.getStepStacks().computeIfAbsent(threadId, k -> new ArrayDeque<>());

        // 如果栈不为空，将当前步骤作为子步骤添加到父步骤
        StepContext parentContext = stack.peekLast();
        if (parentContext != null && parentContext.getTaskId().equals(taskId)) {
            parentContext.getStepTiming().addChild(stepTiming);
        } else {
            // 如果没有父步骤，作为根级别步骤
            timingData.getRootSteps().add(stepTiming);
        }

        // 将当前步骤压入栈
        StepContext currentContext = new StepContext(taskId, stepName, stepTiming);
        stack.addLast(currentContext);

        // 记录到 allSteps 映射中
        String stepKey = taskId + ":" + threadId + ":" + stepName;
        // The key combines task, thread and step name, e.g. t1:42:load; starting a step with the
        // same name again on the same thread overwrites this entry, though both timings stay in
        // the tree.
        timingData.getAllSteps().put(stepKey, stepTiming);

        FineLoggerFactory.getLogger().info("[TaskTimingRecorder] Start step: " + stepName + " for task: " + taskId +
                (parentContext != null ? " (nested under: " + parentContext.getStepName() + ")" : " (root level)")
        );

        // 返回的计时器用于结束当前步骤
        return () -> endStep(taskId, stepName);
    }

    /**
     * Steps are matched by name, so with two open steps of the same name on a thread the innermost
     * one is closed, which may not be the one a given timer was created for.
     */
    @Override
    public void endStep(String taskId, String stepName) {
        if (taskId == null || stepName == null) {
            return;
        }

        TaskTimingData timingData = taskTimings.get(taskId);
        if (timingData == null) {
            FineLoggerFactory.getLogger().warn("[TaskTimingRecorder] Task not found for ending step: " + taskId);
            return;
        }

        // 获取当前线程的步骤栈
        long threadId = Thread.currentThread().getId();
        // Uses the calling thread's stack, so endStep must run on the thread that started the
        // step; from another thread it finds an empty or unrelated stack.
        Deque<StepContext> stack = timingData.getStepStacks().get(threadId);
        if (stack == null || stack.isEmpty()) {
            FineLoggerFactory.getLogger().warn("[TaskTimingRecorder] Step stack is empty for task: " + taskId + ", thread: " + threadId);
            return;
        }

        // 从栈顶开始查找匹配的步骤（支持嵌套结束）
        // 注意：按照正常的嵌套顺序，应该先结束的是内层步骤
        // 但为了灵活性，我们从栈顶开始查找第一个匹配的步骤
        StepContext currentContext = stack.removeLast();
        // Example: with open steps A, B, C (C innermost), ending B pops C and puts it back, then
        // scans down: C goes to tempStack, B is found and left out, and C is restored, leaving A
        // and C open.
        if (!currentContext.getStepName().equals(stepName)) {
            // 如果栈顶不是要结束的步骤，可能是嵌套顺序不对，但仍然尝试处理
            // 将栈顶步骤重新压回
            stack.addLast(currentContext);

            // 在栈中查找匹配的步骤
            StepContext foundContext = null;
            Deque<StepContext> tempStack = new ArrayDeque<>();
            while (!stack.isEmpty()) {
                StepContext ctx = stack.removeLast();
                if (ctx.getStepName().equals(stepName)) {
                    foundContext = ctx;
                    break;
                }
                // addFirst keeps the popped entries in their original order so the restore loop
                // can push them back bottom to top.
                tempStack.addFirst(ctx);
            }
            // 恢复栈
            while (!tempStack.isEmpty()) {
                stack.addLast(tempStack.removeFirst());
            }

            if (foundContext == null) {
                // The stack is already restored here, so an unmatched name leaves every open step
                // as it was.
                FineLoggerFactory.getLogger().error("[TaskTimingRecorder] Step not found in stack: " + stepName + " for task: " + taskId);
                return;
            }
            currentContext = foundContext;
        }

        long stepEndTime = System.currentTimeMillis();
        StepTiming stepTiming = currentContext.getStepTiming();
        // Ending a step only sets its end time; it stays in the tree, and any steps left above it
        // on the stack stay open.
        stepTiming.setEndTime(stepEndTime);

        FineLoggerFactory.getLogger().info("[TaskTimingRecorder] End step: " + stepName + " for task: " + taskId + ", duration: " + stepTiming.getDuration() + "ms");
    }

    @Override
    public long getTaskTotalTime(String taskId) {
        if (taskId == null) {
            // -1 covers a null id, an unknown id and a task not yet ended.
            return -1;
        }

        TaskTimingData timingData = taskTimings.get(taskId);
        if (timingData == null || !timingData.isCompleted()) {
            return -1;
        }

        return timingData.getEndTime() - timingData.getStartTime();
    }

    @Override
    public List<StepTiming> getTaskStepTimings(String taskId) {
        if (taskId == null) {
            return Collections.emptyList();
        }

        TaskTimingData timingData = taskTimings.get(taskId);
        if (timingData == null) {
            return Collections.emptyList();
        }

        // 返回根级别的步骤列表（包含所有嵌套的子步骤）
        return new ArrayList<>(timingData.getRootSteps());
    }

    @Override
    public Map<String, TaskTimingInfo> getAllTaskTimings() {
        // An unfinished task appears with endTime -1 and completed false.
        Map<String, TaskTimingInfo> result = new ConcurrentHashMap<>();

        for (TaskTimingData timingData : taskTimings.values()) {
            List<StepTiming> stepTimings = new ArrayList<>(timingData.getRootSteps());
            TaskTimingInfo info = new TaskTimingInfo(
                    timingData.getTaskId(),
                    timingData.getTaskType(),
                    timingData.getStartTime(),
                    timingData.getEndTime(),
                    stepTimings,
                    timingData.isCompleted()
            );
            result.put(timingData.getTaskId(), info);
        }

        return result;
    }

    @Override
    public TaskTimingInfo getTaskTimingInfo(String taskId) {
        if (taskId == null) {
            return null;
        }

        TaskTimingData timingData = taskTimings.get(taskId);
        if (timingData == null) {
            return null;
        }

        List<StepTiming> stepTimings = new ArrayList<>(timingData.getRootSteps());
        return new TaskTimingInfo(
                timingData.getTaskId(),
                timingData.getTaskType(),
                timingData.getStartTime(),
                timingData.getEndTime(),
                stepTimings,
                timingData.isCompleted()
        );
    }

    @Override
    public void clear() {
        // After clearing, step and end calls for old ids are logged as not found and ignored until
        // startTask is called again.
        taskTimings.clear();
        FineLoggerFactory.getLogger().info("[TaskTimingRecorder] All timing records cleared");
    }
}
