/*
 * Collects the outcome of report section tasks that run concurrently as futures keyed by task id,
 * and lets callers wait for them in two groups. Data tasks yield a data-background bean, and
 * insert tasks (chart, table, Excel file) yield a string. Each await method filters the original
 * task list by kind, blocks until every future of that kind finishes, then reads the results in
 * original task order. A failure seen while waiting cancels the futures in the map, data and
 * insert alike. It is then rethrown as an unchecked exception with the CompletionException layers
 * removed.
 */
package com.solberix.plugin.dora.agent.service.skill.report;

import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportTaskDataBackgroundBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.task.ReportSectionTask;
import com.solberix.plugin.chat.dashboard.bean.report.generate.task.ReportSectionTaskType;
import com.solberix.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * 章节任务执行结果，按原始任务顺序等待数据任务结果
 * 以及插入任务的生成结果
 */
public class ReportSectionDagExecutionResult {

    private final List<ReportSectionTask> orderedTasks;
    private final Map<String, CompletableFuture<FineReportSectionDagExecutor.ReportSectionTaskExecutionResult>> taskFutureMap;

    public ReportSectionDagExecutionResult(List<ReportSectionTask> orderedTasks,
                                           Map<String, CompletableFuture<FineReportSectionDagExecutor.ReportSectionTaskExecutionResult>> taskFutureMap) {
        this.orderedTasks = orderedTasks;
        this.taskFutureMap = taskFutureMap;
    }

    public static ReportSectionDagExecutionResult empty() {
        return new ReportSectionDagExecutionResult(Collections.emptyList(), Collections.emptyMap());
    }

    /**
     * Example: tasks [A data, B INSERT_CHART, C data] yield {A, C} in that order; a task whose
     * result or background is null is left out rather than mapped to null. Every selected task id
     * must have a future in the map.
     */
    public Map<String, ReportTaskDataBackgroundBean> awaitDataTaskResults() {
        List<ReportSectionTask> dataTasks = getTasksByType(false);
        if (CollectionUtils.isEmpty(dataTasks)) {
            return Collections.emptyMap();
        }
        awaitTasks(dataTasks);

        Map<String, ReportTaskDataBackgroundBean> orderedDataTaskResults = new LinkedHashMap<>();
        for (ReportSectionTask dataTask : dataTasks) {
            // This join does not block, because awaitTasks already waited for all of these
            // futures; it only reads the completed value.
            FineReportSectionDagExecutor.ReportSectionTaskExecutionResult taskResult = taskFutureMap.get(dataTask.getTaskId()).join();
            if (taskResult != null && taskResult.getTaskDataBackground() != null) {
                orderedDataTaskResults.put(dataTask.getTaskId(), taskResult.getTaskDataBackground());
            }
        }
        return orderedDataTaskResults;
    }

    public Map<String, String> awaitInsertTaskResults() {
        List<ReportSectionTask> insertTasks = getTasksByType(true);
        if (CollectionUtils.isEmpty(insertTasks)) {
            return Collections.emptyMap();
        }
        awaitTasks(insertTasks);

        Map<String, String> orderedInsertTaskResults = new LinkedHashMap<>();
        for (ReportSectionTask insertTask : insertTasks) {
            FineReportSectionDagExecutor.ReportSectionTaskExecutionResult taskResult = taskFutureMap.get(insertTask.getTaskId()).join();
            if (taskResult != null && taskResult.getInsertTaskResult() != null) {
                orderedInsertTaskResults.put(insertTask.getTaskId(), taskResult.getInsertTaskResult());
            }
        }
        return orderedInsertTaskResults;
    }

    private List<ReportSectionTask> getTasksByType(boolean insertTask) {
        if (CollectionUtils.isEmpty(orderedTasks)) {
            return Collections.emptyList();
        }
        ArrayList<ReportSectionTask> matchedTasks = new ArrayList<>();
        for (ReportSectionTask orderedTask : orderedTasks) {
            // Tasks that are null or have no type belong to neither group, so they are never
            // awaited and never appear in either result map.
            if (orderedTask == null || orderedTask.getTaskType() == null) {
                continue;
            }
            if (insertTask == isInsertTask(orderedTask.getTaskType())) {
                matchedTasks.add(orderedTask);
            }
        }
        return matchedTasks;
    }

    private boolean isInsertTask(ReportSectionTaskType taskType) {
        return taskType == ReportSectionTaskType.INSERT_CHART
                || taskType == ReportSectionTaskType.INSERT_TABLE
                || taskType == ReportSectionTaskType.INSERT_EXCEL_FILE;
    }

    private void awaitTasks(List<ReportSectionTask> tasks) {
        try {
            CompletableFuture.allOf(tasks.stream()
                    .map(task -> taskFutureMap.get(task.getTaskId()))
                    .toArray(CompletableFuture[]::new))
                    .join();
        } catch (CompletionException e) {
            // Cancels every future in the map that has not yet completed, from both groups, so a
            // later await on either group does not block on them after this failure.
            cancelAll();
            throw unwrapRuntimeException(e);
        }
    }

    private void cancelAll() {
        for (CompletableFuture<FineReportSectionDagExecutor.ReportSectionTaskExecutionResult> taskFuture : taskFutureMap.values()) {
            taskFuture.cancel(true);
        }
    }

    private RuntimeException unwrapRuntimeException(Throwable throwable) {
        Throwable cause = throwable;
        // Example: CompletionException(CompletionException(IllegalStateException)) returns the
        // IllegalStateException itself, while a checked cause such as IOException is wrapped in a
        // new RuntimeException.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        return new RuntimeException(cause);
    }
}
