/*
 * Records scheduled push runs as batches, one per run of a task, and as target records, one per
 * recipient; both start as RUNNING with a random UUID id and matching createdAt and updatedAt.
 * Each update loads the stored bean through requireBatch or requireTarget, changes its fields,
 * stamps updatedAt and writes it back, so an unknown id throws IllegalArgumentException before
 * anything is saved. refreshBatchStatus derives a batch's status from its targets, and
 * abortRunningRecordsByTaskId moves a task's running batches and their running targets to ABORTED.
 * Read methods turn batches into DTOs whose recipients are deduplicated by target id, with monitor
 * query and session ids filled from the monitor log and user names resolved from user authority
 * data.
 */
package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.repository.monitor.MonitorLogRepo;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionBatchBean;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionTargetBean;
import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;
import com.solberix.plugin.dora.agent.bean.enums.TargetType;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.repository.ScheduledPushExecutionRecordRepo;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushExecutionRecordDTO;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushExecutionRecordPageDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * 定时推送执行记录 Service 实现。
 * <p>
 * 提供执行批次的创建、目标记录的状态更新、批次状态刷新等核心能力，
 * 同时支持 monitor 日志标识绑定、运行中任务中止等关联操作。
 * </p>
 */
@AutoBind
public class FineScheduledPushExecutionRecordService implements ScheduledPushExecutionRecordService {
    /** 批次与目标记录数据访问仓库 */
    private final ScheduledPushExecutionRecordRepo executionRecordRepo;
    /** monitor 日志仓库，用于按 queryId 回填 sessionId */
    private final MonitorLogRepo monitorLogRepo;

    /**
     * 初始化 Service 依赖，通过 `ConversationContext.getBean(...)` 获取仓库实现。
     */
    public FineScheduledPushExecutionRecordService() {
        // Both repositories are looked up once here, so the context must be able to supply them
        // when this service is constructed; every later call reuses these references.
        this.executionRecordRepo = ConversationContext.getBean(ScheduledPushExecutionRecordRepo.class);
        this.monitorLogRepo = ConversationContext.getBean(MonitorLogRepo.class);
    }


    /**
     * 创建定时推送执行批次
     */
    @Override
    public String createExecutionBatch(String taskId, Long executionTime, String sendMessage) {
        // The caller gets this id back and passes it to createExecutionTarget and to the batch
        // update and refresh methods.
        String batchId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();

        // The batch stays RUNNING until updateBatchStatus, refreshBatchStatus or
        // abortRunningRecordsByTaskId moves it on.
        ScheduledPushExecutionBatchBean bean = ScheduledPushExecutionBatchBean.builder()
                .id(batchId)
                .taskId(taskId)
                .executionTime(executionTime)
                .status(ScheduledPushExecutionStatus.RUNNING)
                .sendMessage(sendMessage)
                .createdAt(now)
                .updatedAt(now)
                .build();

        executionRecordRepo.saveBatch(bean);
        return batchId;
    }

    /**
     * 创建执行批次下的执行主体记录
     */
    @Override
    public String createExecutionTarget(String batchId, String taskId, TargetType targetType, String targetId) {
        // fillMonitorMapping later uses this id as the monitor log queryId when no monitor query
        // id has been stored for the target.
        String recordId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();

        // userName is resolved at creation; for non-user target types, or when the lookup fails,
        // it holds targetId itself, which fillTargetUserName treats as unresolved and tries again
        // on read.
        ScheduledPushExecutionTargetBean bean = ScheduledPushExecutionTargetBean.builder()
                .id(recordId)
                .batchId(batchId)
                .taskId(taskId)
                .targetType(targetType)
                .targetId(targetId)
                .userName(resolveUserName(targetType, targetId))
                .status(ScheduledPushExecutionStatus.RUNNING)
                .createdAt(now)
                .updatedAt(now)
                .build();

        executionRecordRepo.saveTarget(bean);
        return recordId;
    }

    @Override
    public void updateStatus(String recordId, ScheduledPushExecutionStatus status, String errorMessage) {
        // An unknown record id throws IllegalArgumentException here, before any field is changed.
        ScheduledPushExecutionTargetBean bean = requireTarget(recordId);
        // A null status keeps the stored status, but errorMessage is always overwritten, so
        // passing null clears an earlier error.
        if (status != null) {
            bean.setStatus(status);
        }
        bean.setErrorMessage(errorMessage);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateTarget(bean);
    }

