/*
 * Applies the result of one bridge run to a stored execution batch and its per-target records.
 * handleResult loads the batch's targets, stores the bridge's source query id, and indexes the
 * bridge's per-target results by thread id. It then sends each RUNNING target through a delivery
 * strategy chosen by its channel, writes the final target status and a monitor log entry, and
 * refreshes the batch once all targets are done. handleFailure and handleTerminalStatus skip the
 * bridge result and apply one status and message to every target of the batch. All state lives in
 * the record service; the handler keeps only its injected services.
 */
package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionTargetBean;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.ChannelType;
import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;
import com.solberix.plugin.dora.agent.bean.enums.SendStatus;
import com.solberix.plugin.dora.agent.bean.enums.TargetType;
import com.solberix.plugin.dora.agent.core.message.AgentChatMessageData;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushArtifact;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushTargetResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeTokenUsage;
import com.solberix.plugin.dora.agent.service.monitor.ScheduledPushMonitorLogService;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.DeliveryContext;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.DeliveryResult;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.DeliveryTarget;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.PreparedPushDeliveryStrategy;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.PreparedPushDeliveryStrategyRegistry;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 将 bridge 批量返回结果回填为执行批次和目标记录状态。
 */
@AutoBind
public class ScheduledPushBridgeResultHandler {
    
    /**
     * Fallback error text for a target whose delivery throws an exception with a blank message.
     */
    private static final String EXECUTION_FAILED_MESSAGE = "Scheduled push execution failed";
    /**
     * Set both on the record and on the bridge target result when the bridge reports success but
     * returns blank content.
     */
    private static final String TARGET_CONTENT_MISSING_MESSAGE = "Scheduled push bridge target content is missing";
    /**
     * Only artifact paths starting with this prefix are passed on to delivery; every other path is
     * dropped.
     */
    private static final String USER_OUTPUTS_PATH_PREFIX = "/mnt/user-data/outputs/";
    
    private final ScheduledPushExecutionRecordService executionRecordService;
    private final PreparedPushDeliveryStrategyRegistry strategyRegistry;
    private final AgentService agentService;
    private final ScheduledPushMonitorLogService scheduledPushMonitorLogService;
    
    /**
     * Collaborators come from ConversationContext at construction, so the handler must be built
     * after these beans are registered.
     */
    public ScheduledPushBridgeResultHandler() {
        this.executionRecordService = ConversationContext.getBean(ScheduledPushExecutionRecordService.class);
        this.strategyRegistry = ConversationContext.getBean(PreparedPushDeliveryStrategyRegistry.class);
        this.agentService = ConversationContext.getBean(AgentService.class);
        this.scheduledPushMonitorLogService = ConversationContext.getBean(ScheduledPushMonitorLogService.class);
    }
    
    /**
     * The outcome of every target is written before the batch refresh, so the refresh sees each
     * target's final state.
     */
    public void handleResult(ScheduledPushTaskBean task, String batchId, AgentCoreBridgeScheduledPushExecuteResult bridgeResult) {
        List<ScheduledPushExecutionTargetBean> targets = executionRecordService.findTargetsByBatchId(batchId);
        // With no result there is nothing to match per target, so every target is failed and the
        // batch status is set directly rather than refreshed.
        if (bridgeResult == null) {
            updateRunningTargets(targets, ScheduledPushExecutionStatus.FAILURE, "Scheduled push bridge returned empty result");
            executionRecordService.updateBatchStatus(
                    batchId,
                    ScheduledPushExecutionStatus.FAILURE,
                    "Scheduled push bridge returned empty result");
            return;
        }
        // Stored before any target is handled, so the query id is linked even if delivery later
        // fails.
        updateBridgeSourceQueryIds(batchId, bridgeResult);
        FineLoggerFactory.getLogger().info(
                "Scheduled push bridge execution result, taskId={}, queryStatus={}, replyStatus={}, targetCount={}, contentLength={}",
                task.getId(),
                bridgeResult.getQueryStatus(),
                bridgeResult.getReplyStatus(),
                bridgeResult.getTargets() == null ? 0 : bridgeResult.getTargets().size(),
                contentLength(bridgeResult.getContent()));
        // Targets are matched to results by bridge thread id, not by list position.
        Map<String, AgentCoreBridgeScheduledPushTargetResult> targetResults = indexTargetResults(bridgeResult.getTargets());
        // One timestamp is taken for the whole batch, so all monitor entries from this run share
        // the same completedAt.
        long completedAt = System.currentTimeMillis();
        boolean tokenUsageRecorded = false;
        for (ScheduledPushExecutionTargetBean target : targets) {
            // Token usage belongs to the whole bridge run, so only the first target that reaches
            // the monitor log carries it. Every later target gets null, which keeps the monitor log
            // from counting the tokens once per target.
            AgentCoreBridgeTokenUsage usage = tokenUsageRecorded ? null : bridgeResult.getUsage();
            // Worked out before handleTargetResult and with the same RUNNING and strategy checks
            // it uses. The null check comes first so buildDeliveryUnit never gets a null target.
            boolean reachesMonitorLog = target != null
                    && target.getStatus() == ScheduledPushExecutionStatus.RUNNING
                    && strategyRegistry.resolve(buildDeliveryUnit(target).getChannel()) != null;
            handleTargetResult(task, bridgeResult, targetResults, target, completedAt, usage);
            tokenUsageRecorded = tokenUsageRecorded || reachesMonitorLog;
        }
        executionRecordService.refreshBatchStatus(batchId);
    }
    
