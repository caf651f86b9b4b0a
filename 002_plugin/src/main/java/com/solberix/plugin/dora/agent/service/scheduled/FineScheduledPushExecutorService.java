/*
 * Registers scheduled push tasks with the schedule service, runs each trigger as one asynchronous
 * bridge job, and recovers state after a restart. Each ACTIVE task is committed as a
 * ScheduledPushJob whose job name and Quartz trigger identity both come from the task id, with
 * either a cron or a fixed-interval trigger. On each trigger, executeTask holds a per-task lock
 * and expands the task's channels and users into deduplicated delivery units. It then writes one
 * batch plus one target record per unit, prepares a conversation for each target, and submits a
 * single job carrying a callback URL and a random token, whose SHA-256 hash is saved on the batch.
 * Submission failures mark the records and the batch FAILURE, and ONCE tasks are marked COMPLETED
 * and unscheduled after a run. recoverStaleRunningRecords aborts RUNNING batches that never
 * received a bridge job id, and recoverAllActiveTasks re-commits the ACTIVE tasks the repository
 * returns.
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
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushCallbackConfig;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushExecuteRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushJobSubmitRequest;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushJobSubmitResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeScheduledPushTarget;
import com.solberix.plugin.dora.agent.service.datacenter.DcScheduleService;
import com.solberix.plugin.dora.agent.service.language.UserLanguageConfigService;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.DeliveryContext;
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
 * 定时推送执行服务实现。
 */
@AutoBind
public class FineScheduledPushExecutorService implements ScheduledPushExecutorService {

