/*
 * Carries what a user is told about one scheduled push: the task, agent and conversation, the
 * unread count and the creation time. It can be built with the Lombok builder.
 */
package com.solberix.plugin.dora.agent.service.scheduled.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A scheduled push notification sent to a user.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledPushNotificationDTO {

    private String taskId;
    private String taskName;
    private String agentId;
    private String conversationId;
    private Integer unreadCount;
    private Long createdAt;
}
