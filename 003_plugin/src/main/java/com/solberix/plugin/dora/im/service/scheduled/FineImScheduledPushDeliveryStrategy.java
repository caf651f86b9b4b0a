/*
 * Delivers the output of a scheduled push task to an IM user through a bot binding, in two phases.
 * prepareTarget checks that the task and binding exist and that the binding belongs to the task's
 * agent. It resolves the target user's name, finds or creates an IM session keyed by user name,
 * agent and channel type, and returns that session id as the conversation id.
 * completePreparedDelivery sends the generated text and artifacts through ImGatewayService. On
 * success it upserts a per-task conversation mapping tagged "IM:<channelType>:<bindingId>",
 * increments the unread count and notifies the user. Once the binding id and target id are known,
 * failures are returned as FAILURE results instead of being thrown.
 */
package com.solberix.plugin.dora.im.service.scheduled;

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
import com.solberix.plugin.dora.agent.service.scheduled.delivery.DeliveryContext;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.DeliveryResult;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.DeliveryTarget;
import com.solberix.plugin.dora.agent.service.scheduled.delivery.PreparedPushDeliveryStrategy;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushNotificationDTO;
import com.solberix.plugin.dora.im.entity.ImBotBindingEntity;
import com.solberix.plugin.dora.im.entity.ImSessionMappingEntity;
import com.solberix.plugin.dora.im.repository.ImBotBindingRepo;
import com.solberix.plugin.dora.im.repository.ImSessionMappingRepo;
import com.solberix.plugin.dora.im.service.ImGatewayService;
import com.solberix.plugin.dora.im.service.dto.ImDeliveryResultDTO;
import com.solberix.plugin.dora.im.service.support.FineImDoraSessionSyncHelper;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@AutoBind
/**
 * IM \u5B9A\u65F6\u63A8\u9001\u6295\u9012\u7B56\u7565\u3002
 */
public class FineImScheduledPushDeliveryStrategy implements PreparedPushDeliveryStrategy {

    /**
     * Every delivery through this strategy is sent as a text message, whatever the artifacts
     * contain.
     */
    private static final String MESSAGE_TYPE_TEXT = "TEXT";
    /**
     * Starts the externalRef that tells IM conversation mappings apart; channel type "X" with
     * binding "b1" gives "IM:X:b1".
     */
    private static final String IM_MAPPING_REF_PREFIX = "IM:";

    private final ImBotBindingRepo botBindingRepo;
    private final ImSessionMappingRepo sessionMappingRepo;
    private final ImGatewayService imGatewayService;

    /**
     * Looks up all three collaborators through ConversationContext when the instance is built.
     */
    public FineImScheduledPushDeliveryStrategy() {
        this(ConversationContext.getBean(ImBotBindingRepo.class),
                ConversationContext.getBean(ImSessionMappingRepo.class),
                ConversationContext.getBean(ImGatewayService.class));
    }

    public FineImScheduledPushDeliveryStrategy(ImBotBindingRepo botBindingRepo,
                                               ImSessionMappingRepo sessionMappingRepo,
                                               ImGatewayService imGatewayService) {
        this.botBindingRepo = botBindingRepo;
        this.sessionMappingRepo = sessionMappingRepo;
        this.imGatewayService = imGatewayService;
    }

    @Override
    public boolean supports(PushChannel channel) {
        return channel != null && channel.getType() == ChannelType.IM;
    }

    @Override
    /**
     * \u6267\u884C delivery target\u3002
     */
    public DeliveryTarget prepareTarget(DeliveryContext context) {
        // The checks run in order: task, binding id, binding existence, agent ownership,
        // connection id, channel type and then target user. The first failure throws
        // IllegalArgumentException before any session is created.
        ScheduledPushTaskBean task = requireTask(context);
        String bindingId = requireBindingId(context);
        ImBotBindingEntity binding = botBindingRepo.findById(bindingId);
        if (binding == null) {
            throw new IllegalArgumentException("IM bot binding not found");
        }
        // equalsText compares trimmed values, so a binding whose agent id differs only by
        // surrounding spaces is still accepted.
        if (!equalsText(task.getAgentId(), binding.getAgentId())) {
            throw new IllegalArgumentException("IM bot binding agent mismatch");
        }
        requireText(binding.getConnectionId(), "IM bot binding connection id is required");
        String channelType = requireText(binding.getChannelType(), "IM bot binding channel type is required");
        String targetUserId = requireTargetUserId(context);
        UserAuthority targetUserAuthority = resolveTargetUserAuthority(targetUserId);
        // The session is keyed by user name, not user id, so this resolves the user's authority
        // first.
        String doraUserName = requireText(targetUserAuthority.getUserName(), "scheduled push target userName is required");
        // The session name falls back to the task id only when the task name is null; a blank task
        // name is passed as it is.
        String sessionId = resolveOrCreateSessionId(doraUserName, task.getAgentId(), channelType,
                targetUserAuthority,
                task.getTaskName() == null ? task.getId() : task.getTaskName());
        // targetId carries the user id, not the name, so completePreparedDelivery resolves the
        // name again from it.
        return DeliveryTarget.builder()
                .targetId(targetUserId)
                .conversationId(sessionId)
                .build();
    }