    public void handleFailure(String batchId, String errorMessage) {
        handleTerminalStatus(batchId, ScheduledPushExecutionStatus.FAILURE, errorMessage);
    }
    
    /**
     * Used when the run ends without a usable result, for example a terminal status from the
     * bridge, so no delivery is tried.
     */
    public void handleTerminalStatus(String batchId, ScheduledPushExecutionStatus status, String errorMessage) {
        List<ScheduledPushExecutionTargetBean> targets = executionRecordService.findTargetsByBatchId(batchId);
        updateRunningTargets(targets, status, errorMessage);
        executionRecordService.refreshBatchStatus(batchId);
    }
    
    /**
     * Checks run in this order: target not RUNNING (skip), no strategy for the channel, no bridge
     * result for the thread, bridge send status not SUCCESS, blank content, then delivery. Each
     * early branch writes a status; every branch except the first two also writes a monitor entry.
     */
    private void handleTargetResult(ScheduledPushTaskBean task, AgentCoreBridgeScheduledPushExecuteResult bridgeResult,
                                    Map<String, AgentCoreBridgeScheduledPushTargetResult> targetResults,
                                    ScheduledPushExecutionTargetBean targetRecord, long completedAt,
                                    AgentCoreBridgeTokenUsage usage) {
        // Records that are not RUNNING are left as they are, so calling this again for a finished
        // target changes nothing.
        if (targetRecord == null || targetRecord.getStatus() != ScheduledPushExecutionStatus.RUNNING) {
            return;
        }
        DeliveryUnit unit = buildDeliveryUnit(targetRecord);
        // The conversation id is the record's bridge thread id, the same key used to look up the
        // bridge result below.
        DeliveryTarget deliveryTarget = DeliveryTarget.builder()
                .targetId(targetRecord.getTargetId())
                .conversationId(targetRecord.getBridgeThreadId())
                .build();
        PreparedPushDeliveryStrategy strategy = strategyRegistry.resolve(unit.getChannel());
        // No monitor entry is written here because there is no bridge target result to log yet.
        if (strategy == null) {
            executionRecordService.updateRunningStatus(
                    targetRecord.getId(),
                    ScheduledPushExecutionStatus.FAILURE,
                    "Prepared delivery strategy not found");
            return;
        }
        try {
            // A record with a null or blank bridge thread id never matches, because
            // indexTargetResults skips results without a thread id.
            AgentCoreBridgeScheduledPushTargetResult targetResult = targetResults.get(targetRecord.getBridgeThreadId());
            if (targetResult == null) {
                executionRecordService.updateRunningStatus(
                        targetRecord.getId(),
                        ScheduledPushExecutionStatus.FAILURE,
                        "Scheduled push bridge target result not found");
                recordMonitorLog(task, bridgeResult, targetRecord, deliveryTarget,
                        buildMissingTargetResult(unit, deliveryTarget), completedAt, usage);
                return;
            }
            // The bridge send status is a string, compared with the enum's name; any value other
            // than "SUCCESS", including null, takes this branch.
            if (!ScheduledPushExecutionStatus.SUCCESS.name().equals(targetResult.getSendStatus())) {
                executionRecordService.updateRunningStatus(
                        targetRecord.getId(),
                        resolveBridgeExecutionStatus(bridgeResult, targetResult),
                        targetResult.getErrorMessage());
                recordMonitorLog(task, bridgeResult, targetRecord, deliveryTarget, targetResult, completedAt, usage);
                return;
            }
            if (StringUtils.isBlank(targetResult.getContent())) {
                // The bridge result is changed in place so the monitor log shows this failure
                // rather than the bridge's SUCCESS.
                targetResult.setSendStatus(ScheduledPushExecutionStatus.FAILURE.name());
                targetResult.setErrorMessage(TARGET_CONTENT_MISSING_MESSAGE);
                executionRecordService.updateRunningStatus(
                        targetRecord.getId(),
                        ScheduledPushExecutionStatus.FAILURE,
                        TARGET_CONTENT_MISSING_MESSAGE);
                recordMonitorLog(task, bridgeResult, targetRecord, deliveryTarget, targetResult, completedAt, usage);
                return;
            }
            List<String> deliveryArtifacts = resolveTargetResultArtifacts(targetResult);
            // No chat history is passed, and both notifyUser and increaseUnread are true, so the
            // user is notified and the unread count goes up.
            DeliveryContext context = buildDeliveryContext(
                    task,
                    unit,
                    targetRecord.getId(),
                    targetResult.getContent(),
                    deliveryArtifacts,
                    null,
                    bridgeResult.getSourceThreadId(),
                    bridgeResult.getSourceRunId(),
                    bridgeResult.getSourceQueryId(),
                    true,
                    true);
            // Exceptions from the strategy go to the catch below, which fails the record but
            // writes no monitor entry.
            DeliveryResult deliveryResult = strategy.completePreparedDelivery(context, deliveryTarget);
            executionRecordService.updateRunningStatus(
                    targetRecord.getId(),
                    toExecutionStatus(deliveryResult.getSendStatus()),
                    deliveryResult.getErrorMessage());
            // The delivery outcome replaces the bridge's SUCCESS on the target result, so the
            // monitor entry shows whether the message really went out.
            if (deliveryResult.getSendStatus() != SendStatus.SUCCESS) {
                targetResult.setSendStatus(deliveryResult.getSendStatus().name());
                targetResult.setErrorMessage(deliveryResult.getErrorMessage());
            }
            recordMonitorLog(task, bridgeResult, targetRecord, deliveryTarget, targetResult, completedAt, usage);
            FineLoggerFactory.getLogger().info(
                    "Scheduled push delivery result, taskId={}, recordId={}, targetType={}, targetId={}, sendStatus={}, errorMessage={}",
                    task.getId(),
                    targetRecord.getId(),
                    targetRecord.getTargetType(),
                    targetRecord.getTargetId(),
                    deliveryResult.getSendStatus(),
                    deliveryResult.getErrorMessage());
        } catch (Exception ex) {
            // The exception is the last logger argument, so it is logged as the throwable and not
            // as a placeholder value.
            FineLoggerFactory.getLogger().error(
                    "Handle scheduled push delivery result failed, taskId={}, recordId={}, targetId={}",
                    task.getId(),
                    targetRecord.getId(),
                    targetRecord.getTargetId(),
                    ex);
            executionRecordService.updateRunningStatus(
                    targetRecord.getId(),
                    ScheduledPushExecutionStatus.FAILURE,
                    resolveErrorMessage(ex, EXECUTION_FAILED_MESSAGE));
        }
    }
    