    /**
     * Prefix for the schedule job name, which buildTrigger also uses as the trigger identity, so
     * commit and cancel address the same entry by task id alone.
     */
    private static final String JOB_NAME_PREFIX = "DORA_PUSH_TASK_";
    /**
     * Prefix for the per-task lock shared by executeTask and stale-record recovery, so recovery
     * never aborts records of a run that currently holds that task's lock.
     */
    private static final String RUNNING_LOCK_PREFIX = "DORA_SCHEDULED_PUSH_RUNNING_";
    /**
     * Single lock name for the whole recovery pass, so when one caller already holds it, other
     * callers skip the pass instead of running it in parallel.
     */
    private static final String RECOVER_RUNNING_LOCK = "DORA_SCHEDULED_PUSH_RECOVER_RUNNING";
    /**
     * Error text written to RUNNING records that had no bridge job when recovery found them.
     */
    private static final String STALE_RUNNING_ABORT_MESSAGE = "Scheduled push execution was interrupted by service restart";
    /**
     * Fallback error text used when a submission exception carries no message or only a blank one.
     */
    private static final String EXECUTION_FAILED_MESSAGE = "Scheduled push execution failed";
    /**
     * Path appended to the configured base address to form the callback URL sent to the bridge.
     */
    private static final String CALLBACK_PATH = "/external/api/scheduled/push/jobs/callback";
    /**
     * One shared generator, used only for callback tokens.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final ScheduledPushTaskRepo taskRepo;
    private final ScheduledPushExecutionRecordService executionRecordService;

    private final DcScheduleService dcScheduleService;

    private final AgentService agentService;

    private final PreparedPushDeliveryStrategyRegistry strategyRegistry;

    private final ConversationFindUserService conversationFindUserService;

    private final AgentCoreBridgeConnector bridgeConnector;

    private final UserLanguageConfigService languageService;

    private final ScheduledPushJobCompensationService compensationService;

    /**
     * Looks up every collaborator once, when the instance is built, and keeps it in a final field
     * for all later calls.
     */
    public FineScheduledPushExecutorService() {
        this.taskRepo = ConversationContext.getBean(ScheduledPushTaskRepo.class);
        this.executionRecordService = ConversationContext.getBean(ScheduledPushExecutionRecordService.class);
        this.dcScheduleService = ConversationContext.getBean(DcScheduleService.class);
        this.agentService = ConversationContext.getBean(AgentService.class);
        this.strategyRegistry = ConversationContext.getBean(PreparedPushDeliveryStrategyRegistry.class);
        this.conversationFindUserService = ConversationContext.getBean(ConversationFindUserService.class);
        this.bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);
        this.languageService = ConversationContext.getBean(UserLanguageConfigService.class);
        this.compensationService = ConversationContext.getBean(ScheduledPushJobCompensationService.class);
    }

    /**
     * Ignores null tasks, tasks with a blank id and tasks that are not ACTIVE, so only ACTIVE
     * tasks reach commit. A cron expression that cannot be parsed makes buildTrigger throw before
     * commit is called.
     */
    @Override
    public void scheduleTask(ScheduledPushTaskBean task) {
        if (task == null || StringUtils.isBlank(task.getId())) {
            return;
        }
        if (task.getStatus() != TaskStatus.ACTIVE) {
            return;
        }
        dcScheduleService.commit(buildJobName(task.getId()), ScheduledPushJob.class, buildTrigger(task));
    }

    /**
     * Cancels by the derived job name, so callers need only the task id; a blank id is ignored.
     */
    @Override
    public void unscheduleTask(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        dcScheduleService.cancel(buildJobName(taskId));
    }

    /**
     * Always cancels the existing entry first, so a task that is no longer ACTIVE ends up with no
     * schedule, and an ACTIVE one is committed again with its current trigger settings.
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
     * Entry point for a fired trigger. If the task's running lock is already held, this trigger is
     * dropped, not queued, so overlapping fires of one task produce at most one submission at a
     * time.
     */
    @Override
    public void executeTask(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            FineLoggerFactory.getLogger().error("Scheduled push async submission skipped because taskId is blank");
            return;
        }

        String lockName = buildRunningLockName(taskId);
        if (!LockUtil.tryLock(lockName)) {
            FineLoggerFactory.getLogger().info("Skip scheduled push async submission because task trigger is already running, taskId={}", taskId);
            return;
        }
        try {
            doExecuteTask(taskId);
        } finally {
            // Released in finally, so an exception thrown from doExecuteTask, for example when the
            // agent is not found, still frees the lock for the next trigger.
            LockUtil.unlock(lockName);
        }
    }

    /**
     * 异步提交一条定时推送任务。
     */
    private void doExecuteTask(String taskId) {
        // Reloads the task rather than trusting caller state, so a task deleted or deactivated
        // after scheduling is skipped at fire time.
        ScheduledPushTaskBean task = taskRepo.findById(taskId);
        if (task == null) {
            FineLoggerFactory.getLogger().error("Scheduled push task not found, taskId={}", taskId);
            return;
        }
        if (task.getStatus() != TaskStatus.ACTIVE) {
            FineLoggerFactory.getLogger().info("Skip inactive scheduled push task, taskId={}, status={}", taskId, task.getStatus());
            return;
        }
        // Compensation runs first so that the duplicate check below sees the batch statuses left
        // by compensateRunningJobs. A failure there is only logged, and the check still runs on
        // the current records.
        compensateBeforeDuplicateCheck(taskId);
        // Only RUNNING batches that already have a bridge job id block a new run. Batches without
        // a job id are handled by stale-record recovery instead.
        if (hasRunningBridgeJobForTask(taskId)) {
            FineLoggerFactory.getLogger().info("Skip scheduled push async submission because previous async job is still running, taskId={}", taskId);
            return;
        }

        // Resolved outside the try block, so a missing agent throws straight out of executeTask:
        // no batch is created, and a ONCE task is not marked completed.
        AgentBean agentBean = resolveExecutableAgent(task.getAgentId());
        FineLoggerFactory.getLogger().info("Scheduled push async submission started, taskId={}, agentId={}, taskType={}, frequency={}",
                task.getId(), task.getAgentId(), task.getTaskType(), task.getPushFrequency());
        List<DeliveryUnit> effectiveUnits = resolveEffectiveDeliveryUnits(task);
        FineLoggerFactory.getLogger().info("Scheduled push delivery units resolved, taskId={}, unitCount={}",
                task.getId(), effectiveUnits.size());
        // With no units there is nothing to record, yet a ONCE task is still completed here,
        // because the finally block below is not reached on this path.
        if (effectiveUnits.isEmpty()) {
            FineLoggerFactory.getLogger().info("Scheduled push async submission skipped because no effective delivery unit, taskId={}", task.getId());
            finishOnceTask(task);
            return;
        }

        // Both maps are keyed by unit key and filled in the same loop, in insertion order, so
        // every key in recordIdMap also has a unit in unitMap.
        Map<String, DeliveryUnit> unitMap = new LinkedHashMap<>();
        Map<String, String> recordIdMap = new LinkedHashMap<>();
        long executionTime = System.currentTimeMillis();
        String batchId = null;
        String submittedJobId = null;

        try {
            batchId = executionRecordService.createExecutionBatch(task.getId(), executionTime, task.getTaskPrompt());
            for (DeliveryUnit unit : effectiveUnits) {
                String unitKey = buildUnitKey(unit);
                // Skips a unit whose key was already seen. For example, user u1 listed twice on
                // the platform channel yields the key PLATFORM:u1 once, and so only one target
                // record.
                if (unitMap.containsKey(unitKey)) {
                    continue;
                }
                unitMap.put(unitKey, unit);
                String recordId = executionRecordService.createExecutionTarget(
                        batchId, task.getId(), unit.getTargetType(), unit.getTargetId(),
                        unit.getChannelBindingId(), unit.getChannelType());
                recordIdMap.put(unitKey, recordId);
                FineLoggerFactory.getLogger().info("Scheduled push execution target created, taskId={}, batchId={}, recordId={}, targetType={}, targetId={}",
                        task.getId(), batchId, recordId, unit.getTargetType(), unit.getTargetId());
            }

            FineLoggerFactory.getLogger().info("Scheduled push async job submission preparing, taskId={}, prompt={}",
                    task.getId(), task.getTaskPrompt());
            // Example: task t1 run at millisecond 1000 gives executionId t1-1000. The same id goes
            // into the bridge request and into the generated thread id.
            String executionId = task.getId() + "-" + executionTime;
            List<PreparedDeliveryUnit> preparedUnits = prepareDeliveryUnits(task, unitMap, recordIdMap);
            // Reaching here means every record already failed during preparation, either because
            // no strategy was found or because prepareTarget threw. The batch is then refreshed
            // from those records, and no job is sent.
            if (preparedUnits.isEmpty()) {
                FineLoggerFactory.getLogger().info("Scheduled push async job submission skipped because no target conversation is prepared, taskId={}",
                        task.getId());
                executionRecordService.refreshBatchStatus(batchId);
                return;
            }

            // The plain token travels only in the submit request. Only its hash is stored, through
            // updateBridgeJobSubmission below.
            String callbackToken = generateCallbackToken();
            AgentCoreBridgeScheduledPushJobSubmitResult submitResult = bridgeConnector.submitScheduledPushJob(
                    buildScheduledPushJobSubmitRequest(
                            task, agentBean, resolveExecutionUser(task), executionId, preparedUnits, batchId, callbackToken));
            // A missing result or a blank job id is turned into an exception, so the catch block
            // marks the batch FAILURE instead of leaving it RUNNING with no job bound to it.
            if (submitResult == null || StringUtils.isBlank(submitResult.getJobId())) {
                throw new IllegalStateException("Scheduled push bridge returned empty async job id");
            }
            submittedJobId = submitResult.getJobId();
            // Falls back to the local clock when the bridge omits its own submit time.
            long submittedAt = submitResult.getSubmittedAt() == null ? System.currentTimeMillis() : submitResult.getSubmittedAt();
            executionRecordService.updateBridgeJobSubmission(
                    batchId, submittedJobId, submitResult.getExecutionId(), submittedAt, hashCallbackToken(callbackToken));
            FineLoggerFactory.getLogger().info("Scheduled push async job submitted, taskId={}, batchId={}, jobId={}, executionId={}, status={}",
                    task.getId(), batchId, submittedJobId, submitResult.getExecutionId(), submitResult.getStatus());
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().error("Scheduled push async submission failed, taskId={}", task.getId(), ex);
            // Passes every record id of the batch, including ones already marked FAILURE during
            // preparation, with the exception message or the fallback text.
            updateRunningExecutionStatus(recordIdMap, ScheduledPushExecutionStatus.FAILURE,
                    resolveErrorMessage(ex, EXECUTION_FAILED_MESSAGE));
            // batchId is still null when createExecutionBatch itself threw, so in that case there
            // is no batch status to update.
            if (batchId != null) {
                executionRecordService.updateBatchStatus(batchId, ScheduledPushExecutionStatus.FAILURE,
                        resolveErrorMessage(ex, EXECUTION_FAILED_MESSAGE));
            }
        } finally {
            // Runs after a successful submission, after a failure, and after the early return for
            // no prepared targets, so a ONCE task is retired after any of those outcomes.
            finishOnceTask(task);
            FineLoggerFactory.getLogger().info("Scheduled push async submission finished, taskId={}", task.getId());
        }
    }

    /**
     * 回收进程中断遗留的 RUNNING 记录。
     *
     * <p>先补偿已绑定 bridge job 的批次，再将未绑定 bridge job 的 RUNNING 批次按任务中止。
     */
    @Override
    public void recoverStaleRunningRecords() {
        // Skips the whole pass if another caller holds the recovery lock.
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
     * Compensation runs first, so batches bound to a bridge job are handled there. The loop below
     * then selects only RUNNING batches with a blank bridge job id.
     */
    private void recoverStaleRunningRecordsWithLock() {
        compensationService.compensateRunningJobs();
        List<ScheduledPushExecutionBatchBean> runningBatches = executionRecordService.findRunningBatches();
        if (runningBatches == null || runningBatches.isEmpty()) {
            return;
        }

        // Collects task ids into an ordered set, so abortRunningRecordsByTaskId is called once per
        // task even when one task has several stale batches.
        LinkedHashSet<String> taskIds = new LinkedHashSet<>();
        for (ScheduledPushExecutionBatchBean batch : runningBatches) {
            if (batch != null && StringUtils.isBlank(batch.getBridgeJobId()) && StringUtils.isNotBlank(batch.getTaskId())) {
                taskIds.add(batch.getTaskId());
            }
        }
        int updateCount = 0;
        for (String taskId : taskIds) {
            String runningLockName = buildRunningLockName(taskId);
            // A held running lock means executeTask may be creating records for that task right
            // now. Such a task is skipped this pass instead of having its live records aborted.
            if (!LockUtil.tryLock(runningLockName)) {
                FineLoggerFactory.getLogger().info(
                        "Skip recovering scheduled push running records because task is locked, taskId={}", taskId);
                continue;
            }
            try {
                // Adds up the record counts returned per task, only so the total can be logged.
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
     * 重新调度全部 ACTIVE 任务。
     */
    @Override
    public void recoverAllActiveTasks() {
        // Scheduling failures are caught per task, so one bad cron expression or interval unit
        // does not stop the remaining tasks from being re-registered.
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
     * 构建 Quartz 触发器。
     */
    private Trigger buildTrigger(ScheduledPushTaskBean task) {
        // Interval tasks use a simple trigger only when no cron expression is set. Every other
        // case, including an INTERVAL task that has a cron expression, is parsed as cron.
        if (task.getPushFrequency() == PushFrequency.INTERVAL && StringUtils.isBlank(task.getCronExpression())) {
            return buildIntervalTrigger(task);
        }

        return TriggerBuilder.newTrigger()
                .withIdentity(buildJobName(task.getId()))
                .withSchedule(CronScheduleBuilder.cronSchedule(task.getCronExpression()))
                .build();
    }

    /**
     * 构建分钟级或小时级固定间隔的 Quartz 触发器。
     */
    private Trigger buildIntervalTrigger(ScheduledPushTaskBean task) {
        // Fires repeatedly with no end. For example, unit MINUTE with value 15 fires every 15
        // minutes, and unit HOUR with value 2 fires every 2 hours.
        SimpleScheduleBuilder scheduleBuilder = SimpleScheduleBuilder.simpleSchedule()
                .repeatForever();
        if (task.getIntervalUnit() == IntervalUnit.MINUTE) {
            scheduleBuilder = scheduleBuilder.withIntervalInMinutes(task.getIntervalValue());
        } else if (task.getIntervalUnit() == IntervalUnit.HOUR) {
            scheduleBuilder = scheduleBuilder.withIntervalInHours(task.getIntervalValue());
        } else {
            // Any other unit, including null, is rejected here, so scheduleTask throws and the
            // task is not committed.
            throw new IllegalArgumentException("intervalUnit only supports MINUTE and HOUR");
        }
        return TriggerBuilder.newTrigger()
                .withIdentity(buildJobName(task.getId()))
                .withSchedule(scheduleBuilder)
                .build();
    }

    /**
     * 计算任务对应的 Quartz Job 名称。
     */
    private String buildJobName(String taskId) {
        // Example: task t1 gives the job name DORA_PUSH_TASK_t1.
        return JOB_NAME_PREFIX + taskId;
    }

    /**
     * 计算单次执行互斥锁名称。
     */
    private String buildRunningLockName(String taskId) {
        // Example: task t1 gives the lock name DORA_SCHEDULED_PUSH_RUNNING_t1, the same name used
        // by executeTask and by recovery.
        return RUNNING_LOCK_PREFIX + taskId;
    }

    /**
     * 计算本次应该投递到哪些接收单元。
     */
    private List<DeliveryUnit> resolveEffectiveDeliveryUnits(ScheduledPushTaskBean task) {
        // The opt-out set is built once and shared by every channel, so an opted-out user is
        // excluded from all channels. Channels with a null entry or a null type are skipped, and
        // types other than PLATFORM and IM add nothing.
        LinkedHashSet<String> optedOutUserIds = new LinkedHashSet<>(task.safeOptedOutUserIds());

        List<DeliveryUnit> units = new ArrayList<>();
        for (PushChannel channel : task.safeChannels()) {
            if (channel == null || channel.getType() == null) {
                continue;
            }
            if (channel.getType() == ChannelType.PLATFORM) {
                units.addAll(resolvePlatformDeliveryUnits(channel, task.safeUserIds(), optedOutUserIds, task.getId()));
            } else if (channel.getType() == ChannelType.IM) {
                units.addAll(resolveImDeliveryUnits(channel, task.safeUserIds(), optedOutUserIds, task.getId()));
            }
        }
        return units;
    }

    /**
     * 重复检查前先补偿运行中的 bridge job，失败只记录日志。
     */
    private void compensateBeforeDuplicateCheck(String taskId) {
        // Wraps compensateRunningJobs so that any exception from it is logged instead of aborting
        // the trigger.
        try {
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
        // Checks the status as well as the task id, so a batch in any other status is ignored even
        // if the lookup returns it.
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
     * 展开 IM 渠道的接收单元。
     */
    private List<DeliveryUnit> resolveImDeliveryUnits(PushChannel channel,
                                                      List<String> userIds,
                                                      LinkedHashSet<String> optedOutUserIds,
                                                      String taskId) {
        // An IM channel without a binding id produces no units. Otherwise, IM channels expand
        // exactly like platform channels, and are told apart later by the unit key and the target
        // type.
        if (StringUtils.isBlank(channel.getBindingId())) {
            FineLoggerFactory.getLogger().info("Skip IM scheduled push channel because bindingId is blank, taskId={}", taskId);
            return Collections.emptyList();
        }
        return resolvePlatformDeliveryUnits(channel, userIds, optedOutUserIds, taskId);
    }

    /**
     * 展开平台渠道的接收单元。
     */
    private List<DeliveryUnit> resolvePlatformDeliveryUnits(PushChannel channel,
                                                            List<String> userIds,
                                                            LinkedHashSet<String> optedOutUserIds,
                                                            String taskId) {
        // An explicit user list takes precedence. Only when it is empty does the code fall back to
        // the users returned by findIntelligentQaUsers. Blank ids and opted-out ids are dropped on
        // both paths.
        if (!userIds.isEmpty()) {
            List<DeliveryUnit> units = new ArrayList<>();
            for (String userId : userIds) {
                if (StringUtils.isNotBlank(userId) && !optedOutUserIds.contains(userId)) {
                    units.add(new DeliveryUnit(channel, userId));
                }
            }
            return units;
        }

        // A null or empty result is treated as "no recipients" for this channel, not as an error.
        List<User> users = conversationFindUserService.findIntelligentQaUsers();
        if (users == null || users.isEmpty()) {
            FineLoggerFactory.getLogger().info("No intelligent qa users found for scheduled push task, taskId={}", taskId);
            return Collections.emptyList();
        }
        List<DeliveryUnit> units = new ArrayList<>();
        for (User user : users) {
            if (user == null || StringUtils.isBlank(user.getId())) {
                continue;
            }
            if (!optedOutUserIds.contains(user.getId())) {
                units.add(new DeliveryUnit(channel, user.getId()));
            }
        }
        return units;
    }

    /**
     * 更新批次条件查询 ID。
     */
    private void updateConditionQueryId(String batchId, String queryId) {
        executionRecordService.updateConditionQueryId(batchId, queryId);
    }

    /**
     * 更新批次内容查询 ID。
     */
    private void updateContentQueryId(String batchId, String queryId) {
        executionRecordService.updateContentQueryId(batchId, queryId);
    }

    /**
     * 前置准备所有投递目标，准备失败的记录直接标记为失败。
     */
    private List<PreparedDeliveryUnit> prepareDeliveryUnits(ScheduledPushTaskBean task,
                                                            Map<String, DeliveryUnit> unitMap,
                                                            Map<String, String> recordIdMap) {
        // Iterates recordIdMap so that each prepared unit keeps its record id. A per-unit failure
        // is written to that record and the loop moves on, so one bad target never blocks the
        // others.
        List<PreparedDeliveryUnit> preparedUnits = new ArrayList<>();
        for (Map.Entry<String, String> entry : recordIdMap.entrySet()) {
            DeliveryUnit unit = unitMap.get(entry.getKey());
            if (unit == null) {
                continue;
            }
            PreparedPushDeliveryStrategy strategy = strategyRegistry.resolve(unit.getChannel());
            // A channel with no registered strategy cannot be prepared, so its record is failed
            // immediately.
            if (strategy == null) {
                executionRecordService.updateStatus(entry.getValue(),
                        ScheduledPushExecutionStatus.FAILURE, "Prepared delivery strategy not found");
                continue;
            }
            try {
                // Only the target is prepared at this stage. Content, chat history and source ids
                // are null, artifacts are empty, and both the user-notification flag and the
                // unread-count flag are set to true.
                DeliveryContext context = buildDeliveryContext(
                        task,
                        unit,
                        entry.getValue(),
                        null,
                        Collections.emptyList(),
                        null,
                        null,
                        null,
                        null,
                        true,
                        true);
                DeliveryTarget target = strategy.prepareTarget(context);
                // The prepared conversation id is stored on the record and reused below as the
                // thread id of the bridge target.
                executionRecordService.updateTargetBridgeThreadId(entry.getValue(), target.getConversationId());
                preparedUnits.add(new PreparedDeliveryUnit(unit, entry.getValue(), strategy, target));
            } catch (Exception ex) {
                FineLoggerFactory.getLogger().error(
                        "Prepare scheduled push delivery target failed, taskId={}, recordId={}, targetId={}",
                        task.getId(), entry.getValue(), unit.getTargetId(), ex);
                // Stores the exception's own message, which may be null; unlike the batch-level
                // failure, this path applies no fallback text.
                executionRecordService.updateStatus(entry.getValue(),
                        ScheduledPushExecutionStatus.FAILURE, ex.getMessage());
            }
        }
        return preparedUnits;
    }

    /**
     * 构建提交给 bridge 的执行请求。
     */
    private AgentCoreBridgeScheduledPushExecuteRequest buildScheduledPushExecuteRequest(ScheduledPushTaskBean task,
                                                                                         AgentBean agentBean,
                                                                                         UserAuthority executionUser,
                                                                                         String executionId,
                                                                                         List<PreparedDeliveryUnit> preparedUnits) {
        // Example: task t1 with executionId t1-1000 gives the thread id scheduled-gen-t1-t1-1000,
        // so the task id appears twice. The same thread id serves as both the session id and the
        // input session id.
        String threadId = "scheduled-gen-" + task.getId() + "-" + executionId;
        FineAgentSession session = FineAgentSession.builder()
                .sessionId(threadId)
                .userAuthority(executionUser)
                .userLocale(resolveExecutionLocale(executionUser))
                .agentId(task.getAgentId())
                .name(task.getTaskName())
                .build();
        // These parameters mark the run as a scheduled run at the TASK stage and carry the task
        // and execution ids with it.
        Map<String, Object> parameters = new LinkedHashMap<>();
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

        // Each target carries its execution record id twice, once as queryId and once as
        // execution_record_id in the metadata, next to the target conversation id.
        List<AgentCoreBridgeScheduledPushTarget> targets = new ArrayList<>();
        for (PreparedDeliveryUnit preparedUnit : preparedUnits) {
            Map<String, Object> targetMetadata = new LinkedHashMap<>();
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

        // Conditions are always disabled here. The agent run request receives a fresh random UUID
        // as its queryId on every call.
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
     * 构建异步任务提交请求，附带回调配置。
     */
    private AgentCoreBridgeScheduledPushJobSubmitRequest buildScheduledPushJobSubmitRequest(ScheduledPushTaskBean task,
                                                                                           AgentBean agentBean,
                                                                                           UserAuthority executionUser,
                                                                                           String executionId,
                                                                                           List<PreparedDeliveryUnit> preparedUnits,
                                                                                           String batchId,
                                                                                           String callbackToken) {
        // Copies the execute request field by field into the submit request, then adds the
        // callback settings: the URL, the plain token, and the batch id in the callback metadata.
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
        // A blank configured base address fails the whole submission, because the bridge could not
        // call back.
        String solbeRixAddress = SolbeRixAddressConfig.getInstance().getSolbeRixAddress();
        if (StringUtils.isBlank(solbeRixAddress)) {
            throw new IllegalStateException("SolbeRix address is required for scheduled push callback");
        }
        String normalized = solbeRixAddress.trim();
        // Strips every trailing slash, so a base of X// becomes X, and the result is X followed by
        // CALLBACK_PATH with no doubled slash.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized + CALLBACK_PATH;
    }

    /**
     * 生成一次异步回调的高随机 token。
     */
    private String generateCallbackToken() {
        // 32 random bytes give 43 Base64 URL-safe characters without padding, so the token can be
        // placed in a URL unchanged.
        byte[] bytes = new byte[32];
        SECURE_RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * 使用 SHA-256 哈希 callback token，避免数据库保存明文。
     */
    private String hashCallbackToken(String token) {
        // The 32-byte digest becomes 64 lowercase hex characters. A negative byte such as -1 is
        // formatted as ff, because the formatter treats a Byte as unsigned in hex.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(token.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte item : bytes) {
                builder.append(String.format("%02x", item));
            }
            return builder.toString();
        } catch (Exception ex) {
            // Wraps any digest failure in an unchecked exception, which the submission catch block
            // in doExecuteTask then records as a failure.
            throw new IllegalStateException("Hash scheduled push callback token failed", ex);
        }
    }

    /**
     * 构建投递上下文。
     */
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
        // Copies the channel and the target id from the unit. All other fields are passed straight
        // through from the arguments.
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
     * 批量更新仍处于运行中的执行记录状态，避免中途失败后留下悬空的 RUNNING 记录。
     */
    private void updateRunningExecutionStatus(Map<String, String> recordIdMap,
                                              ScheduledPushExecutionStatus status,
                                              String errorMessage) {
        // Uses only the record ids, in the order they were created.
        for (String recordId : recordIdMap.values()) {
            executionRecordService.updateRunningStatus(recordId, status, errorMessage);
        }
    }

    /**
     * 单次任务在执行完成后自动结束。
     */
    private void finishOnceTask(ScheduledPushTaskBean task) {
        // Only ONCE tasks are retired. The status is saved before the schedule entry is cancelled,
        // and the object passed in is mutated as well.
        if (task.getPushFrequency() != PushFrequency.ONCE) {
            return;
        }
        task.setStatus(TaskStatus.COMPLETED);
        task.setUpdatedAt(System.currentTimeMillis());
        taskRepo.update(task);
        unscheduleTask(task.getId());
    }

    /**
     * 以任务创建人身份执行，创建人缺失时使用管理员身份。
     */
    private UserAuthority resolveExecutionUser(ScheduledPushTaskBean task) {
        // A non-blank creator id is used as the identity that runs the agent. Otherwise an admin
        // authority is built.
        if (StringUtils.isNotBlank(task.getCreatedBy())) {
            return UserAuthorityUtil.constructUserByUserId(task.getCreatedBy());
        }
        return UserAuthorityUtil.constructAdminAuthority();
    }

    /**
     * 解析执行用户的语言，缺失或失败时回退为 zh_CN。
     */
    private Locale resolveExecutionLocale(UserAuthority executionUser) {
        // Returns Locale.CHINA (zh_CN) when there is no user, when the language service is absent,
        // when it returns null, or when it throws.
        if (executionUser == null || languageService == null) {
            return Locale.CHINA;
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
     * 定时推送优先使用已发布 Agent，缺失时回退到未发布的 Agent。
     */
    private AgentBean resolveExecutableAgent(String agentId) {
        // The published version is looked up first. A draft is used only when no published version
        // exists, and an exception is thrown only when neither exists.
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
     * 构建接收单元键，避免不同 IM 通道的用户 ID 冲突。
     */
    private String buildUnitKey(DeliveryUnit unit) {
        // Example: user u1 gives PLATFORM:u1 on the platform channel, and IM:b7:u1 on the IM
        // binding b7. The same user on two bindings therefore stays two separate units.
        if (unit.getChannel().getType() == ChannelType.IM) {
            return unit.getChannel().getType() + ":"
                    + unit.getChannel().getBindingId() + ":" + unit.getTargetId();
        }
        return unit.getChannel().getType() + ":" + unit.getTargetId();
    }

    /**
     * 统一提取执行失败时要回写到记录表中的错误信息。
     */
    private String resolveErrorMessage(Exception ex, String fallback) {
        // Example: a NullPointerException without a message yields the fallback text, while an
        // exception with a message yields that message unchanged.
        if (ex == null || StringUtils.isBlank(ex.getMessage())) {
            return fallback;
        }
        return ex.getMessage();
    }

    /**
     * 本地任务展开后的接收单元。
     */
    private static class DeliveryUnit {
        /**
         * The channel this recipient is reached through; its type drives the unit key, the target
         * type and the IM-only fields.
         */
        private final PushChannel channel;
        /**
         * The recipient user id on that channel.
         */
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
         * Platform channels always map to PLATFORM_USER. For IM channels, the channel type string
         * is matched without regard to case, so feishu gives FEISHU_USER, while a null or unknown
         * type gives IM_CHANNEL.
         */
        private TargetType getTargetType() {
            if (channel.getType() == ChannelType.PLATFORM) {
                return TargetType.PLATFORM_USER;
            }

            String channelType = channel.getChannelType();
            if ("WECOM".equalsIgnoreCase(channelType)) {
                return TargetType.WECOM_USER;
            }
            if ("FEISHU".equalsIgnoreCase(channelType)) {
                return TargetType.FEISHU_USER;
            }
            if ("DINGTALK".equalsIgnoreCase(channelType)) {
                return TargetType.DINGTALK_USER;
            }
            if ("TEAMS".equalsIgnoreCase(channelType)) {
                return TargetType.TEAMS_USER;
            }
            if ("TELEGRAM".equalsIgnoreCase(channelType)) {
                return TargetType.TELEGRAM_USER;
            }
            return TargetType.IM_CHANNEL;
        }

        /**
         * Returns the binding id only for IM channels; a platform unit returns null.
         */
        private String getChannelBindingId() {
            return channel.getType() == ChannelType.IM ? channel.getBindingId() : null;
        }

        /**
         * Returns the IM channel type string only for IM channels; a platform unit returns null.
         */
        private String getChannelType() {
            return channel.getType() == ChannelType.IM ? channel.getChannelType() : null;
        }
    }

    /**
     * 投递前已准备好目标会话的执行单元。
     */
    private static class PreparedDeliveryUnit {
        /**
         * The expanded unit this prepared entry belongs to.
         */
        private final DeliveryUnit unit;
        /**
         * Id of the execution target record created for this unit.
         */
        private final String recordId;
        /**
         * The strategy that prepared this target.
         */
        private final PreparedPushDeliveryStrategy strategy;
        /**
         * The prepared target, whose conversation id becomes the thread id sent to the bridge.
         */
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
