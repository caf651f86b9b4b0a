/*
 * Manages scheduled push tasks of two kinds: AGENT_PUSH tasks that administrators create for many
 * users, and USER_SUBSCRIPTION tasks that one user creates for themself. Each write follows the
 * same path: validate the input and build a fresh bean (prepareForCreate or prepareForUpdate),
 * persist it through taskRepo, rebuild its per-user conversation mappings, then bring the
 * executor's schedule in line with the task status. The mapping rebuild runs after the task row is
 * written, and only reuses a user's old conversation when no other ACTIVE task's mapping points at
 * it. Reads turn beans into DTOs enriched with the current agent name, resolved user names, the
 * caller's conversation id, a localized source label and, for admins, the last execution time. The
 * executor is looked up on every use; when it is missing, tasks are still stored but not
 * scheduled.
 */
package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.ChannelType;
import com.solberix.plugin.dora.agent.bean.enums.ConversationOwnerType;
import com.solberix.plugin.dora.agent.bean.enums.ConversationScope;
import com.solberix.plugin.dora.agent.bean.enums.IntervalUnit;
import com.solberix.plugin.dora.agent.bean.enums.PushFrequency;
import com.solberix.plugin.dora.agent.bean.enums.TaskStatus;
import com.solberix.plugin.dora.agent.bean.enums.TaskType;
import com.solberix.plugin.dora.agent.entity.ScheduledPushConversationMappingEntity;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.repository.ScheduledPushConversationMappingRepo;
import com.solberix.plugin.dora.agent.repository.ScheduledPushTaskRepo;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushExecutionRecordDTO;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushExecutionRecordPageDTO;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushTaskDTO;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushTaskPageDTO;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushUserDTO;
import com.solberix.plugin.dora.i18n.DoraI18nUtils;
import com.fr.decision.service.DecisionServiceManager;
import com.fr.decision.service.authority.DecisionUserServiceProvider;
import com.fr.decision.webservice.bean.user.UserBean;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;
import com.fr.third.v2.org.quartz.CronExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class FineScheduledPushTaskService implements ScheduledPushTaskService {
    /**
     * Message keys for the localized task-source label; the first is used for AGENT_PUSH, the
     * second for every other task type.
     */
    private static final String TASK_SOURCE_AGENT_PUSH_KEY = "Fine-Plugin-ChatBI_Dora_Scheduled_Push_Task_Source_Agent_Push";
    private static final String TASK_SOURCE_USER_SUBSCRIPTION_KEY = "Fine-Plugin-ChatBI_Dora_Scheduled_Push_Task_Source_User_Subscription";
    /**
     * Marker stored in a mapping's externalRef to tag a user's platform conversation; readers
     * compare it after trimming whitespace.
     */
    private static final String PLATFORM_MAPPING_REF = "PLATFORM";

    /**
     * These collaborators are fetched once from ConversationContext when the instance is built,
     * whereas the executor service is looked up on each use by getExecutorService.
     */
    private final ScheduledPushTaskRepo taskRepo = ConversationContext.getBean(ScheduledPushTaskRepo.class);
    private final ScheduledPushConversationMappingRepo conversationMappingRepo = ConversationContext.getBean(ScheduledPushConversationMappingRepo.class);
    private final ScheduledPushExecutionRecordService executionRecordService = ConversationContext.getBean(ScheduledPushExecutionRecordService.class);
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);

    @Override
    public void createAgentPush(ScheduledPushTaskBean bean, UserAuthority operator, Locale locale) {
        // The operator becomes createdBy. An invalid bean throws inside prepareForCreate, so
        // nothing reaches the repository, the mappings or the executor.
        ScheduledPushTaskBean task = prepareForCreate(bean, TaskType.AGENT_PUSH, resolveUserId(operator), locale);
        taskRepo.save(task);
        refreshConversationMappings(task);
        scheduleTaskIfActive(task);
    }

    @Override
    public void updateAdminTask(ScheduledPushTaskBean bean, UserAuthority operator, Locale locale) {
        // A null bean is turned into a null id rather than dereferenced; the outcome then depends
        // on how taskRepo.findById treats a null id.
        ScheduledPushTaskBean existing = requireTask(bean == null ? null : bean.getId());
        // Only agent pushes can be changed through the admin path; a subscription id throws
        // IllegalArgumentException.
        requireTaskType(existing, TaskType.AGENT_PUSH);
        ScheduledPushTaskBean task = prepareForUpdate(bean, existing, TaskType.AGENT_PUSH, locale);
        taskRepo.update(task);
        refreshConversationMappings(task);
        // syncTaskSchedule is used instead of scheduleTaskIfActive because the task may already be
        // scheduled: an ACTIVE task is rescheduled and any other status is unscheduled.
        syncTaskSchedule(task);
    }

    @Override
    public void deleteAdminTask(String taskId, UserAuthority operator) {
        // Removes the task row, then all its conversation mappings, then its schedule.
        taskRepo.delete(taskId);
        conversationMappingRepo.deleteByTaskId(taskId);
        unscheduleTask(taskId);
    }

    @Override
    public void deactivateScheduleTask(String taskId, UserAuthority operator) {
        ScheduledPushTaskBean existing = requireTask(taskId);
        requireTaskType(existing, TaskType.AGENT_PUSH);
        // Status and updatedAt are changed in place on the stored bean, and the mappings are kept,
        // so a later activation can reuse the same conversations.
        existing.setStatus(TaskStatus.INACTIVE);
        existing.setUpdatedAt(System.currentTimeMillis());
        taskRepo.update(existing);
        unscheduleTask(taskId);
    }

    @Override
    public void activateScheduleTask(String taskId, UserAuthority operator) {
        ScheduledPushTaskBean existing = requireTask(taskId);
        requireTaskType(existing, TaskType.AGENT_PUSH);
        existing.setStatus(TaskStatus.ACTIVE);
        existing.setUpdatedAt(System.currentTimeMillis());
        taskRepo.update(existing);
        // Mappings are rebuilt before rescheduling because another active task may have taken one
        // of the old conversations meanwhile, in which case resolveConversationId drops it.
        refreshConversationMappings(existing);
        syncTaskSchedule(existing);
    }

    @Override
    public void createUserSubscription(ScheduledPushTaskBean bean, UserAuthority user, Locale locale) {
        String userId = resolveUserId(user);
        ScheduledPushTaskBean task = prepareForCreate(bean, TaskType.USER_SUBSCRIPTION, userId, locale);
        // Channels are normalized and deduplicated, with a single PLATFORM channel when none are
        // given, and the creator becomes the only target user. prepareForCreate already validated
        // the bean's own userIds, so a blank id there still throws even though the list is
        // replaced.
        task.setChannels(buildSubscriptionChannels(task.getChannels()));
        task.setUserIds(Collections.singletonList(userId));
        taskRepo.save(task);
        refreshConversationMappings(task);
        scheduleTaskIfActive(task);
    }

    @Override
    public ScheduledPushTaskDTO createConversationUserSubscription(ScheduledPushTaskBean bean,
                                                                   String conversationId,
                                                                   UserAuthority user,
                                                                   Locale locale) {
        String userId = resolveUserId(user);
        ScheduledPushTaskBean task = prepareForCreate(bean, TaskType.USER_SUBSCRIPTION, userId, locale);
        task.setChannels(buildSubscriptionChannels(task.getChannels()));
        task.setUserIds(Collections.singletonList(userId));
        taskRepo.save(task);
        refreshConversationMappings(task);
        scheduleTaskIfActive(task);
        // The conversation id in the result comes from the mappings stored for this task id, read
        // after refreshConversationMappings has run.
        return toUserTaskDTO(task, userId, locale);
    }

    @Override
    public void updateUserSubscription(ScheduledPushTaskBean bean, UserAuthority user, Locale locale) {
        String userId = resolveUserId(user);
        ScheduledPushTaskBean existing = requireTask(bean == null ? null : bean.getId());
        requireTaskType(existing, TaskType.USER_SUBSCRIPTION);
        // requireTaskOwner compares createdBy with the caller, so only the creator may edit a
        // subscription.
        requireTaskOwner(existing, userId);
        ScheduledPushTaskBean task = prepareForUpdate(bean, existing, TaskType.USER_SUBSCRIPTION, locale);
        task.setChannels(buildSubscriptionChannels(task.getChannels()));
        // As on create, the target user list is reduced to the caller regardless of what the bean
        // holds.
        task.setUserIds(Collections.singletonList(userId));
        taskRepo.update(task);
        refreshConversationMappings(task);
        syncTaskSchedule(task);
    }

    @Override
    public void deleteUserSubscription(String taskId, UserAuthority user) {
        String userId = resolveUserId(user);
        ScheduledPushTaskBean existing = requireTask(taskId);
        requireTaskType(existing, TaskType.USER_SUBSCRIPTION);
        // The ownership check comes before any delete, so a foreign task id throws
        // SecurityException and nothing is removed.
        requireTaskOwner(existing, userId);
        taskRepo.delete(taskId);
        conversationMappingRepo.deleteByTaskId(taskId);
        unscheduleTask(taskId);
    }

    @Override
    public void deactivateUserSubscription(String taskId, UserAuthority user) {
        String userId = resolveUserId(user);
        ScheduledPushTaskBean existing = requireTask(taskId);
        requireTaskType(existing, TaskType.USER_SUBSCRIPTION);
        requireTaskOwner(existing, userId);
        existing.setStatus(TaskStatus.INACTIVE);
        existing.setUpdatedAt(System.currentTimeMillis());
        // Mappings are left in place, so activateUserSubscription can reuse the same
        // conversations.
        taskRepo.update(existing);
        unscheduleTask(taskId);
    }

    @Override
    public void activateUserSubscription(String taskId, UserAuthority user) {
        String userId = resolveUserId(user);
        ScheduledPushTaskBean existing = requireTask(taskId);
        requireTaskType(existing, TaskType.USER_SUBSCRIPTION);
        requireTaskOwner(existing, userId);
        existing.setStatus(TaskStatus.ACTIVE);
        existing.setUpdatedAt(System.currentTimeMillis());
        taskRepo.update(existing);
        refreshConversationMappings(existing);
        syncTaskSchedule(existing);
    }

    @Override
    public List<ScheduledPushTaskDTO> queryConversationUserSubscriptions(UserAuthority user, Locale locale, String agentId) {
        // Passing the USER_SUBSCRIPTION name as source filter makes queryUserTasks skip the
        // agent-push query entirely.
        return queryUserTasks(TaskType.USER_SUBSCRIPTION.name(), agentId, user, locale);
    }

    @Override
    public void toggleUserReceivePreference(String taskId, boolean receiveEnabled, UserAuthority user) {
        String userId = resolveUserId(user);
        ScheduledPushTaskBean task = requireTask(taskId);
        requireTaskType(task, TaskType.AGENT_PUSH);
        // Allowed only when canAccessAgentPush holds: the task has a PLATFORM channel and either
        // targets everyone (empty userIds) or lists this user.
        if (!canAccessAgentPush(task, userId)) {
            throw new SecurityException("No permission to toggle scheduled push preference, taskId=" + taskId);
        }
        // The LinkedHashSet keeps the stored order and makes both directions idempotent. Example:
        // opted-out [u1, u2], u2 enables → [u1]; u1 disables again → still [u1].
        LinkedHashSet<String> optedOutUserIds = new LinkedHashSet<String>(task.safeOptedOutUserIds());
        if (receiveEnabled) {
            optedOutUserIds.remove(userId);
        } else {
            optedOutUserIds.add(userId);
        }
        // Only the opt-out list and updatedAt change; mappings and the schedule are not touched.
        task.setOptedOutUserIds(new ArrayList<String>(optedOutUserIds));
        task.setUpdatedAt(System.currentTimeMillis());
        taskRepo.update(task);
    }

    @Override
    public List<ScheduledPushTaskDTO> queryUserTasks(String taskSource, String agentId, UserAuthority user, Locale locale) {
        String userId = resolveUserId(user);
        // A blank source means no filter and both kinds are returned. A non-blank source for which
        // TaskType.fromString returns null yields an empty list instead of falling back to no
        // filter.
        TaskType taskSourceFilter = resolveTaskSourceFilter(taskSource);
        String agentIdFilter = StringUtils.trimToNull(agentId);
        if (StringUtils.isNotBlank(taskSource) && taskSourceFilter == null) {
            return Collections.emptyList();
        }

        // Keyed by task id so repeated rows collapse into one entry while keeping first-insertion
        // order.
        Map<String, ScheduledPushTaskDTO> taskMap = new LinkedHashMap<String, ScheduledPushTaskDTO>();
        if (taskSourceFilter == null || taskSourceFilter == TaskType.AGENT_PUSH) {
            // Agent pushes are read by platform user; rows of any other type are skipped so each
            // DTO gets the agent-push receiveEnabled flag.
            List<ScheduledPushTaskBean> agentPushTasks = taskRepo.findActiveByPlatformUserId(userId, agentIdFilter);
            for (ScheduledPushTaskBean task : safeTasks(agentPushTasks)) {
                if (task == null || task.getTaskType() != TaskType.AGENT_PUSH) {
                    continue;
                }
                taskMap.put(task.getId(), toUserTaskDTO(task, userId, locale));
            }
        }

        if (taskSourceFilter == null || taskSourceFilter == TaskType.USER_SUBSCRIPTION) {
            // Subscriptions are the tasks this user created; the type check drops agent pushes
            // they created as admin.
            List<ScheduledPushTaskBean> userSubscriptionTasks = taskRepo.findByCreatedBy(userId, agentIdFilter);
            for (ScheduledPushTaskBean task : safeTasks(userSubscriptionTasks)) {
                if (task == null || task.getTaskType() != TaskType.USER_SUBSCRIPTION) {
                    continue;
                }
                taskMap.put(task.getId(), toUserTaskDTO(task, userId, locale));
            }
        }

        // Newest first by updatedAt; a missing timestamp counts as 0 and sorts last. Example: 300,
        // null, 100 → 300, 100, null.
        return taskMap.values().stream()
                .sorted(Comparator.comparingLong(this::resolveUpdatedAt).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public ScheduledPushTaskDTO getTaskDetail(String taskId, UserAuthority operator, Locale locale) {
        ScheduledPushTaskBean task = requireTask(taskId);
        // Admins get the admin view with reach count and last execution time and skip every
        // ownership check.
        if (UserAuthorityUtil.isAdmin(operator)) {
            return enrichAdminTaskDTO(ScheduledPushTaskDTO.fromBean(task), locale);
        }

        String userId = resolveUserId(operator);
        // Subscriptions are visible only to their creator; agent pushes to a platform recipient
        // accepted by canAccessAgentPush or to the user who created them.
        if (task.getTaskType() == TaskType.USER_SUBSCRIPTION) {
            requireTaskOwner(task, userId);
        } else if (!canAccessAgentPush(task, userId) && !StringUtils.equals(task.getCreatedBy(), userId)) {
            throw new SecurityException("No permission to view scheduled push task, taskId=" + taskId);
        }
        return toUserTaskDTO(task, userId, locale);
    }

    @Override
    public List<ScheduledPushTaskDTO> findAgentPushTasksByAgentId(String agentId) {
        // A blank id returns an empty list without a repository call.
        if (StringUtils.isBlank(agentId)) {
            return Collections.emptyList();
        }
        // Null rows and non-AGENT_PUSH rows are dropped, and labels are always localized with
        // Locale.CHINA because no locale is passed in.
        return taskRepo.findByAgentId(agentId).stream()
                .filter(task -> task != null && task.getTaskType() == TaskType.AGENT_PUSH)
                .map(ScheduledPushTaskDTO::fromBean)
                .map(dto -> enrichAdminTaskDTO(dto, Locale.CHINA))
                .sorted(Comparator.comparingLong(this::resolveUpdatedAt).reversed())
                .collect(Collectors.toList());
    }

    @Override
    public ScheduledPushTaskPageDTO queryAdminTasks(String agentId, String taskName, String taskType, int page, int size, UserAuthority admin, Locale locale) {
        // taskType is parsed the same way as the user-side task source; an unparsable non-blank
        // value returns an empty page with total 0 instead of an unfiltered query.
        TaskType taskTypeFilter = resolveTaskSourceFilter(taskType);
        if (StringUtils.isNotBlank(taskType) && taskTypeFilter == null) {
            return new ScheduledPushTaskPageDTO(Collections.emptyList(), 0L);
        }

        PageResult<ScheduledPushTaskBean> pageResult = taskRepo.queryPage(
                agentId,
                taskName,
                taskTypeFilter == null ? null : taskTypeFilter.name(),
                page,
                size
        );

        // Each item is enriched on its own, so a page of n items costs n agent lookups, a user
        // lookup per listed user id and n execution-record queries.
        List<ScheduledPushTaskDTO> items = pageResult.getItems().stream()
                .map(ScheduledPushTaskDTO::fromBean)
                .map(dto -> enrichAdminTaskDTO(dto, locale))
                .collect(Collectors.toList());
        return new ScheduledPushTaskPageDTO(items, pageResult.getTotal());
    }

    /**
     * Builds a new bean from validated input instead of saving the caller's object, so createdBy,
     * timestamps and opt-outs are never taken from the caller.
     */
    private ScheduledPushTaskBean prepareForCreate(ScheduledPushTaskBean source,
                                                   TaskType taskType,
                                                   String creatorId,
                                                   Locale locale) {
        validateBaseFields(source);
        validateWhitelist(source, locale);
        // The agent must exist; its current name is copied onto the task as agentName.
        AgentBean agent = requireAgent(source.getAgentId());

        // A caller-supplied id is trimmed and kept, otherwise a random UUID is used; an id already
        // in the repository is rejected so create cannot replace an existing task.
        String taskId = StringUtils.isBlank(source.getId()) ? UUID.randomUUID().toString() : source.getId().trim();
        if (taskRepo.findById(taskId) != null) {
            throw new IllegalArgumentException("Scheduled push task already exists: " + taskId);
        }

        long now = System.currentTimeMillis();
        ScheduledPushTaskBean task = new ScheduledPushTaskBean();
        task.setId(taskId);
        task.setAgentId(source.getAgentId().trim());
        task.setAgentName(StringUtils.trimToNull(agent.getName()));
        task.setTaskName(source.getTaskName().trim());
        task.setTaskPrompt(StringUtils.trimToNull(source.getTaskPrompt()));
        task.setTaskType(taskType);
        // For INTERVAL the interval fields are kept and the cron string is derived from them; for
        // any other frequency both interval fields become null and the caller's cron is validated
        // and trimmed.
        task.setPushFrequency(source.getPushFrequency());
        task.setIntervalValue(resolveIntervalValue(source));
        task.setIntervalUnit(resolveIntervalUnit(source));
        task.setCronExpression(resolveCronExpression(source));
        // A missing status defaults to ACTIVE, so the caller's scheduleTaskIfActive schedules the
        // new task at once.
        task.setStatus(source.getStatus() == null ? TaskStatus.ACTIVE : source.getStatus());
        task.setChannels(copyChannels(source.getChannels()));
        // Copies the id list so later changes to the caller's list do not reach the stored task.
        task.setUserIds(source.getUserIds() == null ? new ArrayList<>() : new ArrayList<>(source.getUserIds()));
        // A new task starts with nobody opted out.
        task.setOptedOutUserIds(new ArrayList<String>());
        task.setCreatedBy(creatorId);
        task.setCreatedAt(now);
        task.setUpdatedAt(now);
        return task;
    }

    /**
     * Same construction as prepareForCreate, except that id, createdBy, createdAt and the opt-out
     * list come from the stored task and a missing status keeps the stored status instead of
     * defaulting to ACTIVE.
     */
    private ScheduledPushTaskBean prepareForUpdate(ScheduledPushTaskBean source,
                                                   ScheduledPushTaskBean existing,
                                                   TaskType taskType,
                                                   Locale locale) {
        validateBaseFields(source);
        validateWhitelist(source, locale);
        AgentBean agent = requireAgent(source.getAgentId());

        ScheduledPushTaskBean task = new ScheduledPushTaskBean();
        task.setId(existing.getId());
        task.setAgentId(source.getAgentId().trim());
        task.setAgentName(StringUtils.trimToNull(agent.getName()));
        task.setTaskName(source.getTaskName().trim());
        task.setTaskPrompt(StringUtils.trimToNull(source.getTaskPrompt()));
        // The type comes from the calling path, not the bean, so an update can never switch a task
        // between kinds.
        task.setTaskType(taskType);
        task.setPushFrequency(source.getPushFrequency());
        task.setIntervalValue(resolveIntervalValue(source));
        task.setIntervalUnit(resolveIntervalUnit(source));
        task.setCronExpression(resolveCronExpression(source));
        task.setStatus(source.getStatus() == null ? existing.getStatus() : source.getStatus());
        task.setChannels(copyChannels(source.getChannels()));
        task.setUserIds(source.getUserIds() == null ? new ArrayList<>() : new ArrayList<>(source.getUserIds()));
        // Opt-outs survive edits, so users who turned a push off stay off after an admin changes
        // it.
        task.setOptedOutUserIds(new ArrayList<String>(existing.safeOptedOutUserIds()));
        task.setCreatedBy(existing.getCreatedBy());
        task.setCreatedAt(existing.getCreatedAt());
        task.setUpdatedAt(System.currentTimeMillis());
        return task;
    }

    /**
     * Checks run in the order agentId, taskName, pushFrequency, interval fields, and the first
     * failure is the one reported.
     */
    private void validateBaseFields(ScheduledPushTaskBean bean) {
        if (bean == null) {
            throw new IllegalArgumentException("Scheduled push task cannot be null");
        }
        if (StringUtils.isBlank(bean.getAgentId())) {
            throw new IllegalArgumentException("agentId is required");
        }
        if (StringUtils.isBlank(bean.getTaskName())) {
            throw new IllegalArgumentException("taskName is required");
        }
        if (bean.getPushFrequency() == null) {
            throw new IllegalArgumentException("pushFrequency is required");
        }
        // Interval fields are validated only for INTERVAL; for other frequencies they are ignored
        // and later nulled.
        if (bean.getPushFrequency() == PushFrequency.INTERVAL) {
            validateIntervalFields(bean);
        }
    }

    /**
     * Every channel needs a type, an IM channel a non-blank bindingId, and every listed user id
     * must be non-blank.
     */
    private void validateWhitelist(ScheduledPushTaskBean bean, Locale locale) {
        if (bean == null) {
            return;
        }
        // copyChannels has already dropped null elements, so in practice only a missing type is
        // reported by the first check.
        List<PushChannel> channels = copyChannels(bean.getChannels());
        for (PushChannel channel : channels) {
            if (channel == null || channel.getType() == null) {
                throw new IllegalArgumentException("push channel type is required");
            }
            if (channel.getType() == ChannelType.IM && StringUtils.isBlank(channel.getBindingId())) {
                throw new IllegalArgumentException("im channel bindingId is required");
            }
        }
        for (String userId : bean.safeUserIds()) {
            if (StringUtils.isBlank(userId)) {
                throw new IllegalArgumentException("target user id is required");
            }
        }
    }

    private AgentBean requireAgent(String agentId) {
        AgentBean agent = agentService.getAgentById(agentId);
        if (agent == null) {
            throw new IllegalArgumentException("Agent not found: " + agentId);
        }
        return agent;
    }

    /**
     * Accepts only what Quartz CronExpression.isValidExpression accepts, e.g. "0 0 9 * * ?"
     * (second, minute, hour, day-of-month, month, day-of-week) for 09:00 daily; the trimmed form
     * is what gets stored.
     */
    private String normalizeCronExpression(String cronExpression) {
        if (StringUtils.isBlank(cronExpression)) {
            throw new IllegalArgumentException("cronExpression is required");
        }
        String trimmed = cronExpression.trim();
        if (!CronExpression.isValidExpression(trimmed)) {
            throw new IllegalArgumentException("cronExpression is invalid");
        }
        return trimmed;
    }

    private String resolveCronExpression(ScheduledPushTaskBean source) {
        // Reached only after validateBaseFields, so for INTERVAL both interval fields are
        // non-null, positive and MINUTE or HOUR.
        if (source.getPushFrequency() == PushFrequency.INTERVAL) {
            return buildIntervalCronExpression(source.getIntervalValue(), source.getIntervalUnit());
        }
        return normalizeCronExpression(source.getCronExpression());
    }

    private Integer resolveIntervalValue(ScheduledPushTaskBean source) {
        return source.getPushFrequency() == PushFrequency.INTERVAL ? source.getIntervalValue() : null;
    }

    private IntervalUnit resolveIntervalUnit(ScheduledPushTaskBean source) {
        return source.getPushFrequency() == PushFrequency.INTERVAL ? source.getIntervalUnit() : null;
    }

    private void validateIntervalFields(ScheduledPushTaskBean bean) {
        // Example: value 0 fails the positive check; a unit other than MINUTE or HOUR fails the
        // last check.
        if (bean.getIntervalValue() == null || bean.getIntervalUnit() == null) {
            throw new IllegalArgumentException("intervalValue and intervalUnit are required for interval frequency");
        }
        if (bean.getIntervalValue() < 1) {
            throw new IllegalArgumentException("intervalValue must be positive");
        }
        if (bean.getIntervalUnit() != IntervalUnit.MINUTE && bean.getIntervalUnit() != IntervalUnit.HOUR) {
            throw new IllegalArgumentException("intervalUnit only supports MINUTE and HOUR");
        }
    }

    // Rejects an interval that does not fit into a single cron field.
    private String buildIntervalCronExpression(Integer intervalValue, IntervalUnit intervalUnit) {
        // Example: 15 minutes gives "0 0/15 * * * ?", firing at second 0 of minutes 0, 15, 30 and
        // 45 each hour; 60 is rejected because the minute field runs 0–59.
        if (intervalUnit == IntervalUnit.MINUTE) {
            if (intervalValue > 59) {
                throw new IllegalArgumentException("intervalValue must not exceed 59 minutes");
            }
            return "0 0/" + intervalValue + " * * * ?";
        }
        // Example: 6 hours gives "0 0 0/6 * * ?", firing at 00:00, 06:00, 12:00 and 18:00; 24 is
        // rejected because the hour field runs 0–23.
        if (intervalUnit == IntervalUnit.HOUR) {
            if (intervalValue > 23) {
                throw new IllegalArgumentException("intervalValue must not exceed 23 hours");
            }
            return "0 0 0/" + intervalValue + " * * ?";
        }
        throw new IllegalArgumentException("intervalUnit only supports MINUTE and HOUR");
    }

    /**
     * Replaces all mappings of the task with at most one platform mapping per listed user,
     * carrying over each user's previous conversation where it is still free.
     */
    private void refreshConversationMappings(ScheduledPushTaskBean task) {
        List<ScheduledPushConversationMappingEntity> existingMappings = conversationMappingRepo.findByTaskId(task.getId());
        if (existingMappings == null) {
            existingMappings = Collections.emptyList();
        }
        // Old platform mappings indexed by owner; when a user has several, the merge function
        // keeps the first. toMap cannot meet a null key here because isPlatformUserMapping
        // requires a non-blank ownerId.
        Map<String, ScheduledPushConversationMappingEntity> existingByOwnerId = existingMappings.stream()
                .filter(this::isPlatformUserMapping)
                .collect(Collectors.toMap(
                        ScheduledPushConversationMappingEntity::getOwnerId,
                        mapping -> mapping,
                        (left, right) -> left
                ));

        // The LinkedHashSet drops duplicate user ids while keeping order, so each user gets at
        // most one mapping.
        LinkedHashSet<String> explicitUserIds = new LinkedHashSet<String>(task.safeUserIds());
        // The old entities were read above so their conversation ids survive this delete. It runs
        // before the channel check, so a task without a PLATFORM channel ends with no mappings at
        // all, platform or not.
        conversationMappingRepo.deleteByTaskId(task.getId());
        if (!hasPlatformChannel(task)) {
            return;
        }

        // Only explicitly listed users are mapped; an empty userIds list yields no mappings even
        // though canAccessAgentPush then lets every user see the task.
        for (String userId : explicitUserIds) {
            ScheduledPushConversationMappingEntity entity = buildConversationMapping(task, userId, existingByOwnerId.get(userId));
            // A user with no earlier mapping, or whose old conversation is held by another active
            // task, gets a null conversation id and is not saved.
            if (StringUtils.isNotBlank(entity.getConversationId())) {
                conversationMappingRepo.save(entity);
            }
        }
    }

    /**
     * Updates the old entity in place when there is one, keeping its id, unread count and
     * createdAt; otherwise a new entity gets a random id, unread count 0 and createdAt now.
     */
    private ScheduledPushConversationMappingEntity buildConversationMapping(ScheduledPushTaskBean task,
                                                                            String userId,
                                                                            ScheduledPushConversationMappingEntity existing) {
        long now = System.currentTimeMillis();
        ScheduledPushConversationMappingEntity entity = existing == null ?
                new ScheduledPushConversationMappingEntity() :
                existing;
        entity.setId(StringUtils.isBlank(entity.getId()) ? UUID.randomUUID().toString() : entity.getId());
        entity.setTaskId(task.getId());
        entity.setOwnerType(ConversationOwnerType.USER.name());
        entity.setOwnerId(userId);
        entity.setScope(ConversationScope.PRIVATE.name());
        entity.setExternalRef(PLATFORM_MAPPING_REF);
        entity.setConversationId(resolveConversationId(task, existing));
        entity.setUnreadCount(entity.getUnreadCount() == null ? 0 : entity.getUnreadCount());
        entity.setCreatedAt(entity.getCreatedAt() == null ? now : entity.getCreatedAt());
        entity.setUpdatedAt(now);
        return entity;
    }

    // Reuses the previous conversation unless another active task already uses it.
    private String resolveConversationId(ScheduledPushTaskBean task, ScheduledPushConversationMappingEntity existing) {
        if (existing == null || StringUtils.isBlank(existing.getConversationId())) {
            return null;
        }
        if (isConversationOccupiedByOtherActiveTask(existing.getConversationId(), task.getId())) {
            return null;
        }
        return existing.getConversationId();
    }

    /**
     * True as soon as a mapping of this conversation belongs to a different task that is ACTIVE;
     * mappings of the current task, with a blank task id, or whose task is no longer found do not
     * count. Example: a conversation shared only with an INACTIVE task stays reusable.
     */
    private boolean isConversationOccupiedByOtherActiveTask(String conversationId, String currentTaskId) {
        if (StringUtils.isBlank(conversationId)) {
            return false;
        }
        List<ScheduledPushConversationMappingEntity> mappings =
                conversationMappingRepo.findByConversationIds(Collections.singletonList(conversationId));
        if (mappings == null || mappings.isEmpty()) {
            return false;
        }
        for (ScheduledPushConversationMappingEntity mapping : mappings) {
            if (mapping == null || StringUtils.isBlank(mapping.getTaskId()) || StringUtils.equals(mapping.getTaskId(), currentTaskId)) {
                continue;
            }
            ScheduledPushTaskBean task = taskRepo.findById(mapping.getTaskId());
            if (task != null && task.getStatus() == TaskStatus.ACTIVE) {
                return true;
            }
        }
        return false;
    }

    private List<PushChannel> buildSubscriptionChannels(List<PushChannel> channels) {
        // Null or empty input becomes a single PLATFORM channel rather than an error.
        if (channels == null || channels.isEmpty()) {
            return Collections.singletonList(PushChannel.builder().type(ChannelType.PLATFORM).build());
        }
        Map<String, PushChannel> uniqueChannels = new LinkedHashMap<String, PushChannel>();
        for (PushChannel channel : channels) {
            if (channel == null || channel.getType() == null) {
                throw new IllegalArgumentException("push channel type is required");
            }
            // Any other channel type throws, so subscriptions only ever hold PLATFORM and IM
            // channels.
            if (channel.getType() != ChannelType.PLATFORM && channel.getType() != ChannelType.IM) {
                throw new IllegalArgumentException("User subscription only supports PLATFORM or IM channel");
            }
            if (channel.getType() == ChannelType.IM && StringUtils.isBlank(channel.getBindingId())) {
                throw new IllegalArgumentException("im channel bindingId is required");
            }
            // Only IM keeps bindingId (trimmed) and channelType (trimmed, blank to null); PLATFORM
            // is reduced to its type.
            PushChannel normalized = PushChannel.builder()
                    .type(channel.getType())
                    .bindingId(channel.getType() == ChannelType.IM ? StringUtils.trim(channel.getBindingId()) : null)
                    .channelType(channel.getType() == ChannelType.IM ? StringUtils.trimToNull(channel.getChannelType()) : null)
                    .build();
            // A later duplicate replaces the earlier value but keeps the first position. Example:
            // PLATFORM, IM " b1 ", PLATFORM, IM "b1" → PLATFORM, IM "b1".
            uniqueChannels.put(subscriptionChannelKey(normalized), normalized);
        }
        if (uniqueChannels.isEmpty()) {
            throw new IllegalArgumentException("User subscription must have at least one channel");
        }
        return new ArrayList<PushChannel>(uniqueChannels.values());
    }

    /**
     * All PLATFORM channels share one key, IM channels differ by bindingId, and channelType is not
     * part of the key.
     */
    private String subscriptionChannelKey(PushChannel channel) {
        if (channel.getType() == ChannelType.IM) {
            return channel.getType().name() + ":" + channel.getBindingId();
        }
        return channel.getType().name();
    }

    private boolean isPrivateUserMapping(ScheduledPushConversationMappingEntity entity) {
        // A mapping counts as a user's private conversation only with owner type USER, scope
        // PRIVATE and a non-blank owner id.
        return entity != null
                && StringUtils.equals(entity.getOwnerType(), ConversationOwnerType.USER.name())
                && StringUtils.equals(entity.getScope(), ConversationScope.PRIVATE.name())
                && StringUtils.isNotBlank(entity.getOwnerId());
    }

    private boolean isPlatformUserMapping(ScheduledPushConversationMappingEntity entity) {
        // Adds the PLATFORM marker check, tolerating surrounding whitespace in externalRef.
        return isPrivateUserMapping(entity)
                && StringUtils.equals(StringUtils.trimToEmpty(entity.getExternalRef()), PLATFORM_MAPPING_REF);
    }

    private boolean hasPlatformChannel(ScheduledPushTaskBean task) {
        if (task == null) {
            return false;
        }
        for (PushChannel channel : task.safeChannels()) {
            if (channel != null && channel.getType() == ChannelType.PLATFORM) {
                return true;
            }
        }
        return false;
    }

    private void scheduleTaskIfActive(ScheduledPushTaskBean task) {
        // Only ACTIVE tasks are handed to the executor on create; without an executor the task is
        // stored but not scheduled.
        if (task.getStatus() != TaskStatus.ACTIVE) {
            return;
        }
        ScheduledPushExecutorService executorService = getExecutorService();
        if (executorService != null) {
            executorService.scheduleTask(task);
        }
    }

    private void syncTaskSchedule(ScheduledPushTaskBean task) {
        ScheduledPushExecutorService executorService = getExecutorService();
        if (executorService == null) {
            return;
        }
        // Keeps the executor in step with the stored status; anything other than ACTIVE is removed
        // from the schedule.
        if (task.getStatus() == TaskStatus.ACTIVE) {
            executorService.rescheduleTask(task);
        } else {
            executorService.unscheduleTask(task.getId());
        }
    }

    private void unscheduleTask(String taskId) {
        ScheduledPushExecutorService executorService = getExecutorService();
        if (executorService != null) {
            executorService.unscheduleTask(taskId);
        }
    }

    /**
     * Looked up on every call, and any exception from the lookup is logged and turned into null so
     * task writes still succeed without an executor.
     */
    private ScheduledPushExecutorService getExecutorService() {
        try {
            return ConversationContext.getBean(ScheduledPushExecutorService.class);
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Scheduled push executor service is unavailable, skip scheduling");
            return null;
        }
    }

    private ScheduledPushTaskDTO toUserTaskDTO(ScheduledPushTaskBean task, String userId, Locale locale) {
        ScheduledPushTaskDTO dto = ScheduledPushTaskDTO.fromBean(task);
        dto.setAgentName(resolveAgentName(dto.getAgentId(), dto.getAgentName()));
        dto.setUsers(resolveUsers(dto.getUserIds()));
        // The conversation id is specific to the calling user, read from that user's mapping.
        dto.setConversationId(resolveConversationIdForUser(task, userId));
        // receiveEnabled is true unless the user has opted out of the agent push, and null for
        // subscriptions, which have no opt-out.
        if (dto.getTaskType() == TaskType.AGENT_PUSH) {
            dto.setTaskSource(DoraI18nUtils.getText(locale, TASK_SOURCE_AGENT_PUSH_KEY));
            dto.setReceiveEnabled(!task.safeOptedOutUserIds().contains(userId));
        } else {
            dto.setTaskSource(DoraI18nUtils.getText(locale, TASK_SOURCE_USER_SUBSCRIPTION_KEY));
            dto.setReceiveEnabled(null);
        }
        return dto;
    }

    private ScheduledPushTaskDTO enrichAdminTaskDTO(ScheduledPushTaskDTO dto, Locale locale) {
        if (dto == null) {
            return null;
        }
        dto.setTaskSource(dto.getTaskType() == TaskType.AGENT_PUSH
                ? DoraI18nUtils.getText(locale, TASK_SOURCE_AGENT_PUSH_KEY)
                : DoraI18nUtils.getText(locale, TASK_SOURCE_USER_SUBSCRIPTION_KEY));
        // The count is the length of the explicit userIds list, so a task aimed at everyone
        // through an empty list reports 0.
        dto.setReachedUserCount(dto.getUserIds() == null ? 0 : dto.getUserIds().size());
        dto.setAgentName(resolveAgentName(dto.getAgentId(), dto.getAgentName()));
        dto.setUsers(resolveUsers(dto.getUserIds()));
        dto.setLastExecutionTime(resolveLastExecutionTime(dto.getId()));
        return dto;
    }

    private String resolveAgentName(String agentId, String fallbackAgentName) {
        // The agent's current name wins; the name stored on the task is used only when the agent
        // is missing or its name is blank.
        AgentBean agent = StringUtils.isBlank(agentId) ? null : agentService.getAgentById(agentId);
        String currentName = agent == null ? null : StringUtils.trimToNull(agent.getName());
        return currentName == null ? StringUtils.trimToNull(fallbackAgentName) : currentName;
    }

    private List<ScheduledPushUserDTO> resolveUsers(List<String> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return new ArrayList<ScheduledPushUserDTO>();
        }
        List<ScheduledPushUserDTO> users = new ArrayList<ScheduledPushUserDTO>(userIds.size());
        for (String userId : userIds) {
            users.add(resolveScheduledPushUser(userId));
        }
        return users;
    }

    /**
     * Falls back in steps: the decision user service's username and real name, then
     * UserAuthorityUtil's user name for both, then the raw id for all three. Example: username
     * "u1" with a blank real name gives (id, "u1", "u1").
     */
    private ScheduledPushUserDTO resolveScheduledPushUser(String userId) {
        if (StringUtils.isBlank(userId)) {
            // Blank ids are echoed back without any lookup.
            return new ScheduledPushUserDTO(userId, userId, userId);
        }

        try {
            DecisionUserServiceProvider<?, ?, ?> userServiceProvider =
                    (DecisionUserServiceProvider<?, ?, ?>) DecisionServiceManager.getInstance().getService(DecisionUserServiceProvider.class);
            UserBean userBean = userServiceProvider.getUser(userId);
            if (userBean != null) {
                String userName = StringUtils.isBlank(userBean.getUsername()) ? userId : userBean.getUsername();
                String realName = StringUtils.isBlank(userBean.getRealName()) ? userName : userBean.getRealName();
                return new ScheduledPushUserDTO(userId, userName, realName);
            }
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Resolve scheduled push user name failed, userId={}", userId);
        }

        try {
            // Reached when the user service throws or does not know the user.
            UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
            String userName = userAuthority == null || StringUtils.isBlank(userAuthority.getUserName())
                    ? userId
                    : userAuthority.getUserName();
            return new ScheduledPushUserDTO(userId, userName, userName);
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Resolve scheduled push user authority failed, userId={}", userId);
            return new ScheduledPushUserDTO(userId, userId, userId);
        }
    }

    // Prefers the platform mapping; other mappings are only used for tasks without a platform channel.
    private String resolveConversationIdForUser(ScheduledPushTaskBean task, String userId) {
        // A null task passes a null id to findByTaskId.
        String taskId = task == null ? null : task.getId();
        List<ScheduledPushConversationMappingEntity> mappings = conversationMappingRepo.findByTaskId(taskId);
        if (mappings == null || mappings.isEmpty()) {
            return null;
        }
        boolean platformTask = hasPlatformChannel(task);
        ScheduledPushConversationMappingEntity fallback = null;
        for (ScheduledPushConversationMappingEntity mapping : mappings) {
            if (!isPrivateUserMapping(mapping) || !StringUtils.equals(mapping.getOwnerId(), userId)) {
                continue;
            }
            // The first platform mapping of this user is returned at once.
            if (StringUtils.equals(StringUtils.trimToEmpty(mapping.getExternalRef()), PLATFORM_MAPPING_REF)) {
                return mapping.getConversationId();
            }
            if (fallback == null) {
                fallback = mapping;
            }
        }
        // For a task with a PLATFORM channel a non-platform mapping is never used, even when one
        // exists.
        if (platformTask) {
            return null;
        }
        return fallback == null ? null : fallback.getConversationId();
    }

    private Long resolveLastExecutionTime(String taskId) {
        // Reads page 1 with size 1 and takes that record's time; whether it is the latest run
        // depends on the order queryExecutionRecords returns.
        ScheduledPushExecutionRecordPageDTO page = executionRecordService.queryExecutionRecords(taskId, 1, 1);
        List<ScheduledPushExecutionRecordDTO> records = page == null ? null : page.getItems();
        if (records == null || records.isEmpty()) {
            return null;
        }
        return records.get(0).getExecutionTime();
    }

    private TaskType resolveTaskSourceFilter(String taskSource) {
        // Blank means no filter (null); other strings go to TaskType.fromString, whose null result
        // callers treat as an unknown source.
        return StringUtils.isBlank(taskSource) ? null : TaskType.fromString(taskSource);
    }

    private List<ScheduledPushTaskBean> safeTasks(List<ScheduledPushTaskBean> tasks) {
        return tasks == null ? Collections.<ScheduledPushTaskBean>emptyList() : tasks;
    }

    private boolean canAccessAgentPush(ScheduledPushTaskBean task, String userId) {
        // Empty userIds means the push targets everyone with a PLATFORM channel; otherwise the id
        // must be listed. Opt-outs are not checked, so an opted-out user keeps access and can opt
        // back in.
        if (task == null || task.getTaskType() != TaskType.AGENT_PUSH) {
            return false;
        }
        boolean hasPlatformChannel = false;
        for (PushChannel channel : task.safeChannels()) {
            if (channel != null && channel.getType() == ChannelType.PLATFORM) {
                hasPlatformChannel = true;
                break;
            }
        }
        if (!hasPlatformChannel) {
            return false;
        }
        List<String> userIds = task.safeUserIds();
        return userIds.isEmpty() || userIds.contains(userId);
    }

    /**
     * Builds new PushChannel objects so stored channels share no instances with the caller's list;
     * null entries are dropped.
     */
    private List<PushChannel> copyChannels(List<PushChannel> channels) {
        if (channels == null || channels.isEmpty()) {
            return new ArrayList<PushChannel>();
        }
        List<PushChannel> copied = new ArrayList<PushChannel>(channels.size());
        for (PushChannel channel : channels) {
            if (channel == null) {
                continue;
            }
            copied.add(PushChannel.builder()
                    .type(channel.getType())
                    .bindingId(channel.getBindingId())
                    .channelType(channel.getChannelType())
                    .build());
        }
        return copied;
    }

    private long resolveUpdatedAt(ScheduledPushTaskDTO dto) {
        // Missing timestamps map to 0 so the descending sorts place them last.
        return dto == null || dto.getUpdatedAt() == null ? 0L : dto.getUpdatedAt();
    }

    private ScheduledPushTaskBean requireTask(String taskId) {
        // Every mutating and detail path starts here, so an unknown id throws
        // IllegalArgumentException before any change.
        ScheduledPushTaskBean task = taskRepo.findById(taskId);
        if (task == null) {
            throw new IllegalArgumentException("Scheduled push task not found: " + taskId);
        }
        return task;
    }

    private void requireTaskOwner(ScheduledPushTaskBean task, String userId) {
        // StringUtils.equals treats two nulls as equal, but resolveUserId never returns null, so a
        // task with null createdBy always fails this check.
        if (!StringUtils.equals(task.getCreatedBy(), userId)) {
            throw new SecurityException("No permission for scheduled push task, taskId=" + task.getId());
        }
    }

    private void requireTaskType(ScheduledPushTaskBean task, TaskType expectedType) {
        // Guards each path against acting on the other kind of task, e.g. deleting an agent push
        // through deleteUserSubscription.
        if (task.getTaskType() != expectedType) {
            throw new IllegalArgumentException("Unexpected scheduled push task type, taskId=" + task.getId());
        }
    }

    private String resolveUserId(UserAuthority userAuthority) {
        // Null authorities and blank ids throw, so every caller rejects an anonymous user before
        // any lookup.
        if (userAuthority == null || StringUtils.isBlank(userAuthority.getUserId())) {
            throw new IllegalArgumentException("userAuthority is required");
        }
        return userAuthority.getUserId();
    }
}
