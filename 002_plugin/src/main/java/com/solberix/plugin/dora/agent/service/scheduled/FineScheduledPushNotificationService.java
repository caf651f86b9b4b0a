package com.solberix.plugin.dora.agent.service.scheduled;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.entity.ScheduledPushConversationMappingEntity;
import com.solberix.plugin.dora.agent.repository.ScheduledPushConversationMappingRepo;
import com.solberix.plugin.dora.agent.repository.ScheduledPushTaskRepo;
import com.solberix.plugin.dora.agent.service.scheduled.dto.ScheduledPushNotificationDTO;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Scheduled push notifications: the unread state is the unread count of the user's private
 * conversation mappings; new messages go to the user's open SSE connections.
 */
@AutoBind
public class FineScheduledPushNotificationService implements ScheduledPushNotificationService {

    static final String NOTIFICATION_EVENT = "scheduled_push_notification";

    private final ScheduledPushSseService sseService = ConversationContext.getBean(ScheduledPushSseService.class);
    private final ScheduledPushConversationMappingRepo mappingRepo = ConversationContext.getBean(ScheduledPushConversationMappingRepo.class);
    private final ScheduledPushTaskRepo taskRepo = ConversationContext.getBean(ScheduledPushTaskRepo.class);

    @Override
    public void notifyNewMessage(String userId, ScheduledPushNotificationDTO notification) {
        sseService.send(userId, NOTIFICATION_EVENT, notification);
    }

    @Override
    public void pushUnreadNotifications(UserAuthority user) {
        String userId = user.getUserId();
        for (ScheduledPushConversationMappingEntity mapping : mappingRepo.findPrivateUnreadByUserId(userId)) {
            ScheduledPushTaskBean task = taskRepo.findById(mapping.getTaskId());
            sseService.send(userId, NOTIFICATION_EVENT, ScheduledPushNotificationDTO.builder()
                    .taskId(mapping.getTaskId())
                    .taskName(task == null ? null : task.getTaskName())
                    .agentId(task == null ? null : task.getAgentId())
                    .conversationId(mapping.getConversationId())
                    .unreadCount(mapping.getUnreadCount())
                    .createdAt(mapping.getUpdatedAt())
                    .build());
        }
    }

    @Override
    public int countUnread(String userId) {
        int count = 0;
        for (ScheduledPushConversationMappingEntity mapping : mappingRepo.findPrivateUnreadByUserId(userId)) {
            count += mapping.getUnreadCount() == null ? 0 : mapping.getUnreadCount();
        }
        return count;
    }

    /**
     * Marks read the user's unread mappings of the agent's tasks (of every agent when agentId is
     * blank); with latestNotificationId, only the mappings updated up to that mapping's update.
     *
     * @return the conversation ids marked read
     */
    @Override
    public List<String> markAgentNotificationsRead(String agentId, String userId, String latestNotificationId) {
        List<ScheduledPushConversationMappingEntity> unread = mappingRepo.findPrivateUnreadByUserId(userId);
        Long latest = null;
        for (ScheduledPushConversationMappingEntity mapping : unread) {
            if (StringUtils.equals(mapping.getId(), latestNotificationId)) {
                latest = mapping.getUpdatedAt();
            }
        }
        List<String> ids = new ArrayList<>();
        List<String> conversationIds = new ArrayList<>();
        for (ScheduledPushConversationMappingEntity mapping : unread) {
            if (StringUtils.isNotBlank(agentId)) {
                ScheduledPushTaskBean task = taskRepo.findById(mapping.getTaskId());
                if (task == null || !agentId.equals(task.getAgentId())) {
                    continue;
                }
            }
            if (latest != null && mapping.getUpdatedAt() != null && mapping.getUpdatedAt() > latest) {
                continue;
            }
            ids.add(mapping.getId());
            conversationIds.add(mapping.getConversationId());
        }
        mappingRepo.batchMarkRead(ids, System.currentTimeMillis());
        return conversationIds;
    }
}
