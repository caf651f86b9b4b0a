/*
 * Aborts asynchronous scheduled-push batches whose bridge callback never arrived.
 * compensateRunningJobs takes a named lock through LockUtil; if the lock is already held, it skips
 * the scan and returns 0. Holding the lock, it loads all RUNNING batches. It marks ABORTED each
 * one that has a bridge job id and was submitted more than one hour ago. It returns how many
 * batches it aborted.
 */
package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionBatchBean;
import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.List;

@AutoBind
public class ScheduledPushJobCompensationService {

    private static final String COMPENSATION_LOCK = "DORA_SCHEDULED_PUSH_JOB_COMPENSATE";
    /**
     * One hour, 3,600,000 ms, measured from the bridge submit time.
     */
    private static final long BUSINESS_TIMEOUT_MS = 60 * 60 * 1000L;

    private final ScheduledPushExecutionRecordService executionRecordService =
            ConversationContext.getBean(ScheduledPushExecutionRecordService.class);
    private final ScheduledPushBridgeResultHandler resultHandler =
            ConversationContext.getBean(ScheduledPushBridgeResultHandler.class);

    public int compensateRunningJobs() {
        // tryLock does not wait, so an overlapping scan is skipped rather than queued.
        if (!LockUtil.tryLock(COMPENSATION_LOCK)) {
            FineLoggerFactory.getLogger().info(
                    "Skip scheduled push job compensation because another node is scanning");
            return 0;
        }
        try {
            return compensateRunningJobsWithLock();
        } finally {
            // The unlock sits in finally so an exception from the handler cannot leave the lock
            // held for later scans.
            LockUtil.unlock(COMPENSATION_LOCK);
        }
    }

    private int compensateRunningJobsWithLock() {
        List<ScheduledPushExecutionBatchBean> runningBatches = executionRecordService.findRunningBatches();
        if (runningBatches == null || runningBatches.isEmpty()) {
            return 0;
        }
        int compensatedCount = 0;
        // One timestamp is used for the whole loop, so every batch in the scan is judged against
        // the same moment.
        long now = System.currentTimeMillis();
        for (ScheduledPushExecutionBatchBean batch : runningBatches) {
            if (!isTimedOutAsyncBatch(batch, now)) {
                continue;
            }
            resultHandler.handleTerminalStatus(
                    batch.getId(),
                    ScheduledPushExecutionStatus.ABORTED,
                    "Scheduled push bridge async job callback timed out");
            compensatedCount++;
            FineLoggerFactory.getLogger().info(
                    "Scheduled push compensation aborted callback timed out job, batchId={}, jobId={}",
                    batch.getId(), batch.getBridgeJobId());
        }
        return compensatedCount;
    }

    private boolean isTimedOutAsyncBatch(ScheduledPushExecutionBatchBean batch, long now) {
        // Batches without a bridge job id or submit time are never aborted here, however old they
        // are.
        if (batch == null || batch.getStatus() != ScheduledPushExecutionStatus.RUNNING
                || StringUtils.isBlank(batch.getBridgeJobId())
                || batch.getBridgeSubmittedAt() == null) {
            return false;
        }
        // The comparison is strict; submitted at 0, a batch with now = 3,600,000 is kept and one
        // with now = 3,600,001 is aborted.
        return now - batch.getBridgeSubmittedAt() > BUSINESS_TIMEOUT_MS;
    }
}