    @Override
    /**
     * \u5B8C\u6210 prepared delivery\u3002
     */
    public DeliveryResult completePreparedDelivery(DeliveryContext context, DeliveryTarget target) {
        // This runs outside the try block, so a missing channel or binding id throws instead of
        // returning a FAILURE result.
        String bindingId = requireBindingId(context);
        // Without a prepared target, the user id comes from the context and there is no
        // conversation id, so the gateway gets null.
        String targetUserId = target == null ? requireTargetUserId(context) : requireText(target.getTargetId(), "target userId is required");
        String conversationId = target == null ? null : target.getConversationId();
        try {
            String content = requireText(context == null ? null : context.getGeneratedContent(), "generated content is required");
            // A user that can no longer be resolved throws here and ends up as a FAILURE result
            // through the catch block.
            String doraUserName = resolveDoraUserName(targetUserId);
            ImDeliveryResultDTO result = imGatewayService.deliverByBinding(
                    bindingId,
                    doraUserName,
                    MESSAGE_TYPE_TEXT,
                    content,
                    conversationId,
                    context == null ? Collections.emptyList() : context.getArtifacts(),
                    Collections.emptyList());
            // A null result counts as failure. The unread update runs inside the try block, so an
            // exception there is reported as FAILURE even after the gateway reported success.
            if (result != null && result.isSuccess()) {
                updateUnreadAndNotify(context, targetUserId, conversationId, bindingId);
                return DeliveryResult.builder()
                        .sendStatus(SendStatus.SUCCESS)
                        .conversationId(conversationId)
                        .build();
            }
            // Uses the gateway's error message when it has one, otherwise "IM delivery failed".
            return DeliveryResult.builder()
                    .sendStatus(SendStatus.FAILURE)
                    .conversationId(conversationId)
                    .errorMessage(resolveErrorMessage(result, "IM delivery failed"))
                    .build();
        } catch (Exception ex) {
            // Logs the binding id with the stack trace; the caller only receives the exception
            // message.
            FineLoggerFactory.getLogger().error("Scheduled IM delivery failed, bindingId={}", bindingId, ex);
            return DeliveryResult.builder()
                    .sendStatus(SendStatus.FAILURE)
                    .conversationId(conversationId)
                    .errorMessage(resolveErrorMessage(ex))
                    .build();
        }
    }

    private void updateUnreadAndNotify(DeliveryContext context,
                                       String targetUserId,
                                       String conversationId,
                                       String bindingId) {
        // Unread tracking needs a task id and a target user; without them the step is skipped
        // quietly.
        if (context == null || context.getTask() == null || isBlank(context.getTask().getId()) || isBlank(targetUserId)) {
            return;
        }
        ScheduledPushConversationMappingRepo mappingRepo;
        // The mapping repository is looked up on each call; if looking it up fails, the failure is
        // logged at info level and unread tracking is skipped while the delivery stays successful.
        try {
            mappingRepo = ConversationContext.getBean(ScheduledPushConversationMappingRepo.class);
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info("Scheduled push conversation mapping repo is unavailable, skip IM unread update");
            return;
        }
        String externalRef = buildImMappingRef(context, bindingId);
        // A mapping is reused only when task id, USER owner type, owner id and externalRef all
        // match, so different bindings for the same task keep separate counters.
        ScheduledPushConversationMappingEntity mapping = findImMapping(mappingRepo, context, targetUserId, externalRef);
        boolean newMapping = mapping == null;
        if (newMapping) {
            mapping = buildConversationMapping(context, targetUserId, conversationId, externalRef);
        }
        // An existing mapping keeps its old conversation id when this delivery has none.
        if (!isBlank(conversationId)) {
            mapping.setConversationId(conversationId.trim());
        }
        mapping.setExternalRef(externalRef);
        if (shouldIncreaseUnread(context)) {
            // A null count is treated as 0. A new mapping starts at 0, so the first delivery
            // leaves it at 1.
            mapping.setUnreadCount((mapping.getUnreadCount() == null ? 0 : mapping.getUnreadCount()) + 1);
        }
        mapping.setUpdatedAt(System.currentTimeMillis());
        // New mappings are inserted and existing ones updated, chosen by whether findImMapping
        // found a row.
        if (newMapping) {
            mappingRepo.save(mapping);
        } else {
            mappingRepo.update(mapping);
        }
        // The notification is sent after the write, so it carries the unread count just stored.
        if (shouldNotifyUser(context)) {
            notifyUser(context, targetUserId, mapping);
        }
    }

