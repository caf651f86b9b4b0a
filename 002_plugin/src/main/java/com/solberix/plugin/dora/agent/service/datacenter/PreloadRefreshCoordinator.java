/*
 * Runs a subject refresh alongside optional MetricSet, BI catalog schema and dashboard refreshes
 * on the shared preload refresh pool, then gathers their outcomes. refresh submits every selected
 * task before awaiting any, then waits on them one by one against a single deadline fixed at the
 * start, so the whole call waits roughly the configured timeout at most. Each task's exception,
 * rejected submission, interruption or timeout becomes a TaskResult failure instead of
 * propagating. RefreshResult collects these by task name for the caller to inspect or rethrow
 * through throwIfFailed.
 */
package com.solberix.plugin.dora.agent.service.datacenter;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.preload.PreloadResultDTO;
import com.solberix.plugin.conversation.service.PreloadService;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.BiCatalogTablePreloadService;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetPreloadService;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Coordinates subject and MetricSet refresh work around the shared preload refresh thread pool.
 * Subject refresh is mandatory. MetricSet refresh is included when its capability is available.
 */
@AutoBind
public class PreloadRefreshCoordinator {

    /**
     * These names serve both as log labels and as the keys of RefreshResult's failure map.
     */
    private static final String SUBJECTS = "subjects";
    private static final String METRIC_SETS = "metricSets";
    private static final String BI_CATALOG = "biCatalog";
    private static final String DASHBOARDS = "dashboards";
    /**
     * Applied by every constructor that takes no explicit timeout.
     */
    private static final long DEFAULT_REFRESH_TIMEOUT_MINUTES = 10;

    private final PreloadService preloadService;
    private final MetricSetPreloadService metricSetPreloadService;
    private final BiCatalogTablePreloadService biCatalogTablePreloadService;
    private final ConversationThreadPool threadPool;
    /**
     * The nanosecond form drives the deadline arithmetic, while refreshTimeout and
     * refreshTimeoutUnit are kept only to word the timeout message.
     */
    private final long refreshTimeoutNanos;
    private final long refreshTimeout;
    private final TimeUnit refreshTimeoutUnit;

    /**
     * MetricSetPreloadService is looked up with getBeanIfPresent, so it may be null, and a null
     * service turns off the MetricSet task.
     */
    public PreloadRefreshCoordinator() {
        this(ConversationContext.getBean(PreloadService.class),
                ConversationContext.getBeanIfPresent(MetricSetPreloadService.class),
                ConversationContext.getBean(BiCatalogTablePreloadService.class),
                ConversationThreadPoolManager.PRELOAD_REFRESH.getConversationTreadPool(),
                DEFAULT_REFRESH_TIMEOUT_MINUTES,
                TimeUnit.MINUTES);
    }

    PreloadRefreshCoordinator(PreloadService preloadService,
                              MetricSetPreloadService metricSetPreloadService,
                              ConversationThreadPool threadPool) {
        // Passes null for the BI catalog service, so coordinators built this way never submit a
        // biCatalog task.
        this(preloadService, metricSetPreloadService, null, threadPool,
                DEFAULT_REFRESH_TIMEOUT_MINUTES, TimeUnit.MINUTES);
    }

    PreloadRefreshCoordinator(PreloadService preloadService,
                              MetricSetPreloadService metricSetPreloadService,
                              ConversationThreadPool threadPool,
                              long refreshTimeout,
                              TimeUnit timeUnit) {
        this(preloadService, metricSetPreloadService, null, threadPool, refreshTimeout, timeUnit);
    }

    /**
     * The timeout must be positive and its unit non-null; for example, 10 MINUTES becomes
     * 600,000,000,000 nanoseconds for the deadline.
     */
    PreloadRefreshCoordinator(PreloadService preloadService,
                              MetricSetPreloadService metricSetPreloadService,
                              BiCatalogTablePreloadService biCatalogTablePreloadService,
                              ConversationThreadPool threadPool,
                              long refreshTimeout,
                              TimeUnit timeUnit) {
        if (refreshTimeout <= 0) {
            throw new IllegalArgumentException("Refresh timeout must be positive");
        }
        if (timeUnit == null) {
            throw new IllegalArgumentException("Refresh timeout unit must not be null");
        }
        this.preloadService = preloadService;
        this.metricSetPreloadService = metricSetPreloadService;
        this.biCatalogTablePreloadService = biCatalogTablePreloadService;
        this.threadPool = threadPool;
        this.refreshTimeoutNanos = timeUnit.toNanos(refreshTimeout);
        this.refreshTimeout = refreshTimeout;
        this.refreshTimeoutUnit = timeUnit;
    }