    /**
     * PLATFORM_USER targets go out on the PLATFORM channel with no binding. Every other target
     * type is treated as IM, and its binding id and channel type are taken from the record or
     * derived from it.
     */
    private DeliveryUnit buildDeliveryUnit(ScheduledPushExecutionTargetBean target) {
        PushChannel channel;
        if (target.getTargetType() == TargetType.PLATFORM_USER) {
            channel = PushChannel.builder()
                    .type(ChannelType.PLATFORM)
                    .build();
        } else {
            channel = PushChannel.builder()
                    .type(ChannelType.IM)
                    .bindingId(resolveChannelBindingId(target))
                    .channelType(resolveChannelType(target))
                    .build();
        }
        return new DeliveryUnit(channel, target.getTargetId());
    }
    
    /**
     * A blank stored binding id falls back to the target id itself.
     */
    private String resolveChannelBindingId(ScheduledPushExecutionTargetBean target) {
        if (StringUtils.isNotBlank(target.getChannelBindingId())) {
            return target.getChannelBindingId();
        }
        return target.getTargetId();
    }
    
    /**
     * A stored channel type wins. Otherwise it is taken from the target type, and types outside
     * the five IM users give null.
     */
    private String resolveChannelType(ScheduledPushExecutionTargetBean target) {
        if (StringUtils.isNotBlank(target.getChannelType())) {
            return target.getChannelType();
        }
        TargetType targetType = target.getTargetType();
        if (targetType == TargetType.WECOM_USER) {
            return "WECOM";
        }
        if (targetType == TargetType.FEISHU_USER) {
            return "FEISHU";
        }
        if (targetType == TargetType.DINGTALK_USER) {
            return "DINGTALK";
        }
        if (targetType == TargetType.TEAMS_USER) {
            return "TEAMS";
        }
        if (targetType == TargetType.TELEGRAM_USER) {
            return "TELEGRAM";
        }
        return null;
    }
    
