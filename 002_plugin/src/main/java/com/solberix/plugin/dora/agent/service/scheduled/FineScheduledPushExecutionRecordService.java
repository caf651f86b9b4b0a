/*
 * Records and reads the history of scheduled-push runs: one batch row per run of a task and one
 * target row per recipient, both created as RUNNING with random UUID ids. Every update loads the
 * row through the record repository, changes it in memory and writes it back. Target rows reach a
 * final status through updateStatus or updateRunningStatus, and refreshBatchStatus then derives
 * the batch status from its targets. The read methods first run job compensation, then build DTOs
 * whose recipients are deduplicated, filled in from monitor logs and user lookups, and flagged for
 * whether their session still exists. Methods that update one row by its id throw
 * IllegalArgumentException when no row matches.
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
import com.solberix.plugin.dora.agent.core.session.AgentSession;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.repository.ScheduledPushExecutionRecordRepo;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushExecutionRecordDTO;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushExecutionRecordPageDTO;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineScheduledPushExecutionRecordService implements ScheduledPushExecutionRecordService {

    private final ScheduledPushExecutionRecordRepo executionRecordRepo;
    private final MonitorLogRepo monitorLogRepo;
    private final DoraSessionService doraSessionService;

    /**
     * Looks up its dependencies from ConversationContext once, when the instance is built, so
     * those beans must already be registered there. The compensation service is not kept here; it
     * is looked up again on each read.
     */
    public FineScheduledPushExecutionRecordService() {
        this.executionRecordRepo = ConversationContext.getBean(ScheduledPushExecutionRecordRepo.class);
        this.monitorLogRepo = ConversationContext.getBean(MonitorLogRepo.class);
        this.doraSessionService = ConversationContext.getBean(DoraSessionService.class);
    }

    /**
     * Creates the batch as RUNNING with createdAt and updatedAt set to the same instant and
     * returns its UUID. Callers pass that id to createExecutionTarget and to the batch update
     * methods. Bridge ids and query ids start empty and are set later by
     * updateBridgeJobSubmission, updateConditionQueryId and updateContentQueryId.
     */
    @Override
    public String createExecutionBatch(String taskId, Long executionTime, String sendMessage) {
        String batchId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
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
     * Adds one recipient row under a batch as RUNNING and returns its id, which the target update
     * methods take. The stored user name comes from resolveUserName. For non-user types, blank ids
     * or failed lookups it equals the target id, and fillTargetUserName treats that value as
     * unresolved and looks it up again on read.
     */
    @Override
    public String createExecutionTarget(String batchId, String taskId, TargetType targetType, String targetId, String channelBindingId, String channelType) {
        String recordId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        ScheduledPushExecutionTargetBean bean = ScheduledPushExecutionTargetBean.builder()
                .id(recordId)
                .batchId(batchId)
                .taskId(taskId)
                .targetType(targetType)
                .targetId(targetId)
                .channelBindingId(channelBindingId)
                .channelType(channelType)
                .userName(resolveUserName(targetType, targetId))
                .status(ScheduledPushExecutionStatus.RUNNING)
                .createdAt(now)
                .updatedAt(now)
                .build();
        executionRecordRepo.saveTarget(bean);
        return recordId;
    }

    /**
     * Writes the target without checking its current status. A null status keeps the old one, but
     * the error message is always replaced, so passing null clears any earlier message.
     */
    @Override
    public void updateStatus(String recordId, ScheduledPushExecutionStatus status, String errorMessage) {
        ScheduledPushExecutionTargetBean bean = requireTarget(recordId);
        if (status != null) {
            bean.setStatus(status);
        }
        bean.setErrorMessage(errorMessage);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateTarget(bean);
    }

    /**
     * Conditional form of updateStatus. It returns false and writes nothing once the target has
     * left RUNNING, for example after abortRunningRecordsByTaskId set it to ABORTED, so a late
     * result cannot overwrite that final status.
     */
    @Override
    public boolean updateRunningStatus(String recordId, ScheduledPushExecutionStatus status, String errorMessage) {
        ScheduledPushExecutionTargetBean bean = requireTarget(recordId);
        // 只有仍处于 RUNNING 状态的记录才允许更新终态。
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

    /**
     * Batch counterpart of updateStatus: a null status keeps the current one, and the error
     * message is always overwritten.
     */
    @Override
    public void updateBatchStatus(String batchId, ScheduledPushExecutionStatus status, String errorMessage) {
        ScheduledPushExecutionBatchBean bean = requireBatch(batchId);
        if (status != null) {
            bean.setStatus(status);
        }
        bean.setErrorMessage(errorMessage);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateBatch(bean);
    }

    /**
     * Recomputes the batch status from the targets' current statuses and leaves the batch error
     * message untouched. It must run after the target updates it should reflect, because it reads
     * the targets at call time.
     */
    @Override
    public void refreshBatchStatus(String batchId) {
        ScheduledPushExecutionBatchBean batch = requireBatch(batchId);
        List<ScheduledPushExecutionTargetBean> targets = executionRecordRepo.findTargetsByBatchId(batchId);
        batch.setStatus(resolveBatchStatus(targets));
        batch.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateBatch(batch);
    }

    /**
     * Returns RUNNING batches of every task; callers filter by task themselves.
     */
    @Override
    public List<ScheduledPushExecutionBatchBean> findRunningBatches() {
        return executionRecordRepo.findBatchesByStatus(ScheduledPushExecutionStatus.RUNNING);
    }

    /**
     * Stores the ids returned when the batch was submitted as a bridge job, plus the callback
     * token hash. findBatchByBridgeJobId and findBatchByBridgeExecutionId later find the batch by
     * these same values.
     */
    @Override
    public void updateBridgeJobSubmission(String batchId, String bridgeJobId, String bridgeExecutionId, Long submittedAt, String callbackTokenHash) {
        ScheduledPushExecutionBatchBean bean = requireBatch(batchId);
        bean.setBridgeJobId(bridgeJobId);
        bean.setBridgeExecutionId(bridgeExecutionId);
        bean.setBridgeSubmittedAt(submittedAt);
        bean.setCallbackTokenHash(callbackTokenHash);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateBatch(bean);
    }

    @Override
    public ScheduledPushExecutionBatchBean findBatchByBridgeJobId(String bridgeJobId) {
        return executionRecordRepo.findBatchByBridgeJobId(bridgeJobId);
    }

    @Override
    public ScheduledPushExecutionBatchBean findBatchByBridgeExecutionId(String bridgeExecutionId) {
        return executionRecordRepo.findBatchByBridgeExecutionId(bridgeExecutionId);
    }

    /**
     * Returns the number of batches aborted; aborted targets are not counted. A blank task id or
     * no running batches returns 0 without writing anything.
     */
    @Override
    public int abortRunningRecordsByTaskId(String taskId, String errorMessage) {
        if (StringUtils.isBlank(taskId)) {
            return 0;
        }
        List<ScheduledPushExecutionBatchBean> runningBatches = findRunningBatches();
        if (runningBatches == null || runningBatches.isEmpty()) {
            return 0;
        }
        int updateCount = 0;
        for (ScheduledPushExecutionBatchBean batch : runningBatches) {
            // findRunningBatches covers every task, so rows of other tasks are skipped here, along
            // with null rows and rows no longer RUNNING.
            if (batch == null || batch.getStatus() != ScheduledPushExecutionStatus.RUNNING || !taskId.equals(batch.getTaskId())) {
                continue;
            }
            batch.setStatus(ScheduledPushExecutionStatus.ABORTED);
            batch.setErrorMessage(errorMessage);
            batch.setUpdatedAt(System.currentTimeMillis());
            executionRecordRepo.updateBatch(batch);
            // Only targets still RUNNING are aborted; targets that already finished keep their
            // status and message.
            abortRunningTargets(batch.getId(), errorMessage);
            updateCount++;
        }
        return updateCount;
    }

    /**
     * The stored id is the value findByConditionQueryId later matches.
     */
    @Override
    public void updateConditionQueryId(String batchId, String queryId) {
        ScheduledPushExecutionBatchBean bean = requireBatch(batchId);
        bean.setConditionQueryId(queryId);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateBatch(bean);
    }

    /**
     * The stored id is the value findByContentQueryId later matches.
     */
    @Override
    public void updateContentQueryId(String batchId, String queryId) {
        ScheduledPushExecutionBatchBean bean = requireBatch(batchId);
        bean.setContentQueryId(queryId);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateBatch(bean);
    }

    /**
     * Once monitorQueryId is set, fillMonitorMapping skips the monitor-log lookup for this row.
     * The session id is what toRecipientDTO checks against stored sessions.
     */
    @Override
    public void updateTargetMonitorMapping(String recordId, String monitorQueryId, String monitorSessionId) {
        ScheduledPushExecutionTargetBean bean = requireTarget(recordId);
        bean.setMonitorQueryId(monitorQueryId);
        bean.setMonitorSessionId(monitorSessionId);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateTarget(bean);
    }

    @Override
    public void updateTargetBridgeThreadId(String recordId, String bridgeThreadId) {
        ScheduledPushExecutionTargetBean bean = requireTarget(recordId);
        bean.setBridgeThreadId(bridgeThreadId);
        bean.setUpdatedAt(System.currentTimeMillis());
        executionRecordRepo.updateTarget(bean);
    }

    @Override
    public List<ScheduledPushExecutionTargetBean> findTargetsByBatchId(String batchId) {
        return executionRecordRepo.findTargetsByBatchId(batchId);
    }

    /**
     * Page and size go to the repository unchanged. A null item list becomes empty, while the
     * total still comes from the page result.
     */
    @Override
    public ScheduledPushExecutionRecordPageDTO queryExecutionRecords(String taskId, int page, int size) {
        // Compensation runs first, so batches it updates are read in their updated state.
        compensateBeforeRead();
        PageResult<ScheduledPushExecutionBatchBean> pageResult = executionRecordRepo.findBatchesByTaskId(taskId, page, size);
        List<ScheduledPushExecutionRecordDTO> items = safeBatches(pageResult.getItems()).stream()
                .map(this::toDTO)
                .collect(Collectors.toList());
        return new ScheduledPushExecutionRecordPageDTO(items, pageResult.getTotal());
    }

    /**
     * Returns null when the batch is missing, because toDTO maps null to null. This differs from
     * requireBatch, which throws.
     */
    @Override
    public ScheduledPushExecutionRecordDTO getExecutionRecord(String batchId) {
        compensateBeforeRead();
        return toDTO(executionRecordRepo.findBatchById(batchId));
    }

    @Override
    public ScheduledPushExecutionRecordDTO findByConditionQueryId(String queryId) {
        compensateBeforeRead();
        return toDTO(executionRecordRepo.findBatchByConditionQueryId(queryId));
    }

    @Override
    public ScheduledPushExecutionRecordDTO findByContentQueryId(String queryId) {
        compensateBeforeRead();
        return toDTO(executionRecordRepo.findBatchByContentQueryId(queryId));
    }

    /**
     * Runs compensateRunningJobs before each read. Any exception is logged with its stack trace
     * and swallowed, so reads still return whatever is currently stored.
     */
    private void compensateBeforeRead() {
        try {
            ConversationContext.getBean(ScheduledPushJobCompensationService.class).compensateRunningJobs();
        } catch (Exception ex) {
            // 补偿失败时不影响查询主流程，只记录日志。
            FineLoggerFactory.getLogger()
                    .error("Compensate scheduled push async jobs before reading records failed", ex);
        }
    }

    /**
     * Used by every batch update that takes a batch id. The exception message carries the id that
     * was not found.
     */
    public ScheduledPushExecutionBatchBean requireBatch(String batchId) {
        ScheduledPushExecutionBatchBean bean = executionRecordRepo.findBatchById(batchId);
        if (bean == null) {
            throw new IllegalArgumentException("Scheduled push execution batch not found: " + batchId);
        }
        return bean;
    }

    /**
     * Used by every target update that takes a record id, with the same not-found behaviour as
     * requireBatch.
     */
    public ScheduledPushExecutionTargetBean requireTarget(String recordId) {
        ScheduledPushExecutionTargetBean bean = executionRecordRepo.findTargetById(recordId);
        if (bean == null) {
            throw new IllegalArgumentException("Scheduled push execution target not found: " + recordId);
        }
        return bean;
    }

    /**
     * Each batch costs one target query, plus a monitor-log, user and session lookup per
     * recipient. Target types come from all raw rows, while recipients come from the deduplicated
     * list. Merging and filling change only the loaded beans and are never written back.
     * fillMonitorMapping runs before toRecipientDTO so a session id found in the monitor log can
     * be checked there.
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
                .map(this::toRecipientDTO)
                .collect(Collectors.toList()));
        return dto;
    }

    /**
     * When no monitor session id is present, the existence flag is left as fromTarget set it.
     */
    private ScheduledPushExecutionRecordDTO.ScheduledPushExecutionRecipientDTO toRecipientDTO(ScheduledPushExecutionTargetBean target) {
        ScheduledPushExecutionRecordDTO.ScheduledPushExecutionRecipientDTO dto = ScheduledPushExecutionRecordDTO.ScheduledPushExecutionRecipientDTO.fromTarget(target);
        if (dto == null || StringUtils.isBlank(dto.getMonitorSessionId())) {
            return dto;
        }
        AgentSession session = doraSessionService.getSession(dto.getMonitorSessionId());
        // 标记对应的会话记录是否仍然存在。
        dto.setSessionRecordExists(session != null);
        return dto;
    }

    // 保留原始行顺序并按目标身份去重。
    private List<ScheduledPushExecutionTargetBean> resolveRecipients(List<ScheduledPushExecutionTargetBean> targets) {
        // Example: rows A (WECOM_USER, targetId u1), B (PLATFORM_USER, targetId u1) and C (blank
        // targetId, id r3) give keys u1, u1 and r3. The result is [B with A's missing fields
        // filled in, C]. Replacing a LinkedHashMap value keeps the key's first position.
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
            recipientMap.put(recipientKey, choosePreferredRecipient(existing, target));
        }
        return new ArrayList<>(recipientMap.values());
    }

    /**
     * Falls back to the record id, so rows without a target id are each kept separately instead of
     * merging under one empty key.
     */
    private String resolveRecipientKey(ScheduledPushExecutionTargetBean target) {
        if (target == null) {
            return null;
        }
        String targetId = StringUtils.trimToNull(target.getTargetId());
        if (StringUtils.isNotBlank(targetId)) {
            return targetId;
        }
        return StringUtils.trimToNull(target.getId());
    }

    private ScheduledPushExecutionTargetBean choosePreferredRecipient(ScheduledPushExecutionTargetBean existing,
                                                             ScheduledPushExecutionTargetBean candidate) {
        if (existing == null) {
            return candidate;
        }
        // 同一收件人只保留一条记录，优先保留平台用户记录，并用另一条记录补齐缺失的信息。
        if (isPlatformRecipient(candidate) && !isPlatformRecipient(existing)) {
            mergeRecipientDetails(candidate, existing);
            return candidate;
        }
        // The first row seen is kept when both rows are platform users or neither is; the later
        // row only fills its blanks.
        mergeRecipientDetails(existing, candidate);
        return existing;
    }

    private boolean isPlatformRecipient(ScheduledPushExecutionTargetBean target) {
        return target != null && target.getTargetType() == TargetType.PLATFORM_USER;
    }

    /**
     * Fills only blank or null fields of preferred from fallback and never overwrites a value.
     * Ids, target type and channel fields are never copied. Passing the same object twice does
     * nothing.
     */
    private void mergeRecipientDetails(ScheduledPushExecutionTargetBean preferred, ScheduledPushExecutionTargetBean fallback) {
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

    // 根据目标记录编号查找监控日志，补齐查询编号和会话编号。
    private ScheduledPushExecutionTargetBean fillMonitorMapping(ScheduledPushExecutionTargetBean target) {
        // The monitor log is looked up using the target's own record id as the query id. Rows that
        // already have monitorQueryId, or have no id, are returned unchanged.
        if (target == null || StringUtils.isBlank(target.getId()) || StringUtils.isNotBlank(target.getMonitorQueryId())) {
            return target;
        }
        MonitorLogEntity monitorLogEntity = monitorLogRepo.findByQueryId(target.getId());
        if (monitorLogEntity == null) {
            return target;
        }
        target.setMonitorQueryId(monitorLogEntity.getQueryId());
        target.setMonitorSessionId(monitorLogEntity.getSessionId());
        return target;
    }

    private ScheduledPushExecutionTargetBean fillTargetUserName(ScheduledPushExecutionTargetBean target) {
        if (target == null || StringUtils.isBlank(target.getTargetId())) {
            return target;
        }

        // 已有与目标编号不同的显示名时直接复用，不再重新解析。
        if (StringUtils.isNotBlank(target.getUserName())
                && !StringUtils.equals(target.getUserName(), target.getTargetId())) {
            return target;
        }

        // Reached when the name is blank or equals the target id, which is what resolveUserName
        // stores after a failed or skipped lookup. For example, a WECOM_USER row with userName u1
        // and targetId u1 is looked up again.
        target.setUserName(resolveUserName(target.getTargetType(), target.getTargetId()));
        return target;
    }

    /**
     * Keeps each type once, in the order it first appears, and skips null rows and null types.
     */
    private List<TargetType> resolveTargetTypes(List<ScheduledPushExecutionTargetBean> targets) {
        LinkedHashSet<TargetType> types = new LinkedHashSet<>();
        for (ScheduledPushExecutionTargetBean target : targets) {
            if (target != null && target.getTargetType() != null) {
                types.add(target.getTargetType());
            }
        }
        return new ArrayList<>(types);
    }

    /**
     * Null statuses are ignored. Any RUNNING wins. Next, a list made entirely of SUCCESS,
     * CONDITION_NOT_MET, DESCRIPTION_NOT_CLEAR or ABORTED gives that status. Otherwise any FAILURE
     * gives FAILURE, and anything else gives SUCCESS_WITH_UNEXPECTED_RESULT. Examples: [RUNNING,
     * FAILURE] gives RUNNING, [SUCCESS, FAILURE] gives FAILURE, [SUCCESS, ABORTED] gives
     * SUCCESS_WITH_UNEXPECTED_RESULT, and [null, SUCCESS] gives SUCCESS.
     */
    private ScheduledPushExecutionStatus resolveBatchStatus(List<ScheduledPushExecutionTargetBean> targets) {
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
     * Returns true for an empty list, but resolveBatchStatus returns early before ever passing
     * one. Comparing with != is exact for enum constants.
     */
    private boolean allStatus(List<ScheduledPushExecutionStatus> statuses, ScheduledPushExecutionStatus status) {
        for (ScheduledPushExecutionStatus item : statuses) {
            if (item != status) {
                return false;
            }
        }
        return true;
    }

    /**
     * Re-reads the targets from the repository, so it sees the rows as stored after the batch was
     * written.
     */
    private void abortRunningTargets(String batchId, String errorMessage) {
        for (ScheduledPushExecutionTargetBean target : executionRecordRepo.findTargetsByBatchId(batchId)) {
            if (target == null || target.getStatus() != ScheduledPushExecutionStatus.RUNNING) {
                continue;
            }
            target.setStatus(ScheduledPushExecutionStatus.ABORTED);
            target.setErrorMessage(errorMessage);
            target.setUpdatedAt(System.currentTimeMillis());
            executionRecordRepo.updateTarget(target);
        }
    }

    /**
     * Falls back to the target id when the type is not a user type, the id is blank, the lookup
     * returns no user or a blank name, or the lookup throws. The failure is logged at info level
     * with only the user id, not the exception.
     */
    private String resolveUserName(TargetType targetType, String targetId) {
        if (!isUserTargetType(targetType) || StringUtils.isBlank(targetId)) {
            return targetId;
        }
        try {
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(targetId);
            return userAuthority == null || StringUtils.isBlank(userAuthority.getUserName())
                    ? targetId
                    : userAuthority.getUserName();
        } catch (Exception ex) {
            FineLoggerFactory.getLogger()
                    .info("Resolve scheduled push execution target user name failed, userId={}", targetId);
            return targetId;
        }
    }

    /**
     * Returns true for eight target types, including IM_CHANNEL; for those, resolveUserName passes
     * the target id to the lookup as a user id.
     */
    private boolean isUserTargetType(TargetType targetType) {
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
     * Lets queryExecutionRecords stream the page items even when the repository returns null.
     */
    private List<ScheduledPushExecutionBatchBean> safeBatches(List<ScheduledPushExecutionBatchBean> batches) {
        return batches == null ? Collections.emptyList() : batches;
    }
}