    public RefreshResult refreshAll(boolean includeDashboards) {
        // Uses the preload service's full subject refresh as the mandatory task; dashboards are
        // added only when the flag is true.
        return refresh(preloadService::refreshAllSubjects, includeDashboards);
    }

    public RefreshResult refreshSubjectsAndMetricSets(Callable<PreloadResultDTO> subjectRefresh) {
        // The caller supplies the subject task, and dashboards are never refreshed on this path.
        return refresh(subjectRefresh, false);
    }

    private RefreshResult refresh(Callable<PreloadResultDTO> subjectRefresh,
                                  boolean includeDashboards) {
        // One deadline is shared by all awaits, so a slow task leaves less time for the ones
        // awaited after it.
        long deadlineNanos = System.nanoTime() + refreshTimeoutNanos;

        // Every task is submitted before any is awaited, which lets the pool run them at the same
        // time.
        Future<TaskResult<PreloadResultDTO>> subjectFuture =
                submit(SUBJECTS, subjectRefresh);

        Future<TaskResult<Void>> metricSetFuture = null;
        // With no MetricSet service, no task is submitted and no failure is recorded; only an info
        // line is logged.
        if (metricSetPreloadService != null) {
            metricSetFuture = submit(METRIC_SETS, () -> {
                metricSetPreloadService.refreshAllMetricSets();
                return null;
            });
        } else {
            FineLoggerFactory.getLogger()
                    .info("[PreloadRefresh] Skip MetricSet refresh because the capability is unavailable");
        }

        Future<TaskResult<Void>> biCatalogFuture = null;
        // A missing BI catalog service skips the task silently, with neither a log line nor a
        // failure entry.
        if (biCatalogTablePreloadService != null) {
            biCatalogFuture = submit(BI_CATALOG, () -> {
                biCatalogTablePreloadService.refreshSchema();
                return null;
            });
        }

        Future<TaskResult<PreloadResultDTO>> dashboardFuture = null;
        if (includeDashboards) {
            dashboardFuture = submit(DASHBOARDS, preloadService::refreshAllDashboards);
        }

        // Results are collected in a fixed order: subjects, metric sets, BI catalog, dashboards.
        // With a 10-minute timeout and a subject task that takes 7 minutes, the later awaits share
        // the remaining 3 minutes.
        RefreshResult result = new RefreshResult();
        // Subjects go through acceptSubject so that their PreloadResultDTO is kept; the other
        // tasks only report failure.
        result.acceptSubject(await(SUBJECTS, subjectFuture, deadlineNanos));
        if (metricSetFuture != null) {
            result.accept(METRIC_SETS, await(METRIC_SETS, metricSetFuture, deadlineNanos));
        }
        if (biCatalogFuture != null) {
            result.accept(BI_CATALOG, await(BI_CATALOG, biCatalogFuture, deadlineNanos));
        }
        if (dashboardFuture != null) {
            result.accept(DASHBOARDS, await(DASHBOARDS, dashboardFuture, deadlineNanos));
        }
        return result;
    }

    /**
     * Exceptions thrown by the task are caught inside the pooled callable and returned as a
     * failure, so the future itself completes normally. A RuntimeException from submit, such as a
     * rejection, is turned into an already-completed failure future, so await treats every path
     * the same way.
     */
    private <T> Future<TaskResult<T>> submit(String taskName, Callable<T> task) {
        try {
            return threadPool.submit(() -> {
                long startTime = System.currentTimeMillis();
                try {
                    T value = task.call();
                    FineLoggerFactory.getLogger().info("[PreloadRefresh] {} refresh succeeded, duration={}ms",
                            taskName, System.currentTimeMillis() - startTime);
                    return TaskResult.success(value);
                } catch (Exception e) {
                    FineLoggerFactory.getLogger().error(
                            "[PreloadRefresh] " + taskName + " refresh failed, duration=" +
                                    (System.currentTimeMillis() - startTime) + "ms", e);
                    return TaskResult.failure(e);
                }
            });
        } catch (RuntimeException e) {
            FineLoggerFactory.getLogger().error(
                    "[PreloadRefresh] Failed to submit " + taskName + " refresh task", e);
            return CompletableFuture.completedFuture(TaskResult.failure(e));
        }
    }