    /**
     * matched=false marks the source query as the condition check. True or null marks it as the
     * content query.
     */
    private void updateBridgeSourceQueryIds(String batchId, AgentCoreBridgeScheduledPushExecuteResult bridgeResult) {
        if (bridgeResult == null) {
            return;
        }
        if (isBridgeConditionSourceQuery(bridgeResult)) {
            executionRecordService.updateConditionQueryId(batchId, bridgeResult.getSourceQueryId());
            return;
        }
        executionRecordService.updateContentQueryId(batchId, bridgeResult.getSourceQueryId());
    }
    
    private boolean isBridgeConditionSourceQuery(AgentCoreBridgeScheduledPushExecuteResult bridgeResult) {
        return bridgeResult != null && Boolean.FALSE.equals(bridgeResult.getMatched());
    }
    
    /**
     * When two results share a thread id, the later one replaces the earlier one; results that are
     * null or have a blank thread id are dropped.
     */
    private Map<String, AgentCoreBridgeScheduledPushTargetResult> indexTargetResults(
            List<AgentCoreBridgeScheduledPushTargetResult> results) {
        Map<String, AgentCoreBridgeScheduledPushTargetResult> resultMap = new LinkedHashMap<>();
        if (results == null) {
            return resultMap;
        }
        for (AgentCoreBridgeScheduledPushTargetResult result : results) {
            if (result != null && StringUtils.isNotBlank(result.getThreadId())) {
                resultMap.put(result.getThreadId(), result);
            }
        }
        return resultMap;
    }
    
    /**
     * The first match wins: DESCRIPTION_NOT_CLEAR reply, then matched=false, then a target send
     * status of "SKIPPED". Both of the last two give CONDITION_NOT_MET. Anything else is FAILURE.
     */
    private ScheduledPushExecutionStatus resolveBridgeExecutionStatus(
            AgentCoreBridgeScheduledPushExecuteResult bridgeResult,
            AgentCoreBridgeScheduledPushTargetResult targetResult) {
        if (bridgeResult != null && "DESCRIPTION_NOT_CLEAR".equals(bridgeResult.getReplyStatus())) {
            return ScheduledPushExecutionStatus.DESCRIPTION_NOT_CLEAR;
        }
        if (bridgeResult != null && Boolean.FALSE.equals(bridgeResult.getMatched())) {
            return ScheduledPushExecutionStatus.CONDITION_NOT_MET;
        }
        if (targetResult != null && "SKIPPED".equals(targetResult.getSendStatus())) {
            return ScheduledPushExecutionStatus.CONDITION_NOT_MET;
        }
        return ScheduledPushExecutionStatus.FAILURE;
    }
    
