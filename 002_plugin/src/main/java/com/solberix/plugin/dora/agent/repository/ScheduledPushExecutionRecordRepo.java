/*
 * Declares storage for scheduled push execution records at two levels, batches and the targets
 * within a batch, linked by batch id. Batches are saved, updated and found by id, condition or
 * content query id, bridge job or bridge execution id, by status, or paged per task; targets are
 * saved, updated, found by id or listed by batch id.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionBatchBean;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionTargetBean;
import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;

import java.util.List;

public interface ScheduledPushExecutionRecordRepo {

    void saveBatch(ScheduledPushExecutionBatchBean batch);

    void updateBatch(ScheduledPushExecutionBatchBean batch);

    ScheduledPushExecutionBatchBean findBatchById(String id);

    ScheduledPushExecutionBatchBean findBatchByConditionQueryId(String conditionQueryId);

    ScheduledPushExecutionBatchBean findBatchByContentQueryId(String contentQueryId);

    ScheduledPushExecutionBatchBean findBatchByBridgeJobId(String bridgeJobId);

    ScheduledPushExecutionBatchBean findBatchByBridgeExecutionId(String bridgeExecutionId);

    List<ScheduledPushExecutionBatchBean> findBatchesByStatus(ScheduledPushExecutionStatus status);

    /**
     * Unlike the other batch reads, which return one bean or a full list, this one pages by page
     * and size for a task id.
     */
    PageResult<ScheduledPushExecutionBatchBean> findBatchesByTaskId(String taskId, int page, int size);

    void saveTarget(ScheduledPushExecutionTargetBean target);

    void updateTarget(ScheduledPushExecutionTargetBean target);

    ScheduledPushExecutionTargetBean findTargetById(String id);

    List<ScheduledPushExecutionTargetBean> findTargetsByBatchId(String batchId);
}
