/*
 * Works in two calls. prepareTarget checks the task and the user and returns the conversation to
 * write into; completePreparedDelivery then records that conversation on the platform mapping,
 * raises the unread count and notifies the user. Both calls find the mapping through
 * findPlatformMapping, so a mapping with a non-blank conversation id has that conversation reused.
 * prepareTarget may create a Dora session but never a mapping row; the row is saved only in
 * completePreparedDelivery. prepareTarget throws on bad input, while completePreparedDelivery
 * turns every failure into a FAILURE result.
 */
package com.solberix.plugin.dora.agent.service.scheduled.delivery;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.ChannelType;
import com.solberix.plugin.dora.agent.bean.enums.ConversationOwnerType;
import com.solberix.plugin.dora.agent.bean.enums.ConversationScope;
import com.solberix.plugin.dora.agent.bean.enums.SendStatus;
import com.solberix.plugin.dora.agent.entity.ScheduledPushConversationMappingEntity;
import com.solberix.plugin.dora.agent.repository.ScheduledPushConversationMappingRepo;
import com.solberix.plugin.dora.agent.service.scheduled.ScheduledPushNotificationService;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushNotificationDTO;
import com.solberix.plugin.dora.im.service.support.FineImDoraSessionSyncHelper;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.UUID;

/**
 * Delivers a scheduled push to a platform user. The target is the user's own Dora conversation for
 * the task (the platform mapping of the task and user, or a new session of the task's agent), into
 * whose thread the bridge writes the answer; completing the delivery counts it unread on that
 * mapping and tells the user's open notification connections.
 */
@AutoBind
public class FinePlatformScheduledPushDeliveryStrategy implements PreparedPushDeliveryStrategy {

    /**
     * The externalRef value that marks platform mappings; it is compared after trimming, so a ref
     * stored with surrounding spaces still matches.
     */
    private static final String PLATFORM_MAPPING_REF = "PLATFORM";

    private final ScheduledPushConversationMappingRepo mappingRepo =
            ConversationContext.getBean(ScheduledPushConversationMappingRepo.class);
    private final ScheduledPushNotificationService notificationService =
            ConversationContext.getBean(ScheduledPushNotificationService.class);

    @Override
    public boolean supports(PushChannel channel) {
        // A null channel is reported as unsupported rather than causing an exception.
        return channel != null && channel.getType() == ChannelType.PLATFORM;
    }

    @Override
    public DeliveryTarget prepareTarget(DeliveryContext context) {
        ScheduledPushTaskBean task = requireTask(context);
        // A blank target id throws; otherwise the trimmed id is used from here on.
        String targetUserId = requireText(context.getTargetId(), "target userId is required");
        UserAuthority user = UserAuthorityUtil.constructUserByUserId(targetUserId);
        // The id must resolve to a user with a non-blank user name, otherwise the push is refused
        // before any session is created.
        if (user == null || StringUtils.isBlank(user.getUserName())) {
            throw new IllegalArgumentException("scheduled push target user not found");
        }
        ScheduledPushConversationMappingEntity mapping = findPlatformMapping(task.getId(), targetUserId);
        // A mapping whose conversation id is blank counts as no mapping, so a new session is
        // created.
        String conversationId = mapping == null ? null : StringUtils.trimToNull(mapping.getConversationId());
        if (conversationId == null) {
            conversationId = UUID.randomUUID().toString();
            // A random UUID becomes the conversation id. The session title is the task name, or
            // the task id when the name is null; an empty name is kept as it is.
            FineImDoraSessionSyncHelper.ensureDoraSession(conversationId, user, task.getAgentId(),
                    task.getTaskName() == null ? task.getId() : task.getTaskName());
        }
        return DeliveryTarget.builder()
                .targetId(targetUserId)
                .conversationId(conversationId)
                .build();
    }