    /**
     * 仅当主体记录当前仍为 RUNNING 态时推进状态，否则返回 false 且不做修改。
     */
    @Override
    public boolean updateRunningStatus(String recordId, ScheduledPushExecutionStatus status, String errorMessage) {
        ScheduledPushExecutionTargetBean bean = requireTarget(recordId);
        // Targets already moved out of RUNNING, for example to ABORTED by
        // abortRunningRecordsByTaskId, are left as they are, so a late update does not overwrite
        // them.
        if (bean.getStatus() != ScheduledPushExecutionStatus.RUNNING) {
            return false;
        }

        if (status != null) {
            bean.setStatus(status);
        }
        bean.setErrorMessage(errorMessage);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateTarget(bean);
        return true;
    }

    @Override
    public void updateBatchStatus(String batchId, ScheduledPushExecutionStatus status, String errorMessage) {
        // As with targets, a null status keeps the stored one while errorMessage is replaced by
        // whatever is passed, null included.
        ScheduledPushExecutionBatchBean bean = requireBatch(batchId);
        if (status != null) {
            bean.setStatus(status);
        }
        bean.setErrorMessage(errorMessage);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateBatch(bean);
    }

    @Override
    public void refreshBatchStatus(String batchId) {
        // The status is recomputed from all stored targets and replaces any status set earlier
        // with updateBatchStatus; errorMessage is not touched.
        ScheduledPushExecutionBatchBean batch = requireBatch(batchId);
        List<ScheduledPushExecutionTargetBean> targets = executionRecordRepo.findTargetsByBatchId(batchId);
        batch.setStatus(resolveBatchStatus(targets));
        batch.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateBatch(batch);
    }

    @Override
    public List<ScheduledPushExecutionBatchBean> findRunningBatches() {
        return executionRecordRepo.findBatchesByStatus(ScheduledPushExecutionStatus.RUNNING);
    }

    @Override
    public int abortRunningRecordsByTaskId(String taskId, String errorMessage) {
        // A blank task id matches no batch, so it returns 0 without querying the repository.
        if (StringUtils.isBlank(taskId)) {
            return 0;
        }

        List<ScheduledPushExecutionBatchBean> runningBatches = findRunningBatches();
        if (runningBatches == null || runningBatches.isEmpty()) {
            return 0;
        }

        int updateCount = 0;
        for (ScheduledPushExecutionBatchBean batch : runningBatches) {
            // The status and null checks skip anything that is not a RUNNING batch of this task;
            // the return value counts aborted batches, not targets.
            if (batch == null || batch.getStatus() != ScheduledPushExecutionStatus.RUNNING || !taskId.equals(batch.getTaskId())) {
                continue;
            }
            // 中止批次，并将其下仍在运行的目标记录一并中止
            batch.setStatus(ScheduledPushExecutionStatus.ABORTED);
            batch.setErrorMessage(errorMessage);
            batch.setUpdatedAt(System.currentTimeMillis());
            executionRecordRepo.updateBatch(batch);
            // Runs after the batch is saved; only targets still RUNNING are changed, and targets
            // in a final status keep it.
            abortRunningTargets(batch.getId(), errorMessage);
            updateCount++;
        }
        return updateCount;
    }

    @Override
    public void updateConditionQueryId(String batchId, String queryId) {
        // findByConditionQueryId looks batches up by this stored value, so it must be set before
        // that lookup can find the batch.
        ScheduledPushExecutionBatchBean bean = requireBatch(batchId);
        bean.setConditionQueryId(queryId);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateBatch(bean);
    }

    @Override
    public void updateContentQueryId(String batchId, String queryId) {
        // findByContentQueryId looks batches up by this stored value.
        ScheduledPushExecutionBatchBean bean = requireBatch(batchId);
        bean.setContentQueryId(queryId);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateBatch(bean);
    }

    @Override
    public void updateTargetMonitorMapping(String recordId, String monitorQueryId, String monitorSessionId) {
        // Both values are overwritten as given, nulls included; once monitorQueryId is non-blank,
        // fillMonitorMapping no longer queries the monitor log for this target.
        ScheduledPushExecutionTargetBean bean = requireTarget(recordId);
        bean.setMonitorQueryId(monitorQueryId);
        bean.setMonitorSessionId(monitorSessionId);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateTarget(bean);
    }

    @Override
    public ScheduledPushExecutionRecordPageDTO queryExecutionRecords(String taskId, int page, int size) {
        // The total comes from the repository unchanged, a null item list counts as empty, and
        // each batch goes through toDTO, which reads its targets and may query the monitor log
        // once per recipient.
        PageResult<ScheduledPushExecutionBatchBean> pageResult = executionRecordRepo.findBatchesByTaskId(taskId, page, size);
        List<ScheduledPushExecutionRecordDTO> items = safeBatches(pageResult.getItems()).stream()
                .map(this::toDTO)
                .collect(Collectors.toList());
        return new ScheduledPushExecutionRecordPageDTO(items, pageResult.getTotal());
    }