    /**
     * A new mapping is owned by the target user with PRIVATE scope and a zero unread count. A
     * blank conversation id throws IllegalArgumentException.
     */
    private ScheduledPushConversationMappingEntity buildConversationMapping(DeliveryContext context,
                                                                            String targetUserId,
                                                                            String conversationId,
                                                                            String externalRef) {
        ScheduledPushConversationMappingEntity entity = new ScheduledPushConversationMappingEntity();
        long now = System.currentTimeMillis();
        entity.setId(UUID.randomUUID().toString());
        entity.setTaskId(context.getTask().getId());
        entity.setOwnerType(ConversationOwnerType.USER.name());
        entity.setOwnerId(targetUserId);
        entity.setScope(ConversationScope.PRIVATE.name());
        entity.setExternalRef(externalRef);
        entity.setConversationId(requireText(conversationId, "conversationId is required"));
        entity.setUnreadCount(0);
        entity.setCreatedAt(now);
        entity.setUpdatedAt(now);
        return entity;
    }

    private ScheduledPushConversationMappingEntity findImMapping(ScheduledPushConversationMappingRepo mappingRepo,
                                                                 DeliveryContext context,
                                                                 String targetUserId,
                                                                 String externalRef) {
        // Scans all mappings of the task and returns the first one that matches; null entries are
        // skipped.
        List<ScheduledPushConversationMappingEntity> mappings = mappingRepo.findByTaskId(context.getTask().getId());
        if (mappings == null || mappings.isEmpty()) {
            return null;
        }
        for (ScheduledPushConversationMappingEntity mapping : mappings) {
            if (mapping == null) {
                continue;
            }
            if (!equalsText(mapping.getOwnerType(), ConversationOwnerType.USER.name())) {
                continue;
            }
            if (!equalsText(mapping.getOwnerId(), targetUserId)) {
                continue;
            }
            if (!equalsText(mapping.getExternalRef(), externalRef)) {
                continue;
            }
            return mapping;
        }
        return null;
    }

    private String buildImMappingRef(DeliveryContext context, String bindingId) {
        // The channel type from the push channel takes priority. The binding is read only when
        // that value is blank, and if both are blank the call throws.
        String channelType = context == null || context.getChannel() == null ? null : context.getChannel().getChannelType();
        if (isBlank(channelType) && !isBlank(bindingId)) {
            ImBotBindingEntity binding = botBindingRepo.findById(bindingId);
            channelType = binding == null ? null : binding.getChannelType();
        }
        return IM_MAPPING_REF_PREFIX + requireText(channelType, "IM channel type is required")
                + ":" + requireText(bindingId, "bindingId is required");
    }

    private void notifyUser(DeliveryContext context,
                            String targetUserId,
                            ScheduledPushConversationMappingEntity mapping) {
        // The notification service is looked up on each call. Any failure, including one inside
        // notifyNewMessage, is logged at info level and ignored, so it never changes the delivery
        // status.
        try {
            ScheduledPushNotificationService notificationService = ConversationContext.getBean(ScheduledPushNotificationService.class);
            notificationService.notifyNewMessage(targetUserId, ScheduledPushNotificationDTO.builder()
                    .taskId(context.getTask().getId())
                    .taskName(context.getTask().getTaskName())
                    .agentId(context.getTask().getAgentId())
                    .conversationId(mapping.getConversationId())
                    .unreadCount(mapping.getUnreadCount() == null ? 0 : mapping.getUnreadCount())
                    .createdAt(System.currentTimeMillis())
                    .build());
        } catch (Exception ex) {
            FineLoggerFactory.getLogger().info(
                    "Scheduled push notification service is unavailable, taskId={}, targetId={}",
                    context.getTask().getId(), targetUserId);
        }
    }

