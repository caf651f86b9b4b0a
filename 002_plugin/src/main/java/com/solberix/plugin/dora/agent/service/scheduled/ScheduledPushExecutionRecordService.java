/*
 * Declares the storage operations for scheduled push execution batches and their per-target
 * records. These cover creating records, status updates, bridge job submission data, links to
 * condition and content query ids, and lookups by batch, bridge id or query id.
 */
package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionBatchBean;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionTargetBean;
import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;
import com.solberix.plugin.dora.agent.bean.enums.TargetType;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushExecutionRecordDTO;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushExecutionRecordPageDTO;

import java.util.List;

/**
 * 推送执行记录服务接口。
 */
public interface ScheduledPushExecutionRecordService {

    String createExecutionBatch(String taskId, Long executionTime, String sendMessage);

    /**
     * The binding id and channel type may be blank; the result handler then derives them from the
     * target id and target type.
     */
    String createExecutionTarget(String batchId, String taskId, TargetType targetType, String targetId,
                                 String channelBindingId,
                                 String channelType);

    /**
     * A target record with no channel binding.
     */
    default String createExecutionTarget(String batchId, String taskId, TargetType targetType, String targetId) {
        return createExecutionTarget(batchId, taskId, targetType, targetId, null, null);
    }

    void updateStatus(String recordId, ScheduledPushExecutionStatus status, String errorMessage);

    /**
     * The result handler calls this for each target outcome and ignores the returned flag.
     */
    boolean updateRunningStatus(String recordId, ScheduledPushExecutionStatus status, String errorMessage);

    void updateBatchStatus(String batchId, ScheduledPushExecutionStatus status, String errorMessage);

    /**
     * The result handler calls this only after every target of the batch has been updated.
     */
    void refreshBatchStatus(String batchId);

    List<ScheduledPushExecutionBatchBean> findRunningBatches();

    void updateBridgeJobSubmission(String batchId,
                                   String bridgeJobId,
                                   String bridgeExecutionId,
                                   Long bridgeSubmittedAt,
                                   String callbackTokenHash);

    ScheduledPushExecutionBatchBean findBatchByBridgeJobId(String bridgeJobId);

    ScheduledPushExecutionBatchBean findBatchByBridgeExecutionId(String bridgeExecutionId);

    int abortRunningRecordsByTaskId(String taskId, String errorMessage);

    /**
     * The result handler stores the bridge source query id here when the bridge reports
     * matched=false.
     */
    void updateConditionQueryId(String batchId, String queryId);

    /**
     * The result handler stores the source query id here when matched is true or null.
     */
    void updateContentQueryId(String batchId, String queryId);

    /**
     * The result handler passes the record id as the monitor query id.
     */
    void updateTargetMonitorMapping(String recordId, String monitorQueryId, String monitorSessionId);

    void updateTargetBridgeThreadId(String recordId, String bridgeThreadId);

    /**
     * The result handler relies on the record id, status, target type, target id, channel fields
     * and bridge thread id of each returned target.
     */
    List<ScheduledPushExecutionTargetBean> findTargetsByBatchId(String batchId);

    ScheduledPushExecutionRecordPageDTO queryExecutionRecords(String taskId, int page, int pageSize);

    ScheduledPushExecutionRecordDTO getExecutionRecord(String batchId);

    ScheduledPushExecutionRecordDTO findByConditionQueryId(String queryId);

    ScheduledPushExecutionRecordDTO findByContentQueryId(String queryId);
}