    @Override
    public ScheduledPushExecutionRecordDTO getExecutionRecord(String batchId) {
        // toDTO passes null through, so an unknown id yields null here instead of the exception
        // requireBatch would throw.
        return toDTO(executionRecordRepo.findBatchById(batchId));
    }

    @Override
    public ScheduledPushExecutionRecordDTO findByConditionQueryId(String queryId) {
        // Returns null when no batch has this condition query id.
        return toDTO(executionRecordRepo.findBatchByConditionQueryId(queryId));
    }

    @Override
    public ScheduledPushExecutionRecordDTO findByContentQueryId(String queryId) {
        // Returns null when no batch has this content query id.
        return toDTO(executionRecordRepo.findBatchByContentQueryId(queryId));
    }

    /**
     * Used by every batch update; the exception message carries the requested id.
     */
    public ScheduledPushExecutionBatchBean requireBatch(String batchId) {
        ScheduledPushExecutionBatchBean bean = executionRecordRepo.findBatchById(batchId);
        if (bean == null) {
            throw new IllegalArgumentException("Scheduled push execution batch not found: " + batchId);
        }
        return bean;
    }

    /**
     * Used by every target update; the exception message carries the requested id.
     */
    public ScheduledPushExecutionTargetBean requireTarget(String recordId) {
        ScheduledPushExecutionTargetBean bean = executionRecordRepo.findTargetById(recordId);
        if (bean == null) {
            throw new IllegalArgumentException("Scheduled push execution target not found: " + recordId);
        }
        return bean;
    }

    /**
     * Target types come from the full target list, so a type whose record was merged away during
     * deduplication still appears; monitor and user name lookups run after deduplication, once per
     * remaining recipient, with the monitor mapping filled first.
     */
    private ScheduledPushExecutionRecordDTO toDTO(ScheduledPushExecutionBatchBean batch) {
        if (batch == null) {
            return null;
        }

        List<ScheduledPushExecutionTargetBean> targets = executionRecordRepo.findTargetsByBatchId(batch.getId());
        ScheduledPushExecutionRecordDTO dto = ScheduledPushExecutionRecordDTO.fromBatch(batch);
        dto.setTargetTypes(resolveTargetTypes(targets));
        dto.setRecipients(resolveRecipients(targets).stream()
                .map(this::fillMonitorMapping)
                .map(this::fillTargetUserName)
                .map(ScheduledPushExecutionRecordDTO.ScheduledPushExecutionRecipientDTO::fromTarget)
                .collect(Collectors.toList()));
        return dto;
    }

    /**
     * The LinkedHashMap keeps the order in which keys first appear. Example: WECOM_USER targetId
     * "u1" followed by PLATFORM_USER targetId " u1 " share the key "u1", so one recipient remains,
     * the platform record, at the position of the first; targets with no usable key are dropped.
     */
    private List<ScheduledPushExecutionTargetBean> resolveRecipients(List<ScheduledPushExecutionTargetBean> targets) {
        if (targets == null || targets.isEmpty()) {
            return Collections.emptyList();
        }

        LinkedHashMap<String, ScheduledPushExecutionTargetBean> recipientMap = new LinkedHashMap<>();
        for (ScheduledPushExecutionTargetBean target : targets) {
            if (target == null) {
                continue;
            }
            String recipientKey = resolveRecipientKey(target);
            if (StringUtils.isBlank(recipientKey)) {
                continue;
            }
            ScheduledPushExecutionTargetBean existing = recipientMap.get(recipientKey);
            // The kept bean may be changed in place by mergeRecipientDetails, taking missing
            // values from the other one.
            recipientMap.put(recipientKey, choosePreferredRecipient(existing, target));
        }
        return new ArrayList<>(recipientMap.values());
    }

    private String resolveRecipientKey(ScheduledPushExecutionTargetBean target) {
        if (target == null) {
            return null;
        }
        // Trimming lets " u1" and "u1" share one key.
        String targetId = StringUtils.trimToNull(target.getTargetId());
        if (StringUtils.isNotBlank(targetId)) {
            return targetId;
        }
        // 缺少 targetId 的记录以自身 id 作为键，保留为独立记录。
        return StringUtils.trimToNull(target.getId());
    }