    @Override
    public DeliveryResult completePreparedDelivery(DeliveryContext context, DeliveryTarget target) {
        // The conversation id is read before the try, so the failure result can still report it.
        String conversationId = target == null ? null : target.getConversationId();
        try {
            ScheduledPushTaskBean task = requireTask(context);
            // With no target, the context's target id is used; with a target, its own targetId
            // must be non-blank.
            String targetUserId = requireText(target == null ? context.getTargetId() : target.getTargetId(), "target userId is required");
            requireText(conversationId, "conversationId is required");
            // The mapping is looked up again here, because prepareTarget does not keep it.
            ScheduledPushConversationMappingEntity mapping = findPlatformMapping(task.getId(), targetUserId);
            boolean newMapping = mapping == null;
            long now = System.currentTimeMillis();
            if (newMapping) {
                mapping = new ScheduledPushConversationMappingEntity();
                mapping.setId(UUID.randomUUID().toString());
                mapping.setTaskId(task.getId());
                mapping.setOwnerType(ConversationOwnerType.USER.name());
                mapping.setOwnerId(targetUserId);
                mapping.setScope(ConversationScope.PRIVATE.name());
                mapping.setExternalRef(PLATFORM_MAPPING_REF);
                // A new mapping starts at zero unread, and its creation time equals this
                // delivery's update time.
                mapping.setUnreadCount(0);
                mapping.setCreatedAt(now);
            }
            // The conversation id is overwritten on every delivery, so the mapping points at the
            // conversation of the latest delivery.
            mapping.setConversationId(conversationId.trim());
            // Null means the default: the push counts as unread and the user is notified.
            if (context.getIncreaseUnread() == null || context.getIncreaseUnread()) {
                // A null unread count counts as 0, so a mapping at 2 becomes 3 and a new mapping
                // becomes 1.
                mapping.setUnreadCount((mapping.getUnreadCount() == null ? 0 : mapping.getUnreadCount()) + 1);
            }
            mapping.setUpdatedAt(now);
            // A new row is saved and an existing row is updated.
            if (newMapping) {
                mappingRepo.save(mapping);
            } else {
                mappingRepo.update(mapping);
            }
            if (context.getNotifyUser() == null || context.getNotifyUser()) {
                // The notification carries the unread count after the increment; when
                // increaseUnread is false, it carries the unchanged count.
                notificationService.notifyNewMessage(targetUserId, ScheduledPushNotificationDTO.builder()
                        .taskId(task.getId())
                        .taskName(task.getTaskName())
                        .agentId(task.getAgentId())
                        .conversationId(mapping.getConversationId())
                        .unreadCount(mapping.getUnreadCount())
                        .createdAt(now)
                        .build());
            }
            return DeliveryResult.builder()
                    .sendStatus(SendStatus.SUCCESS)
                    .conversationId(conversationId)
                    .build();
        } catch (Exception ex) {
            // Any exception, including one from the require checks, becomes a FAILURE result with
            // the exception's message, or a fixed text when the message is blank. If only the
            // notification fails, the mapping has already been saved.
            FineLoggerFactory.getLogger().error("Scheduled platform delivery failed, conversationId={}", conversationId, ex);
            return DeliveryResult.builder()
                    .sendStatus(SendStatus.FAILURE)
                    .conversationId(conversationId)
                    .errorMessage(StringUtils.isBlank(ex.getMessage()) ? "Platform delivery failed" : ex.getMessage())
                    .build();
        }
    }

    /**
     * The user's private platform mapping of the task; IM deliveries of the same task and user keep
     * their own mappings under other refs.
     */
    private ScheduledPushConversationMappingEntity findPlatformMapping(String taskId, String userId) {
        // Scans all mappings of the task and returns the first user-owned private mapping of this
        // user with the platform ref. It returns null when none matches or when the repository
        // returns null.
        List<ScheduledPushConversationMappingEntity> mappings = mappingRepo.findByTaskId(taskId);
        if (mappings == null) {
            return null;
        }
        for (ScheduledPushConversationMappingEntity mapping : mappings) {
            if (mapping != null
                    && StringUtils.equals(mapping.getOwnerType(), ConversationOwnerType.USER.name())
                    && StringUtils.equals(mapping.getScope(), ConversationScope.PRIVATE.name())
                    && StringUtils.equals(mapping.getOwnerId(), userId)
                    && StringUtils.equals(StringUtils.trimToEmpty(mapping.getExternalRef()), PLATFORM_MAPPING_REF)) {
                return mapping;
            }
        }
        return null;
    }

    private ScheduledPushTaskBean requireTask(DeliveryContext context) {
        // A task with a blank id is treated as missing.
        if (context == null || context.getTask() == null || StringUtils.isBlank(context.getTask().getId())) {
            throw new IllegalArgumentException("scheduled push task is required");
        }
        return context.getTask();
    }

    private String requireText(String value, String message) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        // The value is returned trimmed, so callers get ids without surrounding spaces.
        return value.trim();
    }
}
