/*
 * Runs scheduled push tasks: it registers one Quartz job per active task, and when a job fires it
 * turns the task into per-user delivery units, records a batch with one execution record per unit,
 * prepares a conversation target for each unit, and submits one asynchronous job to the agent
 * bridge. The bridge reports back through an HTTP callback, which is matched to the batch by its
 * id and to records by conversation id; the result-handling methods then finish delivery and write
 * monitor logs. A per-task lock, taken from LockUtil, stops a task from running twice at once. The
 * same lock stops recovery from aborting records that a running execution still owns. Recovery
 * first compensates bridge jobs, then aborts running batches that never got a bridge job id, and
 * re-registers all active tasks.
 */
package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.config.SolbeRixAddressConfig;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationFindUserService;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionBatchBean;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.ChannelType;
import com.solberix.plugin.dora.agent.bean.enums.IntervalUnit;
import com.solberix.plugin.dora.agent.bean.enums.PushFrequency;
import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;
import com.solberix.plugin.dora.agent.bean.enums.SendStatus;
import com.solberix.plugin.dora.agent.bean.enums.TargetType;
import com.solberix.plugin.dora.agent.bean.enums.TaskStatus;
import com.solberix.plugin.dora.agent.core.message.AgentChatMessageData;
import com.solberix.plugin.dora.agent.core.scheduled.ScheduledPushJob;
import com.solberix.plugin.dora.agent.core.session.AgentInput;
import com.solberix.plugin.dora.agent.core.session.AgentRunScene;
import com.solberix.plugin.dora.agent.core.session.FineAgentSession;
import com.solberix.plugin.dora.agent.repository.ScheduledPushTaskRepo;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushArtifact;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushCallbackConfig;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushJobSubmitRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushJobSubmitResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushTarget;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushTargetResult;
import com.solberix.plugin.dora.agent.service.datacenter.DcScheduleService;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.monitor.ScheduledPushMonitorLogService;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.DeliveryContext;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.DeliveryResult;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.DeliveryTarget;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.PreparedPushDeliveryStrategy;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.PreparedPushDeliveryStrategyRegistry;
import com.fr.decision.authority.data.User;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.v2.org.quartz.CronScheduleBuilder;
import com.fr.third.v2.org.quartz.SimpleScheduleBuilder;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.TriggerBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Fine implementation for scheduled push execution.
 */
@AutoBind
public class FineScheduledPushExecutorService implements ScheduledPushExecutorService {