    private ScheduledPushExecutionTargetBean choosePreferredRecipient(ScheduledPushExecutionTargetBean existing,
                                                                     ScheduledPushExecutionTargetBean candidate) {
        if (existing == null) {
            return candidate;
        }
        // A PLATFORM_USER record replaces a non-platform one; in every other case, including two
        // platform records, the record seen first stays.
        if (isPlatformRecipient(candidate) && !isPlatformRecipient(existing)) {
            mergeRecipientDetails(candidate, existing);
            return candidate;
        }
        mergeRecipientDetails(existing, candidate);
        return existing;
    }

    private boolean isPlatformRecipient(ScheduledPushExecutionTargetBean target) {
        return target != null && target.getTargetType() == TargetType.PLATFORM_USER;
    }

    private void mergeRecipientDetails(ScheduledPushExecutionTargetBean preferred,
                                       ScheduledPushExecutionTargetBean fallback) {
        // Values are only copied into blank or null fields of the preferred bean and never
        // overwrite it; these changes stay on the loaded beans because toDTO does not save them.
        if (preferred == null || fallback == null || preferred == fallback) {
            return;
        }

        if (StringUtils.isBlank(preferred.getMonitorQueryId()) && StringUtils.isNotBlank(fallback.getMonitorQueryId())) {
            preferred.setMonitorQueryId(fallback.getMonitorQueryId());
        }
        if (StringUtils.isBlank(preferred.getMonitorSessionId()) && StringUtils.isNotBlank(fallback.getMonitorSessionId())) {
            preferred.setMonitorSessionId(fallback.getMonitorSessionId());
        }
        if (StringUtils.isBlank(preferred.getUserName()) && StringUtils.isNotBlank(fallback.getUserName())) {
            preferred.setUserName(fallback.getUserName());
        }
        if (StringUtils.isBlank(preferred.getErrorMessage()) && StringUtils.isNotBlank(fallback.getErrorMessage())) {
            preferred.setErrorMessage(fallback.getErrorMessage());
        }
        // Status and timestamps are checked for null rather than blank because they are not
        // strings.
        if (preferred.getStatus() == null && fallback.getStatus() != null) {
            preferred.setStatus(fallback.getStatus());
        }
        if (preferred.getCreatedAt() == null && fallback.getCreatedAt() != null) {
            preferred.setCreatedAt(fallback.getCreatedAt());
        }
        if (preferred.getUpdatedAt() == null && fallback.getUpdatedAt() != null) {
            preferred.setUpdatedAt(fallback.getUpdatedAt());
        }
    }

    /**
     * 以目标记录 id 作为 queryId 回查监测日志，补齐 queryId / sessionId。
     */
    private ScheduledPushExecutionTargetBean fillMonitorMapping(ScheduledPushExecutionTargetBean target) {
        // The log is queried only when there is an id to query with and no monitor query id is
        // stored or merged in yet.
        if (target == null || StringUtils.isBlank(target.getId())
                || StringUtils.isNotBlank(target.getMonitorQueryId())) {
            return target;
        }

        MonitorLogEntity monitorLogEntity = monitorLogRepo.findByQueryId(target.getId());
        if (monitorLogEntity == null) {
            return target;
        }

        // Both values are copied from the log entry as they are, so the session id can still end
        // up blank.
        target.setMonitorQueryId(monitorLogEntity.getQueryId());
        target.setMonitorSessionId(monitorLogEntity.getSessionId());
        return target;
    }

    private ScheduledPushExecutionTargetBean fillTargetUserName(ScheduledPushExecutionTargetBean target) {
        // Without a targetId there is nothing to look up a name with.
        if (target == null || StringUtils.isBlank(target.getTargetId())) {
            return target;
        }
        // A userName equal to targetId is what resolveUserName returns on fallback, so it counts
        // as unresolved and is looked up again; any other non-blank name is kept.
        if (StringUtils.isNotBlank(target.getUserName())
                && !StringUtils.equals(target.getUserName(), target.getTargetId())) {
            return target;
        }
        target.setUserName(resolveUserName(target.getTargetType(), target.getTargetId()));
        return target;
    }

    private List<TargetType> resolveTargetTypes(List<ScheduledPushExecutionTargetBean> targets) {
        // The LinkedHashSet removes duplicate types and keeps the order of first appearance; null
        // targets and null types are skipped.
        LinkedHashSet<TargetType> types = new LinkedHashSet<>();
        for (ScheduledPushExecutionTargetBean target : targets) {
            if (target != null && target.getTargetType() != null) {
                types.add(target.getTargetType());
            }
        }
        return new ArrayList<>(types);
    }