    /**
     * A null notifyUser flag means notify; only an explicit false turns it off.
     */
    private boolean shouldNotifyUser(DeliveryContext context) {
        return context.getNotifyUser() == null || context.getNotifyUser();
    }

    private boolean shouldIncreaseUnread(DeliveryContext context) {
        // A null increaseUnread flag means increment; only an explicit false turns it off.
        return context.getIncreaseUnread() == null || context.getIncreaseUnread();
    }

    private ScheduledPushTaskBean requireTask(DeliveryContext context) {
        // The task id and agent id must both be non-blank; prepareTarget relies on the agent id
        // for the ownership check and the session key.
        if (context == null || context.getTask() == null || isBlank(context.getTask().getId())) {
            throw new IllegalArgumentException("scheduled push task is required");
        }
        if (isBlank(context.getTask().getAgentId())) {
            throw new IllegalArgumentException("scheduled push task agentId is required");
        }
        return context.getTask();
    }

    private String requireBindingId(DeliveryContext context) {
        // A null context or channel throws before the binding id itself is checked.
        if (context == null || context.getChannel() == null) {
            throw new IllegalArgumentException("IM push channel is required");
        }
        return requireText(context.getChannel().getBindingId(), "bindingId is required");
    }

    private String requireTargetUserId(DeliveryContext context) {
        if (context == null) {
            throw new IllegalArgumentException("scheduled push delivery context is required");
        }
        return requireText(context.getTargetId(), "target userId is required");
    }

    private String resolveDoraUserName(String userId) {
        // Resolves the user again from the id on every call, so a user removed between prepare and
        // delivery fails here.
        return requireText(resolveTargetUserAuthority(userId).getUserName(), "scheduled push target userName is required");
    }

    private UserAuthority resolveTargetUserAuthority(String userId) {
        // A null result from UserAuthorityUtil becomes IllegalArgumentException.
        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
        if (userAuthority == null) {
            throw new IllegalArgumentException("scheduled push target user not found");
        }
        return userAuthority;
    }

    private String resolveOrCreateSessionId(String doraUserName,
                                            String agentId,
                                            String channelType,
                                            UserAuthority targetUserAuthority,
                                            String sessionName) {
        ImSessionMappingEntity mapping = sessionMappingRepo.findByDoraUserNameAndAgentIdAndChannelType(
                doraUserName, agentId, channelType);
        // An existing mapping is reused only when its session id is non-blank, and the trimmed id
        // is returned.
        if (mapping != null && !isBlank(mapping.getSessionId())) {
            return mapping.getSessionId().trim();
        }
        String sessionId = UUID.randomUUID().toString();
        ImSessionMappingEntity entity = new ImSessionMappingEntity();
        entity.setDoraUserName(doraUserName);
        entity.setAgentId(agentId);
        entity.setChannelType(channelType);
        entity.setSessionId(sessionId);
        // The mapping is saved before ensureDoraSession runs, and the Dora session is set up only
        // for a newly created id, not for a reused one.
        sessionMappingRepo.save(entity);
        FineImDoraSessionSyncHelper.ensureDoraSession(sessionId, targetUserAuthority, agentId, sessionName);
        return sessionId;
    }

    private String resolveErrorMessage(ImDeliveryResultDTO result, String fallback) {
        // The gateway's message is returned without trimming, as long as it is not blank.
        if (result != null && !isBlank(result.getErrorMessage())) {
            return result.getErrorMessage();
        }
        return fallback;
    }

    private String resolveErrorMessage(Exception ex) {
        // Uses the exception message when it is non-blank, otherwise the generic failure text.
        if (ex != null && !isBlank(ex.getMessage())) {
            return ex.getMessage();
        }
        return "IM delivery failed";
    }

    private String requireText(String value, String message) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }

    private boolean equalsText(String left, String right) {
        // Both sides are trimmed before comparing, and null equals only null; for example " a "
        // equals "a", but "" does not equal null.
        if (left == null) {
            return right == null;
        }
        return left.trim().equals(right == null ? null : right.trim());
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