    private DeliveryContext buildDeliveryContext(ScheduledPushTaskBean task, DeliveryUnit unit,
                                                 String recordId, String generatedContent,
                                                 List<String> artifacts, List<AgentChatMessageData> chatHistory,
                                                 String sourceThreadId, String sourceRunId,
                                                 String sourceQueryId,
                                                 boolean notifyUser,
                                                 boolean increaseUnread) {
        return DeliveryContext.builder()
                .task(task)
                .channel(unit.getChannel())
                .targetId(unit.getTargetId())
                .generatedContent(generatedContent)
                .artifacts(artifacts)
                .executionRecordId(recordId)
                .chatHistory(chatHistory)
                .sourceThreadId(sourceThreadId)
                .sourceRunId(sourceRunId)
                .sourceQueryId(sourceQueryId)
                .notifyUser(notifyUser)
                .increaseUnread(increaseUnread)
                .build();
    }
    
    /**
     * Null artifact entries are skipped, but their paths go unchecked here;
     * normalizeSourceArtifacts then drops blank ones.
     */
    private List<String> resolveTargetResultArtifacts(AgentCoreBridgeScheduledPushTargetResult targetResult) {
        if (targetResult == null || targetResult.getArtifacts() == null || targetResult.getArtifacts().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> artifactPaths = new ArrayList<>();
        for (AgentCoreBridgeScheduledPushArtifact artifact : targetResult.getArtifacts()) {
            if (artifact != null) {
                artifactPaths.add(artifact.getPath());
            }
        }
        List<String> artifacts = normalizeSourceArtifacts(artifactPaths);
        if (!artifacts.isEmpty()) {
            FineLoggerFactory.getLogger().info(
                    "Scheduled push target result artifacts resolved, threadId={}, artifacts={}",
                    targetResult.getThreadId(),
                    artifacts);
        }
        return artifacts;
    }

    /**
     * Paths are trimmed, filtered by prefix and de-duplicated in first-seen order. For example ["
     * /mnt/user-data/outputs/a.pdf ", "/tmp/b.pdf", "/mnt/user-data/outputs/a.pdf"] becomes
     * ["/mnt/user-data/outputs/a.pdf"].
     */
    private List<String> normalizeSourceArtifacts(List<String> artifacts) {
        if (artifacts == null || artifacts.isEmpty()) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> normalizedArtifacts = new LinkedHashSet<>();
        for (String artifact : artifacts) {
            if (StringUtils.isBlank(artifact)) {
                continue;
            }
            String normalizedArtifact = artifact.trim();
            if (normalizedArtifact.startsWith(USER_OUTPUTS_PATH_PREFIX)) {
                normalizedArtifacts.add(normalizedArtifact);
            }
        }
        return new ArrayList<>(normalizedArtifacts);
    }
    
    /**
     * Skipped quietly when any needed input is null, so a missing monitor service never stops the
     * target status update.
     */
    private void recordMonitorLog(ScheduledPushTaskBean task,
                                  AgentCoreBridgeScheduledPushExecuteResult bridgeResult,
                                  ScheduledPushExecutionTargetBean targetRecord,
                                  DeliveryTarget deliveryTarget,
                                  AgentCoreBridgeScheduledPushTargetResult targetResult,
                                  long completedAt,
                                  AgentCoreBridgeTokenUsage usage) {
        if (scheduledPushMonitorLogService == null || task == null || targetRecord == null || targetResult == null) {
            return;
        }
        UserAuthority targetAuthority = resolveTargetUserAuthority(deliveryTarget.getTargetId());
        // If the target id cannot be resolved to a user, the raw target id is used for both the
        // user id and the user name.
        String targetUserId = targetAuthority == null ? deliveryTarget.getTargetId() : targetAuthority.getUserId();
        String targetUserName = targetAuthority == null ? deliveryTarget.getTargetId() : targetAuthority.getUserName();
        long startedAt = resolveStartedAt(task, bridgeResult);
        scheduledPushMonitorLogService.recordTargetResult(
                targetRecord.getId(),
                task.getAgentId(),
                resolveAgentName(task),
                targetUserId,
                targetUserName,
                task.getTaskPrompt(),
                targetResult.getContent(),
                bridgeResult == null ? null : bridgeResult.getSourceRunId(),
                usage,
                startedAt,
                completedAt,
                targetResult);
        // Links the record to the bridge thread id taken from the target result.
        executionRecordService.updateTargetMonitorMapping(
                targetRecord.getId(),
                targetRecord.getId(),
                targetResult.getThreadId());
    }
    
    /**
     * Made up so that a target with no bridge result still gets a FAILURE monitor entry keyed by
     * its own thread id.
     */
    private AgentCoreBridgeScheduledPushTargetResult buildMissingTargetResult(DeliveryUnit unit,
                                                                              DeliveryTarget deliveryTarget) {
        AgentCoreBridgeScheduledPushTargetResult result = new AgentCoreBridgeScheduledPushTargetResult();
        result.setTargetId(unit.getTargetId());
        result.setThreadId(deliveryTarget.getConversationId());
        result.setSendStatus(ScheduledPushExecutionStatus.FAILURE.name());
        result.setErrorMessage("Scheduled push bridge target result not found");
        return result;
    }
    
    /**
     * Reads the start time from an execution id of the form taskId-millis. For task "t1",
     * "t1-1700000000000" gives 1700000000000. A blank id, another prefix or a non-numeric tail
     * falls back to the current time.
     */
    private long resolveStartedAt(ScheduledPushTaskBean task,
                                  AgentCoreBridgeScheduledPushExecuteResult bridgeResult) {
        String executionId = bridgeResult == null ? null : bridgeResult.getExecutionId();
        if (StringUtils.isBlank(executionId)) {
            return System.currentTimeMillis();
        }
        String prefix = task.getId() + "-";
        if (!executionId.startsWith(prefix)) {
            return System.currentTimeMillis();
        }
        String timestampText = executionId.substring(prefix.length());
        try {
            return Long.parseLong(timestampText);
        } catch (NumberFormatException ex) {
            return System.currentTimeMillis();
        }
    }
    
    /**
     * Falls back to the task name when the agent is missing or has a blank name.
     */
    private String resolveAgentName(ScheduledPushTaskBean task) {
        AgentBean agentBean = agentService.getAgentById(task.getAgentId());
        if (agentBean != null && StringUtils.isNotBlank(agentBean.getName())) {
            return agentBean.getName();
        }
        return task.getTaskName();
    }
    
    /**
     * Resolution failures are logged at info level and give null, so the caller uses the raw
     * target id.
     */
    private UserAuthority resolveTargetUserAuthority(String targetId) {
        if (StringUtils.isBlank(targetId)) {
            return null;
        }
        try {
            return UserAuthorityUtil.constructUserByUserId(targetId);
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Resolve scheduled push target authority failed, targetId={}", targetId);
            return null;
        }
    }
    
    /**
     * Every non-null target is passed on; a null list does nothing.
     */
    private void updateRunningTargets(List<ScheduledPushExecutionTargetBean> targets,
                                      ScheduledPushExecutionStatus status,
                                      String errorMessage) {
        if (targets == null) {
            return;
        }
        for (ScheduledPushExecutionTargetBean target : targets) {
            if (target != null) {
                executionRecordService.updateRunningStatus(target.getId(), status, errorMessage);
            }
        }
    }
    
    /**
     * Every send status other than SUCCESS counts as FAILURE for the record.
     */
    private ScheduledPushExecutionStatus toExecutionStatus(SendStatus sendStatus) {
        return sendStatus == SendStatus.SUCCESS ? ScheduledPushExecutionStatus.SUCCESS : ScheduledPushExecutionStatus.FAILURE;
    }
    
    private int contentLength(String content) {
        return content == null ? 0 : content.length();
    }
    
    /**
     * A blank exception message falls back so the record never stores an empty error.
     */
    private String resolveErrorMessage(Exception ex, String fallback) {
        if (ex == null || StringUtils.isBlank(ex.getMessage())) {
            return fallback;
        }
        return ex.getMessage();
    }
    
    /**
     * Pairs the resolved channel with the target id for one target record; built once per target
     * and not stored.
     */
    private static class DeliveryUnit {
        private final PushChannel channel;
        private final String targetId;
        
        private DeliveryUnit(PushChannel channel, String targetId) {
            this.channel = channel;
            this.targetId = targetId;
        }
        
        private PushChannel getChannel() {
            return channel;
        }
        
        private String getTargetId() {
            return targetId;
        }
    }
}