    private ScheduledPushExecutionStatus resolveBatchStatus(List<ScheduledPushExecutionTargetBean> targets) {
        // An empty target list, or one where every status is null, yields UNKNOWN.
        if (targets == null || targets.isEmpty()) {
            return ScheduledPushExecutionStatus.UNKNOWN;
        }

        List<ScheduledPushExecutionStatus> statuses = targets.stream()
                .map(ScheduledPushExecutionTargetBean::getStatus)
                .filter(status -> status != null)
                .collect(Collectors.toList());

        if (statuses.isEmpty()) {
            return ScheduledPushExecutionStatus.UNKNOWN;
        }
        // Order of precedence: any RUNNING wins, then a uniform SUCCESS, CONDITION_NOT_MET,
        // DESCRIPTION_NOT_CLEAR or ABORTED, then any FAILURE, and anything else is mixed.
        // Examples: [SUCCESS, null, SUCCESS] gives SUCCESS because nulls are dropped, [SUCCESS,
        // FAILURE] gives FAILURE, [ABORTED, FAILURE] gives FAILURE, and [SUCCESS,
        // CONDITION_NOT_MET] gives SUCCESS_WITH_UNEXPECTED_RESULT.
        if (statuses.contains(ScheduledPushExecutionStatus.RUNNING)) {
            return ScheduledPushExecutionStatus.RUNNING;
        }
        if (allStatus(statuses, ScheduledPushExecutionStatus.SUCCESS)) {
            return ScheduledPushExecutionStatus.SUCCESS;
        }
        if (allStatus(statuses, ScheduledPushExecutionStatus.CONDITION_NOT_MET)) {
            return ScheduledPushExecutionStatus.CONDITION_NOT_MET;
        }
        if (allStatus(statuses, ScheduledPushExecutionStatus.DESCRIPTION_NOT_CLEAR)) {
            return ScheduledPushExecutionStatus.DESCRIPTION_NOT_CLEAR;
        }
        if (allStatus(statuses, ScheduledPushExecutionStatus.ABORTED)) {
            return ScheduledPushExecutionStatus.ABORTED;
        }
        if (statuses.contains(ScheduledPushExecutionStatus.FAILURE)) {
            return ScheduledPushExecutionStatus.FAILURE;
        }
        return ScheduledPushExecutionStatus.SUCCESS_WITH_UNEXPECTED_RESULT;
    }

    /**
     * Enum constants are compared by identity. An empty list would return true, but
     * resolveBatchStatus only calls this with a non-empty list.
     */
    private boolean allStatus(List<ScheduledPushExecutionStatus> statuses, ScheduledPushExecutionStatus status) {
        for (ScheduledPushExecutionStatus item : statuses) {
            if (item != status) {
                return false;
            }
        }
        return true;
    }

    private void abortRunningTargets(String batchId, String errorMessage) {
        // Each aborted target is saved on its own, with its own updatedAt timestamp.
        for (ScheduledPushExecutionTargetBean target : executionRecordRepo.findTargetsByBatchId(batchId)) {
            if (target != null && target.getStatus() == ScheduledPushExecutionStatus.RUNNING) {
                target.setStatus(ScheduledPushExecutionStatus.ABORTED);
                target.setErrorMessage(errorMessage);
                target.setUpdatedAt(System.currentTimeMillis());
                executionRecordRepo.updateTarget(target);
            }
        }
    }

    private String resolveUserName(TargetType targetType, String targetId) {
        // Non-user types and blank ids return targetId unchanged, so the stored userName is then
        // the raw id.
        if (!isUserTargetType(targetType) || StringUtils.isBlank(targetId)) {
            return targetId;
        }
        try {
            // An exception, a null authority or a blank name all fall back to targetId; the log
            // line records only the id.
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(targetId);
            return userAuthority == null || StringUtils.isBlank(userAuthority.getUserName())
                    ? targetId
                    : userAuthority.getUserName();
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Resolve scheduled push execution target user name failed, userId={}", targetId);
            return targetId;
        }
    }

    private boolean isUserTargetType(TargetType targetType) {
        // Only these types go through the user authority lookup, IM_CHANNEL included; every other
        // type keeps its targetId as the name.
        return targetType == TargetType.PLATFORM_USER
                || targetType == TargetType.WECOM_USER
                || targetType == TargetType.FEISHU_USER
                || targetType == TargetType.DINGTALK_USER
                || targetType == TargetType.TEAMS_USER
                || targetType == TargetType.TELEGRAM_USER
                || targetType == TargetType.IM_USER
                || targetType == TargetType.IM_CHANNEL;
    }

    /**
     * Replacing a null list with an empty one keeps the stream in queryExecutionRecords from
     * failing.
     */
    private List<ScheduledPushExecutionBatchBean> safeBatches(List<ScheduledPushExecutionBatchBean> batches) {
        return batches == null ? Collections.emptyList() : batches;
    }
}
