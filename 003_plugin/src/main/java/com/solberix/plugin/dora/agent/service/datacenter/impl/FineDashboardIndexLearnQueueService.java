/*
 * Runs background index learning for dashboard ids in batches of two on a dedicated thread pool,
 * tracking each id in a scheduled set and a running set that share one monitor. enqueue cleans the
 * ids, schedules only those not already scheduled, and submits each batch; a rejected batch is
 * unscheduled again. A worker keeps only the ids still scheduled, marks them running, drops those
 * with no preload node, and learns the rest under a global named lock with up to three attempts
 * and a pause afterwards. cancel only removes ids that are not yet running, and finishTask clears
 * a batch from both sets.
 */
package com.solberix.plugin.dora.agent.service.datacenter.impl;

import com.solberix.plugin.chat.dashboard.repository.DashboardPreloadNodeRepo;
import com.solberix.plugin.chat.dashboard.service.DashboardLearningService;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.dora.agent.service.datacenter.DashboardIndexLearnQueueService;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

@AutoBind
public class FineDashboardIndexLearnQueueService implements DashboardIndexLearnQueueService {
    /**
     * Lock name passed to LockUtil; batches run by this service take it one at a time, even when
     * the pool runs several workers.
     */
    private static final String DASHBOARD_INDEX_LEARN_LOCK = "dashboard_index_learn_lock";
    /**
     * Counts every attempt including the first, so a batch is retried at most twice.
     */
    private static final int DASHBOARD_LEARN_MAX_ATTEMPTS = 3;
    /**
     * This pause happens while the global lock is still held, so the next batch starts at least
     * this long after the previous learn call ended.
     */
    private static final long DASHBOARD_LEARN_BATCH_INTERVAL_MS = 2000L;
    private static final long DASHBOARD_LEARN_RETRY_INTERVAL_MS = 1000L;
    /**
     * Five new ids become the batches [a, b], [c, d] and [e].
     */
    private static final int DASHBOARD_LEARN_BATCH_SIZE = 2;

    /**
     * Guards both id sets: every read or write of them in this class happens inside a synchronized
     * block on this object.
     */
    private final Object monitor = new Object();
    /**
     * Holds ids from enqueue until cancel, pool rejection or finishTask removes them; membership
     * is what stops an id from being submitted twice.
     */
    private final Set<String> scheduledDashboardIds = new LinkedHashSet<>();
    /**
     * Holds ids whose task has started learning; cancel leaves these alone.
     */
    private final Set<String> runningDashboardIds = new LinkedHashSet<>();
    private final ConversationThreadPool threadPool = ConversationThreadPoolManager.DASHBOARD_INDEX_LEARN.getConversationTreadPool();
    private final DashboardLearningService dashboardLearningService = ConversationContext.getBean(DashboardLearningService.class);
    private final DashboardPreloadNodeRepo dashboardPreloadNodeRepo = ConversationContext.getBean(DashboardPreloadNodeRepo.class);

