/*
 * Records each run of a scheduled push as a batch with its targets. Batches are saved, updated and
 * found by id, by condition query id, by content query id, by status, or page by page per task.
 * Targets are saved, updated and found by id or listed by their batch id.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionBatchBean;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionTargetBean;
import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;

import java.util.List;

public interface ScheduledPushExecutionRecordRepo {

    void saveBatch(ScheduledPushExecutionBatchBean bean);

    void updateBatch(ScheduledPushExecutionBatchBean bean);

    ScheduledPushExecutionBatchBean findBatchById(String id);

    /**
     * A batch can be reached from either of its two query ids, so a result for the condition query
     * or the content query leads back to its batch.
     */
    ScheduledPushExecutionBatchBean findBatchByConditionQueryId(String conditionQueryId);

    ScheduledPushExecutionBatchBean findBatchByContentQueryId(String contentQueryId);

    List<ScheduledPushExecutionBatchBean> findBatchesByStatus(ScheduledPushExecutionStatus status);

    /**
     * Pages through one task's batches using page and size.
     */
    PageResult<ScheduledPushExecutionBatchBean> findBatchesByTaskId(String taskId, int page, int size);

    void saveTarget(ScheduledPushExecutionTargetBean bean);

    void updateTarget(ScheduledPushExecutionTargetBean bean);

    ScheduledPushExecutionTargetBean findTargetById(String id);

    /**
     * Lists the targets recorded under one batch id.
     */
    List<ScheduledPushExecutionTargetBean> findTargetsByBatchId(String batchId);
}
