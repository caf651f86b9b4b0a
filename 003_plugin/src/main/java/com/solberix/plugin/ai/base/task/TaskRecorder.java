/*
 * Declares timing records for tasks and their steps, keyed by task id. StepTiming holds one step's
 * start, end and derived duration, and nests child steps. TaskTimingInfo is a fixed record of a
 * task with its step list and a completion flag. Both derive -1 as the duration while the end time
 * is not positive, so -1 marks a measurement with no end yet.
 */
package com.solberix.plugin.ai.base.task;

import com.fr.stable.AssistUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Times tasks and their steps by task id; startStep returns a StepTimer so a try-with-resources
 * block can close the step.
 */
public interface TaskRecorder {

    void startTask(String taskId, String taskType);

    void endTask(String taskId);

    // 步骤计时相关方法
    StepTimer startStep(String taskId, String stepName);

    void endStep(String taskId, String stepName);

    // 查询方法
    long getTaskTotalTime(String taskId);

    List<StepTiming> getTaskStepTimings(String taskId);

    /**
     * 计时信息数据结构，支持步骤内嵌获取子步骤
     */
    class StepTiming {

        private final String stepName;
        private final long startTime;
        /**
         * endTime and duration are volatile, so a setEndTime write becomes visible to reads on
         * other threads.
         */
        private volatile long endTime;
        private volatile long duration;
        /**
         * Sub-steps in insertion order; getChildren returns this same list, not a copy.
         */
        private final List<StepTiming> children;

        public StepTiming(String stepName, long startTime, long endTime) {
            this.stepName = stepName;
            this.startTime = startTime;
            this.endTime = endTime;
            // Example: start 1000 and end 1250 give a duration of 250, while end 0 gives -1.
            this.duration = endTime > 0 ? endTime - startTime : -1;
            this.children = new ArrayList<>();
        }

        /**
         * Recomputes duration by the same rule, so a step built with end 0 gets a real duration
         * once a positive end is set.
         */
        public void setEndTime(long endTime) {
            this.endTime = endTime;
            this.duration = endTime > 0 ? endTime - startTime : -1;
        }

        public void addChild(StepTiming child) {
            this.children.add(child);
        }

        @Override
        public String toString() {
            // Shows the duration with an "ms" suffix and only the number of children, not the
            // children themselves.
            return "StepTiming{" +
                    "stepName='" + stepName + '\'' +
                    ", duration=" + duration + "ms" +
                    ", childrenCount=" + children.size() +
                    '}';
        }

        // Getters
        public String getStepName() {
            return stepName;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getDuration() {
            return duration;
        }

        public List<StepTiming> getChildren() {
            return children;
        }
    }

    /**
     * 任务计时信息
     */
    class TaskTimingInfo {

        private final String taskId;
        private final String taskType;
        private final long startTime;
        private final long endTime;
        private final long totalTime;
        private final List<StepTiming> stepTimings;
        /**
         * Passed in by the caller rather than derived from endTime.
         */
        private final boolean completed;

        public TaskTimingInfo(String taskId, String taskType, long startTime, long endTime,
                              List<StepTiming> stepTimings, boolean completed) {
            this.taskId = taskId;
            this.taskType = taskType;
            this.startTime = startTime;
            this.endTime = endTime;
            // Fixed at construction: end 5000 and start 3200 give 1800, while end 0 gives -1.
            this.totalTime = endTime > 0 ? endTime - startTime : -1;
            // Keeps the caller's list reference as given; it is not copied.
            this.stepTimings = stepTimings;
            this.completed = completed;
        }

        @Override
        public String toString() {
            return AssistUtils.toString(this);
        }

        // Getters
        public String getTaskId() {
            return taskId;
        }

        public String getTaskType() {
            return taskType;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getTotalTime() {
            return totalTime;
        }

        public List<StepTiming> getStepTimings() {
            return stepTimings;
        }

        public boolean isCompleted() {
            return completed;
        }
    }

    /**
     * 步骤计时器接口，用于在try-with-resources中使用
     */
    interface StepTimer extends AutoCloseable {
        /**
         * Narrows AutoCloseable.close so it throws no checked exception, which lets a
         * try-with-resources block need no catch.
         */
        @Override
        void close();
    }

    Map<String, TaskTimingInfo> getAllTaskTimings();

    TaskTimingInfo getTaskTimingInfo(String taskId);

    void clear();

}