    @Override
    public void enqueue(Collection<String> dashboardIds) {
        if (CollectionUtils.isEmpty(dashboardIds)) {
            return;
        }
        // Drops null and empty ids and duplicates within this call, keeping first-seen order:
        // ["a", null, "", "a", "b"] becomes ["a", "b"].
        List<String> normalizedIds = dashboardIds.stream()
                .filter(id -> id != null && !id.isEmpty())
                .distinct()
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(normalizedIds)) {
            return;
        }
        // An id that is still scheduled or running from an earlier call is skipped here, so it is
        // not submitted again until its task finishes.
        List<String> newScheduledIds = new ArrayList<>();
        for (String dashboardId : normalizedIds) {
            if (scheduleIfAbsent(dashboardId)) {
                newScheduledIds.add(dashboardId);
            }
        }
        int scheduledCount = 0;
        int rejectedCount = 0;
        // Each batch is a separate pool task, so one rejection affects only that batch's ids.
        for (List<String> batchIds : partition(newScheduledIds, DASHBOARD_LEARN_BATCH_SIZE)) {
            if (submitLearnTask(batchIds)) {
                scheduledCount += batchIds.size();
            } else {
                rejectedCount += batchIds.size();
            }
        }
        // Held only so the two set sizes in the log come from one consistent moment.
        synchronized (monitor) {
            FineLoggerFactory.getLogger().info("Dashboard index learning task enqueued, enqueueCount={}, scheduledCount={}, rejectedCount={}, scheduledTotal={}, runningCount={}",
                    normalizedIds.size(), scheduledCount, rejectedCount, scheduledDashboardIds.size(), runningDashboardIds.size());
        }
    }

    @Override
    public void cancel(Collection<String> dashboardIds) {
        if (CollectionUtils.isEmpty(dashboardIds)) {
            return;
        }
        int canceledCount = 0;
        synchronized (monitor) {
            for (String dashboardId : dashboardIds) {
                // A canceled id whose task is already queued is not removed from the pool; that
                // task later skips it in markRunningIfScheduled.
                if (dashboardId != null
                        && !runningDashboardIds.contains(dashboardId)
                        && scheduledDashboardIds.remove(dashboardId)) {
                    canceledCount++;
                }
            }
            FineLoggerFactory.getLogger().info("Dashboard index learning task canceled, cancelCount={}, scheduledTotal={}, runningCount={}",
                    canceledCount, scheduledDashboardIds.size(), runningDashboardIds.size());
        }
    }

    private boolean scheduleIfAbsent(String dashboardId) {
        synchronized (monitor) {
            return scheduledDashboardIds.add(dashboardId);
        }
    }

    /**
     * On rejection the ids are unscheduled so they do not stay marked as scheduled with no task to
     * clear them, and a later enqueue can submit them again.
     */
    private boolean submitLearnTask(List<String> dashboardIds) {
        try {
            threadPool.execute(() -> runLearnTask(dashboardIds));
            return true;
        } catch (RejectedExecutionException e) {
            removeScheduled(dashboardIds);
            FineLoggerFactory.getLogger().error("Dashboard index learning task rejected, dashboardCount={}", dashboardIds.size(), e);
            return false;
        }
    }

    private void runLearnTask(List<String> dashboardIds) {
        // Shrinks the batch to the ids not canceled since submission: for [a, b] with b canceled,
        // only [a] goes on.
        List<String> runningBatchIds = markRunningIfScheduled(dashboardIds);
        if (CollectionUtils.isEmpty(runningBatchIds)) {
            FineLoggerFactory.getLogger().info("Dashboard index learning task skipped because it was canceled, dashboardCount={}", dashboardIds.size());
            return;
        }
        // The finally block clears every running id, including those skipped as not preloaded,
        // whether learning succeeds, fails after all attempts, or throws.
        try {
            List<String> validBatchIds = filterExistingDashboardIds(runningBatchIds);
            if (CollectionUtils.isEmpty(validBatchIds)) {
                FineLoggerFactory.getLogger().info("Dashboard index learning task skipped because dashboard is not preloaded, dashboardCount={}", runningBatchIds.size());
                return;
            }
            learnBatchWithGlobalLock(validBatchIds);
        } finally {
            finishTask(runningBatchIds);
        }
    }

    /**
     * Checking and marking in one synchronized block keeps a cancel from removing an id between
     * the check and the mark.
     */
    private List<String> markRunningIfScheduled(List<String> dashboardIds) {
        synchronized (monitor) {
            List<String> runningBatchIds = new ArrayList<>();
            for (String dashboardId : dashboardIds) {
                if (scheduledDashboardIds.contains(dashboardId)) {
                    runningDashboardIds.add(dashboardId);
                    runningBatchIds.add(dashboardId);
                }
            }
            return runningBatchIds;
        }
    }

    private void removeScheduled(Collection<String> dashboardIds) {
        synchronized (monitor) {
            scheduledDashboardIds.removeAll(dashboardIds);
        }
    }

    private void finishTask(Collection<String> dashboardIds) {
        synchronized (monitor) {
            runningDashboardIds.removeAll(dashboardIds);
            scheduledDashboardIds.removeAll(dashboardIds);
        }
    }

    /**
     * Each sublist is copied so the batch does not stay a view on the caller's list; the last
     * batch may be shorter, and an empty list gives no batches.
     */
    private static List<List<String>> partition(List<String> dashboardIds, int batchSize) {
        List<List<String>> batches = new ArrayList<>();
        for (int fromIndex = 0; fromIndex < dashboardIds.size(); fromIndex += batchSize) {
            int toIndex = Math.min(fromIndex + batchSize, dashboardIds.size());
            batches.add(new ArrayList<>(dashboardIds.subList(fromIndex, toIndex)));
        }
        return batches;
    }

    /**
     * Does one repository lookup per id; ids without a preload node are not learned but are still
     * cleared by finishTask.
     */
    private List<String> filterExistingDashboardIds(List<String> dashboardIds) {
        return dashboardIds.stream()
                .filter(id -> dashboardPreloadNodeRepo.getById(id).isPresent())
                .collect(Collectors.toList());
    }

    private void learnBatchWithGlobalLock(List<String> dashboardIds) {
        LockUtil.lock(DASHBOARD_INDEX_LEARN_LOCK);
        try {
            learnBatch(dashboardIds);
            sleepAfterBatch();
        } finally {
            LockUtil.unlock(DASHBOARD_INDEX_LEARN_LOCK);
        }
    }

    /**
     * Stops at the first success; after the third failure it returns without rethrowing, so the
     * worker just finishes. Fail, fail, succeed costs two one-second waits.
     */
    private void learnBatch(List<String> dashboardIds) {
        for (int attempt = 1; attempt <= DASHBOARD_LEARN_MAX_ATTEMPTS; attempt++) {
            long startTime = System.currentTimeMillis();
            try {
                FineLoggerFactory.getLogger().info("Dashboard index learning batch started, batchSize={}, attempt={}/{}, batchIntervalMs={}",
                        dashboardIds.size(), attempt, DASHBOARD_LEARN_MAX_ATTEMPTS, DASHBOARD_LEARN_BATCH_INTERVAL_MS);
                dashboardLearningService.learn(dashboardIds);
                FineLoggerFactory.getLogger().info("Dashboard index learning batch finished, batchSize={}, attempt={}/{}, costMs={}",
                        dashboardIds.size(), attempt, DASHBOARD_LEARN_MAX_ATTEMPTS, System.currentTimeMillis() - startTime);
                // Runs only after a successful learn: ids whose preload node disappeared while
                // learning ran are passed to erase.
                eraseDashboardsRemovedDuringLearning(dashboardIds);
                return;
            } catch (RuntimeException e) {
                FineLoggerFactory.getLogger().error("Dashboard index learning batch failed, batchSize={}, attempt={}/{}, costMs={}",
                        dashboardIds.size(), attempt, DASHBOARD_LEARN_MAX_ATTEMPTS, System.currentTimeMillis() - startTime, e);
                // No wait follows the last attempt, and an interrupted wait gives up the remaining
                // attempts.
                if (attempt < DASHBOARD_LEARN_MAX_ATTEMPTS && !sleepBeforeRetry()) {
                    return;
                }
            }
        }
    }

    private boolean sleepBeforeRetry() {
        try {
            Thread.sleep(DASHBOARD_LEARN_RETRY_INTERVAL_MS);
            return true;
        } catch (InterruptedException e) {
            // With the flag restored, the sleepAfterBatch call that follows throws at once instead
            // of pausing.
            Thread.currentThread().interrupt();
            FineLoggerFactory.getLogger().error("Dashboard index learning worker interrupted", e);
            return false;
        }
    }

    /**
     * One repository lookup per id again, since the node may have been removed after
     * filterExistingDashboardIds checked it.
     */
    private void eraseDashboardsRemovedDuringLearning(List<String> dashboardIds) {
        List<String> removedDashboardIds = dashboardIds.stream()
                .filter(id -> !dashboardPreloadNodeRepo.getById(id).isPresent())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(removedDashboardIds)) {
            return;
        }
        FineLoggerFactory.getLogger().info("Dashboard index learning batch erases removed dashboards, removedCount={}", removedDashboardIds.size());
        dashboardLearningService.erase(removedDashboardIds);
    }

    private void sleepAfterBatch() {
        try {
            Thread.sleep(DASHBOARD_LEARN_BATCH_INTERVAL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            FineLoggerFactory.getLogger().error("Dashboard index learning worker interrupted", e);
        }
    }
}