    private <T> TaskResult<T> await(String taskName, Future<TaskResult<T>> future, long deadlineNanos) {
        // Clamped at zero once the deadline has passed, so get returns at once for a finished task
        // and times out for an unfinished one.
        long remainingNanos = Math.max(0L, deadlineNanos - System.nanoTime());
        try {
            return future.get(remainingNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // Cancels the task and restores the interrupt flag before recording the failure.
            future.cancel(true);
            Thread.currentThread().interrupt();
            FineLoggerFactory.getLogger().error(
                    "[PreloadRefresh] Interrupted while waiting for {} refresh", taskName, e);
            return TaskResult.failure(e);
        } catch (TimeoutException e) {
            return timeout(taskName, future);
        } catch (CancellationException e) {
            FineLoggerFactory.getLogger().error(
                    "[PreloadRefresh] {} refresh was cancelled", taskName, e);
            return TaskResult.failure(e);
        } catch (ExecutionException e) {
            // Only a Throwable that escapes the wrapper reaches this branch, such as an Error,
            // because the wrapper catches Exception only. The cause is unwrapped, with the
            // ExecutionException itself kept when there is no cause.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            FineLoggerFactory.getLogger().error(
                    "[PreloadRefresh] Failed to collect " + taskName + " refresh result", cause);
            return TaskResult.failure(cause);
        }
    }

    /**
     * Cancels with interruption and reports the configured limit rather than the time actually
     * spent, for example "metricSets refresh timed out after 10 MINUTES".
     */
    private <T> TaskResult<T> timeout(String taskName, Future<TaskResult<T>> future) {
        future.cancel(true);
        TimeoutException timeoutException = new TimeoutException(
                taskName + " refresh timed out after " + refreshTimeout + " " + refreshTimeoutUnit);
        FineLoggerFactory.getLogger().error(
                "[PreloadRefresh] {} refresh timed out after {} {}",
                taskName, refreshTimeout, refreshTimeoutUnit, timeoutException);
        return TaskResult.failure(timeoutException);
    }

    /**
     * A non-null failure marks a failed task; a success may still carry a null value, as the
     * MetricSet and BI catalog tasks return null.
     */
    private static final class TaskResult<T> {
        private final T value;
        private final Throwable failure;

        private TaskResult(T value, Throwable failure) {
            this.value = value;
            this.failure = failure;
        }

        private static <T> TaskResult<T> success(T value) {
            return new TaskResult<>(value, null);
        }

        private static <T> TaskResult<T> failure(Throwable failure) {
            return new TaskResult<>(null, failure);
        }
    }

    /**
     * Failures keep the order in which they were awaited, and subjectResult stays null when the
     * subject task failed.
     */
    public static final class RefreshResult {
        private PreloadResultDTO subjectResult;
        private final Map<String, Throwable> failures = new LinkedHashMap<>();

        private void acceptSubject(TaskResult<PreloadResultDTO> taskResult) {
            if (taskResult.failure != null) {
                failures.put(SUBJECTS, taskResult.failure);
            } else {
                subjectResult = taskResult.value;
            }
        }

        /**
         * Values from tasks other than subjects are discarded; only failures are recorded.
         */
        private <T> void accept(String taskName, TaskResult<T> taskResult) {
            if (taskResult.failure != null) {
                failures.put(taskName, taskResult.failure);
            }
        }

        public Map<String, Throwable> getFailures() {
            // The wrapper is read-only but still reflects the map beneath it.
            return Collections.unmodifiableMap(failures);
        }

        /**
         * If failures hold subjects and dashboards, the exception reads "Preload refresh failed:
         * [subjects, dashboards]" and carries both causes as suppressed exceptions.
         */
        public void throwIfFailed() {
            if (failures.isEmpty()) {
                return;
            }
            IllegalStateException exception =
                    new IllegalStateException("Preload refresh failed: " + failures.keySet());
            failures.values().forEach(exception::addSuppressed);
            throw exception;
        }

        /**
         * Returns null when the subject task failed or returned null itself.
         */
        public PreloadResultDTO getSubjectResult() {
            return subjectResult;
        }
    }
}
