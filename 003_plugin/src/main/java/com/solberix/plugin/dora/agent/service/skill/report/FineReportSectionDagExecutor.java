/*
 * Runs a list of report section tasks as a dependency graph. Each task waits for the tasks it
 * depends on, then runs on the given executor. It first checks the list: every task must be
 * non-null with a unique id, every dependency id must name a task in the list, and the
 * dependencies must have no cycle. It then creates one future per task and chains each task onto
 * its dependencies' futures. The caller's runner receives the data backgrounds produced by those
 * dependencies. execute returns without waiting; the returned result is built from the task list
 * and the per-task future map.
 */
package com.solberix.plugin.dora.agent.service.skill.report;

import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.task.ReportSectionTask;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class FineReportSectionDagExecutor {
    /**
     * Every task body runs on this executor; the callbacks that complete each task's future may
     * run on whichever thread finishes the work.
     */
    private final Executor executor;

    public FineReportSectionDagExecutor(Executor executor) {
        this.executor = executor;
    }

    public ReportSectionDagExecutionResult execute(List<ReportSectionTask> sectionTasks, ReportSectionTaskRunner taskRunner) {
        if (CollectionUtils.isEmpty(sectionTasks)) {
            // Null or empty input returns before validation and before anything is logged or
            // submitted.
            return ReportSectionDagExecutionResult.empty();
        }

        validateSectionTasks(sectionTasks);
        FineLoggerFactory.getLogger().info("Report section DAG execution started, taskCount={}", sectionTasks.size());
        // Keyed by task id in input order; each future is completed only by the whenComplete
        // callback that the loop below attaches to it.
        Map<String, CompletableFuture<ReportSectionTaskExecutionResult>> taskFutureMap = new LinkedHashMap<>();
        for (ReportSectionTask sectionTask : sectionTasks) {
            taskFutureMap.put(sectionTask.getTaskId(), new CompletableFuture<>());
        }

        // Every future is in the map before any task is submitted, so a dependency is waited on
        // wherever it appears in the list.
        for (ReportSectionTask sectionTask : sectionTasks) {
            List<CompletableFuture<ReportSectionTaskExecutionResult>> dependTaskFutures =
                    getDependTaskFutures(sectionTask, taskFutureMap);
            FineLoggerFactory.getLogger().info(
                    "Report section task submitted, taskId={}, taskType={}, dependCount={}",
                    sectionTask.getTaskId(),
                    sectionTask.getTaskType(),
                    dependTaskFutures.size()
            );
            CompletableFuture<ReportSectionTaskExecutionResult> taskFuture = taskFutureMap.get(sectionTask.getTaskId());
            // With no dependencies, allOf over an empty array is already complete, so the task is
            // queued on the executor at once. If any dependency failed, allOf fails too,
            // executeTask is skipped, and the failure passes to this task and on to every task
            // downstream.
            CompletableFuture.allOf(
                            dependTaskFutures.toArray(new CompletableFuture[0])
                    )
                    .thenApplyAsync(ignore -> executeTask(
                            taskRunner,
                            sectionTask,
                            collectDependTaskDataBackgrounds(sectionTask, taskFutureMap)
                    ), executor)
                    .whenComplete((result, throwable) -> {
                        // The throwable is either this task's own wrapped exception or a
                        // dependency failure that allOf carried forward.
                        if (throwable != null) {
                            taskFuture.completeExceptionally(throwable);
                        } else {
                            taskFuture.complete(result);
                        }
                    });
        }

        return new ReportSectionDagExecutionResult(sectionTasks, taskFutureMap);
    }

    /**
     * Runs one task through the caller's runner and logs its start and end. A null runner result
     * becomes an empty result, so dependents never see a null. Any exception is logged and
     * rethrown as a RuntimeException that names the task id, and this fails the task's future.
     */
    private ReportSectionTaskExecutionResult executeTask(
            ReportSectionTaskRunner taskRunner,
            ReportSectionTask sectionTask,
            List<ReportTaskDataBackgroundBean> dependTaskDataBackgrounds) {
        try {
            FineLoggerFactory.getLogger().info(
                    "Report section task started, taskId={}, taskType={}, dependDataCount={}",
                    sectionTask.getTaskId(),
                    sectionTask.getTaskType(),
                    dependTaskDataBackgrounds == null ? 0 : dependTaskDataBackgrounds.size()
            );
            ReportSectionTaskExecutionResult result = taskRunner.run(sectionTask, dependTaskDataBackgrounds);
            FineLoggerFactory.getLogger().info(
                    "Report section task completed, taskId={}, taskType={}",
                    sectionTask.getTaskId(),
                    sectionTask.getTaskType()
            );
            return result == null ? ReportSectionTaskExecutionResult.empty() : result;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Report section task {} execution failed", sectionTask.getTaskId(), e);
            throw new RuntimeException("Report section task execution failed, taskId=" + sectionTask.getTaskId(), e);
        }
    }

    /**
     * Returns the futures of this task's dependencies in the order of its dependency ids. allOf
     * uses them to hold the task back until every one of them has completed.
     */
    private List<CompletableFuture<ReportSectionTaskExecutionResult>> getDependTaskFutures(
            ReportSectionTask sectionTask,
            Map<String, CompletableFuture<ReportSectionTaskExecutionResult>> taskFutureMap) {
        if (sectionTask == null || CollectionUtils.isEmpty(sectionTask.getDependTaskIds())) {
            return Collections.emptyList();
        }

        List<CompletableFuture<ReportSectionTaskExecutionResult>> dependTaskFutures = new ArrayList<>();
        for (String dependTaskId : sectionTask.getDependTaskIds()) {
            CompletableFuture<ReportSectionTaskExecutionResult> dependTaskFuture = taskFutureMap.get(dependTaskId);
            if (dependTaskFuture != null) {
                dependTaskFutures.add(dependTaskFuture);
            }
        }
        return dependTaskFutures;
    }

    /**
     * Runs only after allOf has completed, so each join returns at once and does not block.
     * Results without a data background are skipped, so the list can be shorter than the
     * dependency list. For example, with dependencies [A, B], where A returned forData(x) and B
     * returned forInsert(s), the list is [x].
     */
    private List<ReportTaskDataBackgroundBean> collectDependTaskDataBackgrounds(
            ReportSectionTask sectionTask,
            Map<String, CompletableFuture<ReportSectionTaskExecutionResult>> taskFutureMap) {
        if (sectionTask == null || CollectionUtils.isEmpty(sectionTask.getDependTaskIds())) {
            return Collections.emptyList();
        }

        List<ReportTaskDataBackgroundBean> dependTaskDataBackgrounds = new ArrayList<>();
        for (String dependTaskId : sectionTask.getDependTaskIds()) {
            CompletableFuture<ReportSectionTaskExecutionResult> dependTaskFuture = taskFutureMap.get(dependTaskId);
            if (dependTaskFuture == null) {
                continue;
            }
            ReportSectionTaskExecutionResult dependTaskResult = dependTaskFuture.join();
            if (dependTaskResult == null || dependTaskResult.getTaskDataBackground() == null) {
                continue;
            }
            dependTaskDataBackgrounds.add(dependTaskResult.getTaskDataBackground());
        }
        return dependTaskDataBackgrounds;
    }

    /**
     * Validates in a fixed order: ids and duplicates first, then missing dependencies, then
     * cycles. The cycle check looks up each dependency id in its reverse map and would fail with a
     * NullPointerException if a missing id reached it.
     */
    private void validateSectionTasks(List<ReportSectionTask> sectionTasks) {
        Map<String, ReportSectionTask> taskMap = new LinkedHashMap<>();
        for (ReportSectionTask sectionTask : sectionTasks) {
            if (sectionTask == null || sectionTask.getTaskId() == null) {
                FineLoggerFactory.getLogger().error("Report section task validation failed, taskId is empty");
                throw new RuntimeException("Report section taskId is empty");
            }
            // put returns the earlier task when the id is already present, so any non-null value
            // means the id is a duplicate.
            if (taskMap.put(sectionTask.getTaskId(), sectionTask) != null) {
                FineLoggerFactory.getLogger().error(
                        "Report section task validation failed, duplicate taskId={}",
                        sectionTask.getTaskId()
                );
                throw new RuntimeException("Duplicate report section taskId: " + sectionTask.getTaskId());
            }
        }

        validateDependTasksExist(taskMap);
        validateNoDependencyCycle(taskMap);
    }

    private void validateDependTasksExist(Map<String, ReportSectionTask> taskMap) {
        for (ReportSectionTask sectionTask : taskMap.values()) {
            if (CollectionUtils.isEmpty(sectionTask.getDependTaskIds())) {
                continue;
            }
            for (String dependTaskId : sectionTask.getDependTaskIds()) {
                if (!taskMap.containsKey(dependTaskId)) {
                    FineLoggerFactory.getLogger().error(
                            "Report section task validation failed, taskId={}, missingDependTaskId={}",
                            sectionTask.getTaskId(),
                            dependTaskId
                    );
                    throw new RuntimeException("Missing dependency taskId: " + dependTaskId);
                }
            }
        }
    }

    /**
     * Uses Kahn's topological sort. A task's indegree is its number of dependency ids. Tasks with
     * indegree zero are visited one by one, and each visit lowers the indegree of the tasks that
     * depend on it. If fewer tasks are visited than exist, some tasks sit on a cycle.
     */
    private void validateNoDependencyCycle(Map<String, ReportSectionTask> taskMap) {
        Map<String, Integer> indegreeMap = new LinkedHashMap<>();
        // Maps each task id to the ids of the tasks that list it as a dependency.
        Map<String, Set<String>> reverseDependMap = new LinkedHashMap<>();

        for (String taskId : taskMap.keySet()) {
            indegreeMap.put(taskId, 0);
            reverseDependMap.put(taskId, new LinkedHashSet<>());
        }

        for (ReportSectionTask sectionTask : taskMap.values()) {
            if (CollectionUtils.isEmpty(sectionTask.getDependTaskIds())) {
                continue;
            }
            indegreeMap.put(sectionTask.getTaskId(), sectionTask.getDependTaskIds().size());
            for (String dependTaskId : sectionTask.getDependTaskIds()) {
                reverseDependMap.get(dependTaskId).add(sectionTask.getTaskId());
            }
        }

        Queue<String> readyTaskIds = new ArrayDeque<>();
        for (Map.Entry<String, Integer> indegreeEntry : indegreeMap.entrySet()) {
            if (indegreeEntry.getValue() == 0) {
                readyTaskIds.offer(indegreeEntry.getKey());
            }
        }

        // Example: A has no dependencies, B depends on A and C on B. A is visited, B drops to
        // zero, then C does, and the count of 3 matches. If B and C depend on each other, only A
        // is visited, 1 ≠ 3, and validation throws.
        int visitedTaskCount = 0;
        while (!readyTaskIds.isEmpty()) {
            String readyTaskId = readyTaskIds.poll();
            visitedTaskCount++;
            for (String nextTaskId : reverseDependMap.get(readyTaskId)) {
                int nextIndegree = indegreeMap.get(nextTaskId) - 1;
                indegreeMap.put(nextTaskId, nextIndegree);
                if (nextIndegree == 0) {
                    readyTaskIds.offer(nextTaskId);
                }
            }
        }

        if (visitedTaskCount != taskMap.size()) {
            FineLoggerFactory.getLogger().error(
                    "Report section task validation failed, dependency cycle detected, taskCount={}",
                    taskMap.size()
            );
            throw new RuntimeException("Report section task dependency cycle detected");
        }
    }

    /**
     * Does the work of a single task. It receives the data backgrounds of that task's completed
     * dependencies. It may return null, which the executor treats as an empty result, and any
     * exception it throws fails this task and all tasks downstream.
     */
    public interface ReportSectionTaskRunner {
        ReportSectionTaskExecutionResult run(
                ReportSectionTask sectionTask,
                List<ReportTaskDataBackgroundBean> dependTaskDataBackgrounds);
    }

    /**
     * The outcome of one task. Each factory sets at most one of the two fields. Only the data
     * background is passed to dependent tasks; the insert result is not passed on.
     */
    public static class ReportSectionTaskExecutionResult {
        private final ReportTaskDataBackgroundBean taskDataBackground;
        private final String insertTaskResult;

        private ReportSectionTaskExecutionResult(
                ReportTaskDataBackgroundBean taskDataBackground,
                String insertTaskResult) {
            this.taskDataBackground = taskDataBackground;
            this.insertTaskResult = insertTaskResult;
        }

        public static ReportSectionTaskExecutionResult forData(ReportTaskDataBackgroundBean taskDataBackground) {
            return new ReportSectionTaskExecutionResult(taskDataBackground, null);
        }

        public static ReportSectionTaskExecutionResult forInsert(String insertTaskResult) {
            return new ReportSectionTaskExecutionResult(null, insertTaskResult);
        }

        public static ReportSectionTaskExecutionResult empty() {
            return new ReportSectionTaskExecutionResult(null, null);
        }

        public ReportTaskDataBackgroundBean getTaskDataBackground() {
            return taskDataBackground;
        }

        public String getInsertTaskResult() {
            return insertTaskResult;
        }
    }

}