    /**
     * The scheduler job and its trigger are both named with this prefix plus the task id, so
     * scheduling, cancelling and rescheduling can all find the same job from the task id alone.
     */
    private static final String JOB_NAME_PREFIX = "DORA_PUSH_TASK_";
    /**
     * Per-task lock prefix. executeTask holds this lock for a whole execution, and stale-record
     * recovery takes the same lock before aborting a task's records, so the two never work on one
     * task at the same time.
     */
    private static final String RUNNING_LOCK_PREFIX = "DORA_SCHEDULED_PUSH_RUNNING_";
    /**
     * Global lock name, so only one recovery pass runs at a time; a caller that cannot get it
     * skips recovery rather than waiting.
     */
    private static final String RECOVER_RUNNING_LOCK = "DORA_SCHEDULED_PUSH_RECOVER_RUNNING";
    /**
     * Error message written into each running record that recovery aborts.
     */
    private static final String STALE_RUNNING_ABORT_MESSAGE = "Scheduled push execution was interrupted by service restart";
    private static final String EXECUTION_FAILED_MESSAGE = "Scheduled push execution failed";
    /**
     * Only artifact paths that start with this prefix, after trimming, are passed on to delivery.
     */
    private static final String USER_OUTPUTS_PATH_PREFIX = "/mnt/user-data/outputs/";
    /**
     * Appended to the configured server address, after trailing slashes are removed, to form the
     * URL the bridge calls back.
     */
    private static final String CALLBACK_PATH = "/external/api/scheduled/push/jobs/callback";
    /**
     * One shared SecureRandom supplies the random bytes for every callback token.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * All collaborators are looked up from ConversationContext once, when the instance is
     * constructed, so the context must be able to supply them by then.
     */
    private final ScheduledPushTaskRepo taskRepo = ConversationContext.getBean(ScheduledPushTaskRepo.class);
    private final ScheduledPushExecutionRecordService executionRecordService =
            ConversationContext.getBean(ScheduledPushExecutionRecordService.class);
    /**
     * Schedule service that receives the job name, the job class and the trigger, and cancels jobs
     * by job name.
     */
    private final DcScheduleService dcScheduleService = ConversationContext.getBean(DcScheduleService.class);
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);
    /**
     * Chooses a prepared-delivery strategy for each channel; a null result marks that unit's
     * record as failed.
     */
    private final PreparedPushDeliveryStrategyRegistry strategyRegistry =
            ConversationContext.getBean(PreparedPushDeliveryStrategyRegistry.class);
    /**
     * 查找使用智能问答功能的用户服务
     */
    private final ConversationFindUserService conversationFindUserService =
            ConversationContext.getBean(ConversationFindUserService.class);
    /**
     * Sends the asynchronous scheduled push job to the bridge and returns the job id used to track
     * the batch.
     */
    private final AgentCoreBridgeConnector bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);
    /**
     * Used only to pick the execution user's locale; a null service falls back to Locale.CHINA.
     */
    private final UserLanguageConfigService languageService = ConversationContext.getBean(UserLanguageConfigService.class);
    /**
     * Checked for null before use, so monitor logging is skipped when the bean is absent.
     */
    private final ScheduledPushMonitorLogService scheduledPushMonitorLogService =
            ConversationContext.getBean(ScheduledPushMonitorLogService.class);
    /**
     * Settles running bridge jobs; it runs before each duplicate check and at the start of each
     * recovery pass.
     */
    private final ScheduledPushJobCompensationService compensationService =
            ConversationContext.getBean(ScheduledPushJobCompensationService.class);

    /**
     * Registers the task's job with the trigger from buildTrigger. A null task, a blank id or a
     * status other than ACTIVE returns without doing anything. An unsupported interval unit throws
     * IllegalArgumentException, and Quartz's cronSchedule throws on an unparsable cron expression.
     */
    @Override
    public void scheduleTask(ScheduledPushTaskBean task) {
        if (task == null || StringUtils.isBlank(task.getId()) || task.getStatus() != TaskStatus.ACTIVE) {
            return;
        }
        dcScheduleService.commit(buildJobName(task.getId()), ScheduledPushJob.class, buildTrigger(task));
    }

    /**
     * Cancels the job by its derived name; a blank id is ignored.
     */
    @Override
    public void unscheduleTask(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        dcScheduleService.cancel(buildJobName(taskId));
    }

    /**
     * Always cancels first and registers again only when the task is ACTIVE, so a change of status
     * to anything else leaves the task without a job. A blank id or null task is ignored.
     */
    @Override
    public void rescheduleTask(ScheduledPushTaskBean task) {
        if (task == null || StringUtils.isBlank(task.getId())) {
            return;
        }
        unscheduleTask(task.getId());
        if (task.getStatus() == TaskStatus.ACTIVE) {
            scheduleTask(task);
        }
    }

    /**
     * Entry point called when the job fires. tryLock does not wait: if another execution of the
     * same task holds the lock, this run is logged and dropped. The unlock sits in finally so that
     * an exception from doExecuteTask, such as a missing agent, still releases the lock.
     */
    @Override
    public void executeTask(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            FineLoggerFactory.getLogger().error("Scheduled push task execution skipped because taskId is blank");
            return;
        }
        String lockName = buildRunningLockName(taskId);
        // A failed tryLock returns without unlocking, because this caller never held the lock.
        if (!LockUtil.tryLock(lockName)) {
            FineLoggerFactory.getLogger().warn("Skip scheduled push task execution because task is already running, taskId={}", taskId);
            return;
        }
        try {
            doExecuteTask(taskId);
        } finally {
            LockUtil.unlock(lockName);
        }
    }

    /**
     * Runs one execution while the task lock is held. The steps are: reload the task, skip it if
     * inactive, compensate, skip it if a bridge job is still running, resolve the agent and the
     * units, create the batch and records, prepare targets, and submit the async job. The ONCE
     * task is completed on every path that reaches the batch code, and also when no units are
     * found.
     */
    private void doExecuteTask(String taskId) {
        // The task is reloaded by id instead of being trusted from the trigger, so status changes
        // made since scheduling take effect.
        ScheduledPushTaskBean task = taskRepo.findById(taskId);
        if (task == null) {
            FineLoggerFactory.getLogger().error("Scheduled push task not found, taskId={}", taskId);
            return;
        }
        if (task.getStatus() != TaskStatus.ACTIVE) {
            FineLoggerFactory.getLogger().info("Skip inactive scheduled push task, taskId={}, status={}", taskId, task.getStatus());
            return;
        }
        // Compensation runs before the check below, so bridge jobs it settles no longer count as
        // RUNNING; its exceptions are only logged.
        compensateBeforeDuplicateCheck(taskId);
        // This return comes before finishOnceTask, so a ONCE task that is skipped here keeps its
        // status and its job.
        if (hasRunningBridgeJobForTask(taskId)) {
            FineLoggerFactory.getLogger().info("Skip scheduled push async submission because previous async job is still running, taskId={}", taskId);
            return;
        }
        // Throws IllegalArgumentException when neither a published nor any other agent exists.
        // This happens before the try block, so no batch is created, the ONCE task is not
        // completed, and the exception leaves executeTask after the lock is released.
        AgentBean agentBean = resolveExecutableAgent(task.getAgentId());
        FineLoggerFactory.getLogger().info("Scheduled push task execution started, taskId={}, agentId={}, taskType={}, frequency={}",
                task.getId(),
                task.getAgentId(),
                task.getTaskType(),
                task.getPushFrequency());
        // Can hold repeated entries, for example the same user listed twice or reached through two
        // channels; the unit-key map below collapses them.
        List<DeliveryUnit> effectiveUnits = resolveEffectiveDeliveryUnits(task);
        FineLoggerFactory.getLogger().info("Scheduled push delivery units resolved, taskId={}, unitCount={}",
                task.getId(),
                effectiveUnits.size());
        // Finishes the run with no batch and no records, although a ONCE task is still marked
        // COMPLETED.
        if (effectiveUnits.isEmpty()) {
            FineLoggerFactory.getLogger().info("Scheduled push task execution skipped because no effective delivery unit, taskId={}", task.getId());
            finishOnceTask(task);
            return;
        }

        // Both maps are keyed by the unit key and keep insertion order, so targets are prepared
        // and submitted in the order the units were resolved.
        Map<String, DeliveryUnit> unitMap = new LinkedHashMap<String, DeliveryUnit>();
        // Declared outside the try so that the catch block can mark every record created so far as
        // FAILURE.
        Map<String, String> recordIdMap = new LinkedHashMap<String, String>();
        long executionTime = System.currentTimeMillis();
        // Stays null if createExecutionBatch throws; the catch block then skips the batch status
        // update.
        String batchId = null;
        try {
            batchId = executionRecordService.createExecutionBatch(task.getId(), executionTime, task.getTaskPrompt());
            for (DeliveryUnit unit : effectiveUnits) {
                String unitKey = buildUnitKey(unit);
                // A repeated key is skipped, so only the first unit with that key gets an
                // execution record.
                if (unitMap.containsKey(unitKey)) {
                    continue;
                }
                unitMap.put(unitKey, unit);
                String recordId = executionRecordService.createExecutionTarget(
                        batchId,
                        task.getId(),
                        unit.getTargetType(),
                        unit.getTargetId(),
                        unit.getChannelBindingId(),
                        unit.getChannelType());
                recordIdMap.put(unitKey, recordId);
                FineLoggerFactory.getLogger().info("Scheduled push execution target created, taskId={}, batchId={}, recordId={}, targetType={}, targetId={}",
                        task.getId(),
                        batchId,
                        recordId,
                        unit.getTargetType(),
                        unit.getTargetId());
            }

            FineLoggerFactory.getLogger().info("Scheduled push content query started, taskId={}, prompt={}",
                    task.getId(),
                    task.getTaskPrompt());
            // Execution id is the task id, a dash and the start time in milliseconds; the second
            // plus is a unary plus on the long. Task "t1" at time 5000 gives "t1-5000", which
            // resolveStartedAt later parses back to 5000.
            String executionId = task.getId() + "-" + +executionTime;
            // Units whose strategy is missing, or whose preparation throws, are marked FAILURE
            // there and left out of this list.
            List<PreparedDeliveryUnit> preparedUnits = prepareDeliveryUnits(task, unitMap, recordIdMap);
            // When no unit could be prepared, no bridge job is submitted; the batch status is
            // worked out again from its records, and finally still completes a ONCE task.
            if (preparedUnits.isEmpty()) {
                FineLoggerFactory.getLogger().info("Scheduled push delivery skipped because no target conversation is prepared, taskId={}", task.getId());
                executionRecordService.refreshBatchStatus(batchId);
                return;
            }
            // The plain token goes only to the bridge in the callback config. Only its SHA-256 hex
            // is stored with the batch, and a callback must present the token that matches that
            // hash. The bridge's result comes back through that callback.
            String callbackToken = generateCallbackToken();
            // The execution user is the task creator, or an admin authority when no creator is
            // set.
            AgentCoreBridgeScheduledPushJobSubmitResult submitResult = bridgeConnector.submitScheduledPushJob(
                    buildScheduledPushJobSubmitRequest(
                            task, agentBean, resolveExecutionUser(task), executionId, preparedUnits, batchId, callbackToken));
            // A missing result or a blank job id is turned into an exception, so the catch block
            // marks the records and the batch FAILURE.
            if (submitResult == null || StringUtils.isBlank(submitResult.getJobId())) {
                throw new IllegalStateException("Scheduled push bridge returned empty async job id");
            }
            // Uses the bridge's submit time when it reports one; otherwise it uses the local
            // clock.
            long submittedAt = submitResult.getSubmittedAt() == null ? System.currentTimeMillis() : submitResult.getSubmittedAt();
            // Links the batch to the bridge job and stores only the SHA-256 hex of the token; this
            // batch now counts as a running bridge job for later duplicate checks.
            executionRecordService.updateBridgeJobSubmission(
                    batchId, submitResult.getJobId(), submitResult.getExecutionId(), submittedAt, hashCallbackToken(callbackToken));
            FineLoggerFactory.getLogger().info("Scheduled push async job submitted, taskId={}, batchId={}, jobId={}, executionId={}, status={}",
                    task.getId(), batchId, submitResult.getJobId(), submitResult.getExecutionId(), submitResult.getStatus());
        } catch (Exception ex) {
            // Any exception after the agent was resolved ends up here, including failures to
            // create the batch or records, to build the callback URL, or to submit.
            FineLoggerFactory.getLogger().error("Scheduled push task execution failed, taskId={}", task.getId(), ex);
            // The exception message is used when it is not blank; otherwise the generic failure
            // message is stored.
            updateRunningExecutionStatus(recordIdMap, ScheduledPushExecutionStatus.FAILURE, resolveErrorMessage(ex, EXECUTION_FAILED_MESSAGE));
            if (batchId != null) {
                executionRecordService.updateBatchStatus(batchId, ScheduledPushExecutionStatus.FAILURE, resolveErrorMessage(ex, EXECUTION_FAILED_MESSAGE));
            }
        } finally {
            // Runs on success, on failure and on the no-prepared-target return, so a ONCE task
            // gets exactly one submission attempt from this point on.
            finishOnceTask(task);
            FineLoggerFactory.getLogger().info("Scheduled push task execution finished, taskId={}", task.getId());
        }
    }

    /**
     * Guarded by the global recovery lock. When another caller holds it, this call logs and
     * returns at once.
     */
    @Override
    public void recoverStaleRunningRecords() {
        if (!LockUtil.tryLock(RECOVER_RUNNING_LOCK)) {
            FineLoggerFactory.getLogger().info("Skip stale scheduled push running record recovery because another node is recovering");
            return;
        }
        try {
            recoverStaleRunningRecordsWithLock();
        } finally {
            LockUtil.unlock(RECOVER_RUNNING_LOCK);
        }
    }

    /**
     * Compensates bridge jobs first, then treats as stale only those running batches that have no
     * bridge job id. A running batch with a job id is left to compensation and the callback,
     * because its work may still be in progress on the bridge.
     */
    private void recoverStaleRunningRecordsWithLock() {
        compensationService.compensateRunningJobs();
        List<ScheduledPushExecutionBatchBean> runningBatches = executionRecordService.findRunningBatches();
        if (runningBatches == null || runningBatches.isEmpty()) {
            return;
        }
        // A set, so a task with several stale batches is locked and aborted only once.
        LinkedHashSet<String> taskIds = new LinkedHashSet<String>();
        for (ScheduledPushExecutionBatchBean batch : runningBatches) {
            if (batch != null && StringUtils.isBlank(batch.getBridgeJobId()) && StringUtils.isNotBlank(batch.getTaskId())) {
                taskIds.add(batch.getTaskId());
            }
        }
        int updateCount = 0;
        for (String taskId : taskIds) {
            String runningLockName = buildRunningLockName(taskId);
            // If the task lock is held, an execution is in progress and may still be between
            // creating its batch and storing the job id, so its records are not aborted.
            if (!LockUtil.tryLock(runningLockName)) {
                FineLoggerFactory.getLogger().info("Skip recovering scheduled push running records because task is locked, taskId={}", taskId);
                continue;
            }
            try {
                // Totals the number of records the service reports as aborted across all tasks,
                // for the single log line below.
                updateCount += executionRecordService.abortRunningRecordsByTaskId(taskId, STALE_RUNNING_ABORT_MESSAGE);
            } finally {
                LockUtil.unlock(runningLockName);
            }
        }
        if (updateCount > 0) {
            FineLoggerFactory.getLogger().info("Recovered stale scheduled push execution records, count={}", updateCount);
        }
    }

    /**
     * Re-registers the job of every ACTIVE task. A task that fails to schedule, for example
     * because of a bad cron expression, is logged and does not stop the rest.
     */
    @Override
    public void recoverAllActiveTasks() {
        List<ScheduledPushTaskBean> tasks = taskRepo.findByStatus(TaskStatus.ACTIVE);
        for (ScheduledPushTaskBean task : tasks) {
            try {
                scheduleTask(task);
            } catch (Exception ex) {
                FineLoggerFactory.getLogger().error("Recover scheduled push task failed, taskId={}", task.getId(), ex);
            }
        }
    }

    /**
     * A simple repeating trigger is used only for INTERVAL tasks with a blank cron expression.
     * Every other case, including an INTERVAL task that has a cron expression, uses that cron
     * expression.
     */
    private Trigger buildTrigger(ScheduledPushTaskBean task) {
        if (task.getPushFrequency() == PushFrequency.INTERVAL && StringUtils.isBlank(task.getCronExpression())) {
            return buildIntervalTrigger(task);
        }
        // The trigger identity is the job name, so each task has one trigger, replaced through
        // cancel and commit.
        return TriggerBuilder.newTrigger()
                .withIdentity(buildJobName(task.getId()))
                .withSchedule(CronScheduleBuilder.cronSchedule(task.getCronExpression()))
                .build();
    }

    /**
     * Repeats forever at the task's interval; MINUTE with value 15 fires every 15 minutes, and
     * HOUR with value 2 every 2 hours. No start time is set, so Quartz's default start is the
     * moment the trigger is built.
     */
    private Trigger buildIntervalTrigger(ScheduledPushTaskBean task) {
        SimpleScheduleBuilder scheduleBuilder = SimpleScheduleBuilder.simpleSchedule().repeatForever();
        if (task.getIntervalUnit() == IntervalUnit.MINUTE) {
            scheduleBuilder = scheduleBuilder.withIntervalInMinutes(task.getIntervalValue());
        } else if (task.getIntervalUnit() == IntervalUnit.HOUR) {
            scheduleBuilder = scheduleBuilder.withIntervalInHours(task.getIntervalValue());
        } else {
            // Any unit other than MINUTE or HOUR, including null, makes scheduling fail.
            throw new IllegalArgumentException("intervalUnit only supports MINUTE and HOUR");
        }
        return TriggerBuilder.newTrigger()
                .withIdentity(buildJobName(task.getId()))
                .withSchedule(scheduleBuilder)
                .build();
    }

    /**
     * Kept in one place so that schedule, cancel and trigger identity all use the same name.
     */
    private String buildJobName(String taskId) {
        return JOB_NAME_PREFIX + taskId;
    }

    /**
     * The same task id always gives the same lock name, which both executeTask and recovery rely
     * on.
     */
    private String buildRunningLockName(String taskId) {
        return RUNNING_LOCK_PREFIX + taskId;
    }

    /**
     * 构造 具体的执行推送单元
     */
    private List<DeliveryUnit> resolveEffectiveDeliveryUnits(ScheduledPushTaskBean task) {
        // Opted-out users are removed from every channel. Channels that are null, have no type, or
        // have a type other than PLATFORM or IM add no units.
        LinkedHashSet<String> optedOutUserIds = new LinkedHashSet<String>(task.safeOptedOutUserIds());
        List<DeliveryUnit> units = new ArrayList<DeliveryUnit>();
        for (PushChannel channel : task.safeChannels()) {
            if (channel == null || channel.getType() == null) {
                continue;
            }
            if (channel.getType() == ChannelType.PLATFORM) {
                units.addAll(resolvePlatformDeliveryUnits(channel, task.safeUserIds(), optedOutUserIds, task.getId()));
                continue;
            }
            if (channel.getType() == ChannelType.IM) {
                units.addAll(resolveImDeliveryUnits(channel, task.safeUserIds(), optedOutUserIds, task.getId()));
            }
        }
        return units;
    }

    /**
     * An IM channel without a binding id produces no units. With a binding id, users are resolved
     * exactly as for a platform channel, and each unit keeps the IM channel.
     */
    private List<DeliveryUnit> resolveImDeliveryUnits(PushChannel channel,
                                                      List<String> userIds,
                                                      LinkedHashSet<String> optedOutUserIds,
                                                      String taskId) {
        if (StringUtils.isBlank(channel.getBindingId())) {
            FineLoggerFactory.getLogger().info("Skip IM scheduled push channel because bindingId is blank, taskId={}", taskId);
            return Collections.emptyList();
        }
        return resolvePlatformDeliveryUnits(channel, userIds, optedOutUserIds, taskId);
    }

    /**
     * A non-empty explicit user list takes priority. An empty list means every intelligent-QA user
     * returned by the user service. For example, user ids [u1, u2] with u2 opted out give a single
     * unit for u1. Blank ids are skipped in both branches.
     */
    private List<DeliveryUnit> resolvePlatformDeliveryUnits(PushChannel channel,
                                                            List<String> userIds,
                                                            LinkedHashSet<String> optedOutUserIds,
                                                            String taskId) {
        if (!userIds.isEmpty()) {
            List<DeliveryUnit> units = new ArrayList<DeliveryUnit>();
            for (String userId : userIds) {
                if (StringUtils.isBlank(userId) || optedOutUserIds.contains(userId)) {
                    continue;
                }
                units.add(new DeliveryUnit(channel, userId));
            }
            return units;
        }

        // Called once per channel that needs it, so a task with two channels and no explicit users
        // queries the service twice.
        List<User> users = conversationFindUserService.findIntelligentQaUsers();
        if (users == null || users.isEmpty()) {
            FineLoggerFactory.getLogger().info("No intelligent qa users found for scheduled push task, taskId={}", taskId);
            return Collections.emptyList();
        }

        List<DeliveryUnit> units = new ArrayList<DeliveryUnit>();
        for (User user : users) {
            if (user == null || StringUtils.isBlank(user.getId()) || optedOutUserIds.contains(user.getId())) {
                continue;
            }
            units.add(new DeliveryUnit(channel, user.getId()));
        }
        return units;
    }

    /**
     * Stores the bridge's source query id as the batch's condition query id.
     */
    private void updateConditionQueryId(String batchId, String queryId) {
        executionRecordService.updateConditionQueryId(batchId, queryId);
    }

    /**
     * Stores the bridge's source query id as the batch's content query id.
     */
    private void updateContentQueryId(String batchId, String queryId) {
        executionRecordService.updateContentQueryId(batchId, queryId);
    }

    /**
     * Walks the record map in creation order and looks up each record's unit. A missing strategy
     * or an exception from prepareTarget marks only that record FAILURE, and the loop goes on. The
     * remaining units come back with their strategy and prepared target.
     */
    private List<PreparedDeliveryUnit> prepareDeliveryUnits(ScheduledPushTaskBean task,
                                                            Map<String, DeliveryUnit> unitMap,
                                                            Map<String, String> recordIdMap) {
        List<PreparedDeliveryUnit> preparedUnits = new ArrayList<PreparedDeliveryUnit>();
        for (Map.Entry<String, String> entry : recordIdMap.entrySet()) {
            DeliveryUnit unit = unitMap.get(entry.getKey());
            if (unit == null) {
                continue;
            }
            PreparedPushDeliveryStrategy strategy = strategyRegistry.resolve(unit.getChannel());
            if (strategy == null) {
                executionRecordService.updateStatus(
                        entry.getValue(),
                        ScheduledPushExecutionStatus.FAILURE,
                        "Prepared delivery strategy not found");
                continue;
            }
            try {
                // Preparation happens before any content exists, so the context carries no
                // generated content and no artifacts, but has notify and unread flags set.
                DeliveryContext context = buildDeliveryContext(task, unit, entry.getValue(), null,
                        Collections.<String>emptyList(), null, null, null, null, true, true);
                DeliveryTarget target = strategy.prepareTarget(context);
                // The target's conversation id is stored as the record's bridge thread id, which
                // the callback's result handler matches the bridge's target results by.
                executionRecordService.updateTargetBridgeThreadId(entry.getValue(), target.getConversationId());
                // The same strategy instance and prepared target are kept, so the later delivery
                // step finishes on the target it prepared.
                preparedUnits.add(new PreparedDeliveryUnit(unit, entry.getValue(), strategy, target));
            } catch (Exception ex) {
                FineLoggerFactory.getLogger().error("Prepare scheduled push delivery target failed, taskId={}, recordId={}, targetId={}",
                        task.getId(),
                        entry.getValue(),
                        unit.getTargetId(),
                        ex);
                executionRecordService.updateStatus(
                        entry.getValue(),
                        ScheduledPushExecutionStatus.FAILURE,
                        ex.getMessage());
            }
        }
        return preparedUnits;
    }

    /**
     * Builds the bridge run request for one execution. The session and thread id are
     * "scheduled-gen-", the task id, a dash and the execution id; task "t1" with execution
     * "t1-5000" gives "scheduled-gen-t1-t1-5000". Each prepared unit becomes one bridge target
     * whose thread id is the prepared conversation id and whose query id is the execution record
     * id.
     */
    private AgentCoreBridgeScheduledPushExecuteRequest buildScheduledPushExecuteRequest(ScheduledPushTaskBean task,
                                                                                        AgentBean agentBean,
                                                                                        UserAuthority executionUser,
                                                                                        String executionId,
                                                                                        List<PreparedDeliveryUnit> preparedUnits) {
        String threadId = "scheduled-gen-" + task.getId() + "-" + executionId;
        FineAgentSession session = FineAgentSession.builder()
                .sessionId(threadId)
                .userAuthority(executionUser)
                .userLocale(resolveExecutionLocale(executionUser))
                .agentId(task.getAgentId())
                .name(task.getTaskName())
                .build();
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        // These parameters tell the agent run that it is a scheduled task-stage run, and carry the
        // task and execution ids.
        parameters.put("run_scene", "SCHEDULED");
        parameters.put("scheduled_task_id", task.getId());
        parameters.put("scheduled_execution_id", executionId);
        parameters.put("scheduled_stage", "TASK");
        AgentInput input = AgentInput.builder()
                .query(task.getTaskPrompt())
                .sessionId(threadId)
                .userId(executionUser == null ? null : executionUser.getUserId())
                .parameters(parameters)
                .build();
        List<AgentCoreBridgeScheduledPushTarget> targets = new ArrayList<AgentCoreBridgeScheduledPushTarget>();
        for (PreparedDeliveryUnit preparedUnit : preparedUnits) {
            // Echoes the record id and the task name back to the bridge for each target.
            Map<String, Object> targetMetadata = new LinkedHashMap<String, Object>();
            targetMetadata.put("execution_record_id", preparedUnit.getRecordId());
            targetMetadata.put("task_name", task.getTaskName());
            targets.add(AgentCoreBridgeScheduledPushTarget.builder()
                    .targetId(preparedUnit.getUnit().getTargetId())
                    .threadId(preparedUnit.getTarget().getConversationId())
                    .queryId(preparedUnit.getRecordId())
                    .taskName(task.getTaskName())
                    .metadata(targetMetadata)
                    .build());
        }
        return AgentCoreBridgeScheduledPushExecuteRequest.builder()
                .taskId(task.getId())
                .taskName(task.getTaskName())
                .agentId(task.getAgentId())
                .executionId(executionId)
                .taskPrompt(task.getTaskPrompt())
                .conditionEnabled(Boolean.FALSE)
                .agentRunRequest(AgentCoreBridgeRunRequest.builder()
                        .agentBean(agentBean)
                        .input(input)
                        .session(session)
                        .queryId(UUID.randomUUID().toString())
                        .runScene(AgentRunScene.SCHEDULED)
                        .build())
                .targets(targets)
                .build();
    }

    /**
     * 重复检查前先补偿运行中的 bridge job，失败只记录日志。
     */
    private void compensateBeforeDuplicateCheck(String taskId) {
        try {
            // Catching here keeps a compensation failure from blocking execution; the duplicate
            // check then uses the records as they stand.
            compensationService.compensateRunningJobs();
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error(
                    "Compensate scheduled push jobs before duplicate check failed, taskId={}", taskId, ex);
        }
    }

    /**
     * 判断同一定时任务是否仍有本地 RUNNING 批次绑定 bridge job。
     */
    private boolean hasRunningBridgeJobForTask(String taskId) {
        // Only a batch that is RUNNING, belongs to this task and already has a bridge job id
        // blocks a new submission. A running batch without a job id is left for recovery to abort.
        List<ScheduledPushExecutionBatchBean> runningBatches = executionRecordService.findRunningBatches();
        if (runningBatches == null || runningBatches.isEmpty()) {
            return false;
        }
        for (ScheduledPushExecutionBatchBean batch : runningBatches) {
            if (batch != null
                    && batch.getStatus() == ScheduledPushExecutionStatus.RUNNING
                    && StringUtils.equals(taskId, batch.getTaskId())
                    && StringUtils.isNotBlank(batch.getBridgeJobId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建异步任务提交请求，附带回调配置。
     */
    private AgentCoreBridgeScheduledPushJobSubmitRequest buildScheduledPushJobSubmitRequest(ScheduledPushTaskBean task,
                                                                                           AgentBean agentBean,
                                                                                           UserAuthority executionUser,
                                                                                           String executionId,
                                                                                           List<PreparedDeliveryUnit> preparedUnits,
                                                                                           String batchId,
                                                                                           String callbackToken) {
        // The submit request gets each payload field copied from the execute request, so both
        // kinds of request carry the same content, and then gets the callback config added.
        AgentCoreBridgeScheduledPushExecuteRequest executeRequest = buildScheduledPushExecuteRequest(
                task, agentBean, executionUser, executionId, preparedUnits);
        AgentCoreBridgeScheduledPushJobSubmitRequest submitRequest = new AgentCoreBridgeScheduledPushJobSubmitRequest();
        submitRequest.setTaskId(executeRequest.getTaskId());
        submitRequest.setTaskName(executeRequest.getTaskName());
        submitRequest.setAgentId(executeRequest.getAgentId());
        submitRequest.setExecutionId(executeRequest.getExecutionId());
        submitRequest.setTaskPrompt(executeRequest.getTaskPrompt());
        submitRequest.setContentPrompt(executeRequest.getContentPrompt());
        submitRequest.setConditionPrompt(executeRequest.getConditionPrompt());
        submitRequest.setConditionEnabled(executeRequest.getConditionEnabled());
        submitRequest.setAgentRequest(executeRequest.getAgentRequest());
        submitRequest.setAgentRunRequest(executeRequest.getAgentRunRequest());
        submitRequest.setTargets(executeRequest.getTargets());
        submitRequest.setMetadata(executeRequest.getMetadata());

        Map<String, Object> callbackMetadata = new LinkedHashMap<>();
        // The callback echoes this batch id, which lets the callback side find the batch whose
        // stored token hash it must check.
        callbackMetadata.put("batch_id", batchId);

        submitRequest.setCallback(AgentCoreBridgeScheduledPushCallbackConfig.builder()
                .url(buildCallbackUrl())
                .token(callbackToken)
                .metadata(callbackMetadata)
                .build());
        return submitRequest;
    }

    /**
     * 构建当前节点对 bridge 暴露的异步回调地址。
     */
    private String buildCallbackUrl() {
        // Throws IllegalStateException when no address is configured; inside doExecuteTask this
        // becomes a batch FAILURE. Trailing slashes are stripped so the path joins with one slash:
        // "/ctx//" becomes "/ctx" followed by CALLBACK_PATH.
        String solbeRixAddress = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
        if (StringUtils.isBlank(solbeRixAddress)) {
            throw new IllegalStateException("SolbeRix address is required for scheduled push callback");
        }
        String normalized = solbeRixAddress.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized + CALLBACK_PATH;
    }

    /**
     * 生成一次异步回调的高随机 token。
     */
    private String generateCallbackToken() {
        // 32 random bytes encode to 43 URL-safe Base64 characters without padding, so the token
        // can be sent without escaping.
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * 使用 SHA-256 哈希 callback token，避免数据库保存明文。
     */
    private String hashCallbackToken(String token) {
        try {
            // SHA-256 always gives 32 bytes, so the stored value is 64 lowercase hex characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte item : bytes) {
                // String.format turns a negative byte into its unsigned value, so every byte gives
                // exactly two hex digits.
                builder.append(String.format("%02x", item));
            }
            return builder.toString();
        } catch (Exception ex) {
            // Any digest failure becomes an IllegalStateException; in doExecuteTask that happens
            // after submission but before the job id is stored.
            throw new IllegalStateException("Hash scheduled push callback token failed", ex);
        }
    }

    /**
     * Applies a finished bridge result to one batch. A null result marks every record and the
     * batch FAILURE. Otherwise the source query id is stored, the target results are indexed by
     * thread id, each prepared unit is settled on its own, and the batch status is then recomputed
     * from its records.
     */
    private void handleScheduledPushBridgeResult(ScheduledPushTaskBean task,
                                                 AgentCoreBridgeScheduledPushExecuteResult bridgeResult,
                                                 List<PreparedDeliveryUnit> preparedUnits,
                                                 Map<String, String> recordIdMap,
                                                 String batchId) {
        if (bridgeResult == null) {
            updateRunningExecutionStatus(recordIdMap, ScheduledPushExecutionStatus.FAILURE, "Scheduled push bridge returned empty result");
            executionRecordService.updateBatchStatus(batchId, ScheduledPushExecutionStatus.FAILURE, "Scheduled push bridge returned empty result");
            return;
        }
        updateBridgeSourceQueryIds(batchId, bridgeResult);
        FineLoggerFactory.getLogger().info("Scheduled push bridge execution result, taskId={}, queryStatus={}, replyStatus={}, targetCount={}, contentLength={}",
                task.getId(),
                bridgeResult.getQueryStatus(),
                bridgeResult.getReplyStatus(),
                bridgeResult.getTargets() == null ? 0 : bridgeResult.getTargets().size(),
                contentLength(bridgeResult.getContent()));
        // Keyed by thread id because each target was sent with its prepared conversation id as the
        // thread id.
        Map<String, AgentCoreBridgeScheduledPushTargetResult> targetResults = indexTargetResults(bridgeResult.getTargets());
        // One completion time is shared by all units of this result in the monitor logs.
        long completedAt = System.currentTimeMillis();
        for (PreparedDeliveryUnit preparedUnit : preparedUnits) {
            handlePreparedDeliveryResult(task, bridgeResult, targetResults, preparedUnit, completedAt);
        }
        executionRecordService.refreshBatchStatus(batchId);
    }

    /**
     * Settles one record. A missing target result and a non-SUCCESS send status both end the
     * record without delivery. On SUCCESS, the prepared strategy completes delivery with the
     * generated content, the filtered artifacts and the bridge source ids. Any exception marks
     * only this record FAILURE.
     */
    private void handlePreparedDeliveryResult(ScheduledPushTaskBean task,
                                              AgentCoreBridgeScheduledPushExecuteResult bridgeResult,
                                              Map<String, AgentCoreBridgeScheduledPushTargetResult> targetResults,
                                              PreparedDeliveryUnit preparedUnit,
                                              long completedAt) {
        DeliveryUnit unit = preparedUnit.getUnit();
        String recordId = preparedUnit.getRecordId();
        try {
            AgentCoreBridgeScheduledPushTargetResult targetResult = targetResults.get(preparedUnit.getTarget().getConversationId());
            if (targetResult == null) {
                executionRecordService.updateRunningStatus(recordId, ScheduledPushExecutionStatus.FAILURE, "Scheduled push bridge target result not found");
                recordMonitorLog(task, bridgeResult, preparedUnit, buildMissingTargetResult(unit, preparedUnit), completedAt);
                return;
            }
            if (!"SUCCESS".equals(targetResult.getSendStatus())) {
                // The record's status comes from resolveBridgeExecutionStatus, so an unclear
                // description or an unmet condition is not recorded as a plain failure.
                executionRecordService.updateRunningStatus(
                        recordId,
                        resolveBridgeExecutionStatus(bridgeResult, targetResult),
                        targetResult.getErrorMessage());
                recordMonitorLog(task, bridgeResult, preparedUnit, targetResult, completedAt);
                return;
            }
            List<String> deliveryArtifacts = resolveTargetResultArtifacts(targetResult);
            DeliveryContext context = buildDeliveryContext(task, unit, recordId, bridgeResult.getContent(), deliveryArtifacts,
                    null,
                    bridgeResult.getSourceThreadId(),
                    bridgeResult.getSourceRunId(),
                    bridgeResult.getSourceQueryId(),
                    true,
                    true);
            DeliveryResult deliveryResult = preparedUnit.getStrategy().completePreparedDelivery(context, preparedUnit.getTarget());
            // Only a SUCCESS send status becomes a SUCCESS record; every other delivery status
            // becomes FAILURE.
            executionRecordService.updateRunningStatus(
                    recordId,
                    toExecutionStatus(deliveryResult.getSendStatus()),
                    deliveryResult.getErrorMessage());
            // When the bridge succeeded but the local delivery failed, the bridge's target result
            // is overwritten, so the monitor log shows the delivery failure.
            if (deliveryResult.getSendStatus() != SendStatus.SUCCESS) {
                targetResult.setSendStatus(deliveryResult.getSendStatus().name());
                targetResult.setErrorMessage(deliveryResult.getErrorMessage());
            }
            recordMonitorLog(task, bridgeResult, preparedUnit, targetResult, completedAt);
            FineLoggerFactory.getLogger().info("Scheduled push delivery result, taskId={}, recordId={}, targetType={}, targetId={}, sendStatus={}, errorMessage={}",
                    task.getId(),
                    recordId,
                    unit.getTargetType(),
                    unit.getTargetId(),
                    deliveryResult.getSendStatus(),
                    deliveryResult.getErrorMessage());
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("Handle scheduled push delivery result failed, taskId={}, recordId={}, targetId={}",
                    task.getId(),
                    recordId,
                    unit.getTargetId(),
                    ex);
            executionRecordService.updateRunningStatus(recordId, ScheduledPushExecutionStatus.FAILURE, resolveErrorMessage(ex, EXECUTION_FAILED_MESSAGE));
        }
    }

    /**
     * Checks are made in order of priority. A reply status of "DESCRIPTION_NOT_CLEAR" wins even
     * when matched is false. Matched false, or a target send status of "SKIPPED", gives
     * CONDITION_NOT_MET. Anything else, such as a send status "FAILED" with matched null, gives
     * FAILURE.
     */
    private ScheduledPushExecutionStatus resolveBridgeExecutionStatus(AgentCoreBridgeScheduledPushExecuteResult bridgeResult,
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

    /**
     * Matched false means the source query was a condition query. Matched true or null stores the
     * id as the content query id.
     */
    private void updateBridgeSourceQueryIds(String batchId, AgentCoreBridgeScheduledPushExecuteResult bridgeResult) {
        if (bridgeResult == null) {
            return;
        }
        if (isBridgeConditionSourceQuery(bridgeResult)) {
            updateConditionQueryId(batchId, bridgeResult.getSourceQueryId());
            return;
        }
        updateContentQueryId(batchId, bridgeResult.getSourceQueryId());
    }

    /**
     * Package-private and static, so code in the same package can use this rule without an
     * instance.
     */
    static boolean isBridgeConditionSourceQuery(AgentCoreBridgeScheduledPushExecuteResult bridgeResult) {
        return bridgeResult != null && Boolean.FALSE.equals(bridgeResult.getMatched());
    }

    /**
     * Results that are null or have a blank thread id cannot be matched and are dropped; when two
     * results share a thread id, the later one wins. A null list gives an empty map, so every unit
     * then follows the not-found path.
     */
    private Map<String, AgentCoreBridgeScheduledPushTargetResult> indexTargetResults(List<AgentCoreBridgeScheduledPushTargetResult> results) {
        Map<String, AgentCoreBridgeScheduledPushTargetResult> resultMap =
                new LinkedHashMap<String, AgentCoreBridgeScheduledPushTargetResult>();
        if (results == null) {
            return resultMap;
        }
        for (AgentCoreBridgeScheduledPushTargetResult result : results) {
            if (result == null || StringUtils.isBlank(result.getThreadId())) {
                continue;
            }
            resultMap.put(result.getThreadId(), result);
        }
        return resultMap;
    }

    private DeliveryContext buildDeliveryContext(ScheduledPushTaskBean task,
                                                 DeliveryUnit unit,
                                                 String recordId,
                                                 String generatedContent,
                                                 List<String> artifacts,
                                                 List<AgentChatMessageData> chatHistory,
                                                 String sourceThreadId,
                                                 String sourceRunId,
                                                 String sourceQueryId,
                                                 boolean notifyUser,
                                                 boolean increaseUnread) {
        // Plain mapping of the arguments; the channel and target id come from the unit, not from
        // the prepared target.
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
     * Collects the paths of the non-null artifacts and then filters them; a null or empty artifact
     * list gives an empty list without logging.
     */
    private List<String> resolveTargetResultArtifacts(AgentCoreBridgeScheduledPushTargetResult targetResult) {
        if (targetResult == null || targetResult.getArtifacts() == null || targetResult.getArtifacts().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> artifactPaths = new ArrayList<String>();
        for (AgentCoreBridgeScheduledPushArtifact artifact : targetResult.getArtifacts()) {
            if (artifact != null) {
                artifactPaths.add(artifact.getPath());
            }
        }
        List<String> artifacts = normalizeSourceArtifacts(artifactPaths);
        if (!artifacts.isEmpty()) {
            FineLoggerFactory.getLogger().info("Scheduled push target result artifacts resolved, threadId={}, artifacts={}",
                    targetResult.getThreadId(),
                    artifacts);
        }
        return artifacts;
    }

    private List<String> normalizeSourceArtifacts(List<String> artifacts) {
        if (artifacts == null || artifacts.isEmpty()) {
            return Collections.emptyList();
        }
        // 筛选 绝对路径的
        // “/mnt/user-data/outputs/”
        LinkedHashSet<String> normalizedArtifacts = new LinkedHashSet<String>();
        // Blank paths are skipped; the set removes repeated paths but keeps the first-seen order.
        // For example, [" /mnt/user-data/outputs/a.pdf", "/mnt/user-data/outputs/a.pdf", "/tmp/b"]
        // becomes ["/mnt/user-data/outputs/a.pdf"].
        for (String artifact : artifacts) {
            if (StringUtils.isBlank(artifact)) {
                continue;
            }
            String normalizedArtifact = artifact.trim();
            if (normalizedArtifact.startsWith(USER_OUTPUTS_PATH_PREFIX)) {
                normalizedArtifacts.add(normalizedArtifact);
            }
        }
        return new ArrayList<String>(normalizedArtifacts);
    }

    /**
     * Writes one monitor entry for a target and links the record to it. A null service, task, unit
     * or target result skips both the log and the mapping.
     */
    private void recordMonitorLog(ScheduledPushTaskBean task,
                                  AgentCoreBridgeScheduledPushExecuteResult bridgeResult,
                                  PreparedDeliveryUnit preparedUnit,
                                  AgentCoreBridgeScheduledPushTargetResult targetResult,
                                  long completedAt) {
        if (scheduledPushMonitorLogService == null || task == null || preparedUnit == null || targetResult == null) {
            return;
        }
        // When the target id cannot be resolved to a user, the raw target id is used as both the
        // user id and the user name.
        UserAuthority targetAuthority = resolveTargetUserAuthority(preparedUnit.getTarget().getTargetId());
        String targetUserId = targetAuthority == null ? preparedUnit.getTarget().getTargetId() : targetAuthority.getUserId();
        String targetUserName = targetAuthority == null ? preparedUnit.getTarget().getTargetId() : targetAuthority.getUserName();
        long startedAt = resolveStartedAt(task, bridgeResult);
        scheduledPushMonitorLogService.recordTargetResult(
                preparedUnit.getRecordId(),
                task.getAgentId(),
                resolveAgentName(task),
                targetUserId,
                targetUserName,
                task.getTaskPrompt(),
                bridgeResult == null ? null : bridgeResult.getContent(),
                bridgeResult == null ? null : bridgeResult.getSourceRunId(),
                startedAt,
                completedAt,
                targetResult);
        // The record id is passed as both the record key and the monitor key, together with the
        // result's thread id.
        executionRecordService.updateTargetMonitorMapping(
                preparedUnit.getRecordId(),
                preparedUnit.getRecordId(),
                targetResult.getThreadId());
    }

    /**
     * Uses the prepared conversation id as the thread id, so the log entry lines up with the
     * target that was sent.
     */
    private AgentCoreBridgeScheduledPushTargetResult buildMissingTargetResult(DeliveryUnit unit,
                                                                             PreparedDeliveryUnit preparedUnit) {
        AgentCoreBridgeScheduledPushTargetResult result = new AgentCoreBridgeScheduledPushTargetResult();
        result.setTargetId(unit.getTargetId());
        result.setThreadId(preparedUnit.getTarget().getConversationId());
        result.setSendStatus(ScheduledPushExecutionStatus.FAILURE.name());
        result.setErrorMessage("Scheduled push bridge target result not found");
        return result;
    }

    /**
     * Recovers the start time from an execution id of the form task id, dash, milliseconds. For
     * task "t1", "t1-5000" gives 5000. A blank id, a different prefix or a non-numeric rest such
     * as "t1-x" all fall back to the current time.
     */
    private long resolveStartedAt(ScheduledPushTaskBean task, AgentCoreBridgeScheduledPushExecuteResult bridgeResult) {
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
     * The agent's name is used when it is not blank; otherwise the task name is used as the
     * monitor's agent name.
     */
    private String resolveAgentName(ScheduledPushTaskBean task) {
        AgentBean agentBean = agentService.getAgentById(task.getAgentId());
        if (agentBean != null && StringUtils.isNotBlank(agentBean.getName())) {
            return agentBean.getName();
        }
        return task.getTaskName();
    }

    /**
     * Lookup failures are logged at info level and treated as an unknown user, so monitor logging
     * goes on.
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
     * Applies the same status and message to every record created in this execution, in creation
     * order.
     */
    private void updateRunningExecutionStatus(Map<String, String> recordIdMap,
                                              ScheduledPushExecutionStatus status,
                                              String errorMessage) {
        for (String recordId : recordIdMap.values()) {
            executionRecordService.updateRunningStatus(recordId, status, errorMessage);
        }
    }

    private ScheduledPushExecutionStatus toExecutionStatus(SendStatus sendStatus) {
        return sendStatus == SendStatus.SUCCESS ? ScheduledPushExecutionStatus.SUCCESS : ScheduledPushExecutionStatus.FAILURE;
    }

    /**
     * Only ONCE tasks are finished: the status becomes COMPLETED, the update time is set, the task
     * is saved and its job is cancelled. The passed-in task object itself is changed.
     */
    private void finishOnceTask(ScheduledPushTaskBean task) {
        if (task.getPushFrequency() != PushFrequency.ONCE) {
            return;
        }
        task.setStatus(TaskStatus.COMPLETED);
        task.setUpdatedAt(System.currentTimeMillis());
        taskRepo.update(task);
        unscheduleTask(task.getId());
    }

    /**
     * The run uses the task creator's authority when a creator is set; otherwise it uses an admin
     * authority.
     */
    private UserAuthority resolveExecutionUser(ScheduledPushTaskBean task) {
        if (StringUtils.isNotBlank(task.getCreatedBy())) {
            return UserAuthorityUtil.constructUserByUserId(task.getCreatedBy());
        }
        return UserAuthorityUtil.constructAdminAuthority();
    }

    /**
     * A null user, a missing service, a null locale or an exception all fall back to Locale.CHINA.
     */
    private java.util.Locale resolveExecutionLocale(UserAuthority executionUser) {
        if (executionUser == null || languageService == null) {
            return java.util.Locale.CHINA;
        }
        try {
            Locale locale = languageService.resolveLocale(executionUser, null);
            return locale == null ? Locale.CHINA : locale;
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Resolve scheduled push execution locale failed, fallback to zh_CN");
            return Locale.CHINA;
        }
    }

    /**
     * A published agent is preferred, with any agent of that id as the fallback; when neither
     * exists it throws.
     */
    private AgentBean resolveExecutableAgent(String agentId) {
        AgentBean agentBean = agentService.getPublishedAgentById(agentId);
        if (agentBean == null) {
            agentBean = agentService.getAgentById(agentId);
        }
        if (agentBean == null) {
            throw new IllegalArgumentException("Agent not found: " + agentId);
        }
        return agentBean;
    }

    /**
     * IM keys include the binding id, so one user on two IM bindings gets two records. User u1
     * gives "PLATFORM:u1" or "IM:b1:u1". Units with equal keys share one map slot, and only the
     * first one gets a record.
     */
    private String buildUnitKey(DeliveryUnit unit) {
        if (unit.getChannel().getType() == ChannelType.IM) {
            return unit.getChannel().getType() + ":" + unit.getChannel().getBindingId() + ":" + unit.getTargetId();
        }
        return unit.getChannel().getType() + ":" + unit.getTargetId();
    }

    /**
     * Used only for logging, so null content counts as length 0.
     */
    private int contentLength(String content) {
        return content == null ? 0 : content.length();
    }

    /**
     * A blank message is treated like no message, so the stored error is never blank.
     */
    private String resolveErrorMessage(Exception ex, String fallback) {
        if (ex != null && !StringUtils.isBlank(ex.getMessage())) {
            return ex.getMessage();
        }
        return fallback;
    }

    /**
     * One delivery to one user through one channel; both fields are fixed at construction.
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

        /**
         * Only IM channels report a binding id; a platform unit stores null.
         */
        private String getChannelBindingId() {
            return channel.getType() == ChannelType.IM ? channel.getBindingId() : null;
        }

        /**
         * Only IM channels report the IM channel type string; a platform unit stores null.
         */
        private String getChannelType() {
            return channel.getType() == ChannelType.IM ? channel.getChannelType() : null;
        }

        /**
         * PLATFORM channels always map to PLATFORM_USER. For IM channels the type string is
         * matched without regard to case, so "feishu" gives FEISHU_USER. An unknown type, or a
         * null one (the literal's equalsIgnoreCase returns false), gives IM_CHANNEL.
         */
        private TargetType getTargetType() {
            if (channel.getType() == ChannelType.PLATFORM) {
                /**
                 * 智能问答
                 */
                return TargetType.PLATFORM_USER;
            }
            String channelType = channel.getChannelType();
            if ("WECOM".equalsIgnoreCase(channelType)) {
                return TargetType.WECOM_USER;
            } else if ("FEISHU".equalsIgnoreCase(channelType)) {
                return TargetType.FEISHU_USER;
            } else if ("DINGTALK".equalsIgnoreCase(channelType)) {
                return TargetType.DINGTALK_USER;
            } else if ("TEAMS".equalsIgnoreCase(channelType)) {
                return TargetType.TEAMS_USER;
            } else if ("TELEGRAM".equalsIgnoreCase(channelType)) {
                return TargetType.TELEGRAM_USER;
            }
            return TargetType.IM_CHANNEL;
        }
    }

    /**
     * Pairs a unit with its execution record id, the strategy that prepared it and the prepared
     * target, so result handling can finish delivery on the same target.
     */
    private static class PreparedDeliveryUnit {
        private final DeliveryUnit unit;
        private final String recordId;
        private final PreparedPushDeliveryStrategy strategy;
        private final DeliveryTarget target;

        private PreparedDeliveryUnit(DeliveryUnit unit,
                                     String recordId,
                                     PreparedPushDeliveryStrategy strategy,
                                     DeliveryTarget target) {
            this.unit = unit;
            this.recordId = recordId;
            this.strategy = strategy;
            this.target = target;
        }

        private DeliveryUnit getUnit() {
            return unit;
        }

        private String getRecordId() {
            return recordId;
        }

        private PreparedPushDeliveryStrategy getStrategy() {
            return strategy;
        }

        private DeliveryTarget getTarget() {
            return target;
        }
    }

}
