/*
 * Holds one batch of scheduled push notifications with an unread total; Lombok generates
 * accessors, both constructors and a builder.
 */
package com.solberix.plugin.dora.agent.service.scheduled.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ScheduledPushBatchEventDTO {
    private Integer totalUnread;
    private List<ScheduledPushNotificationDTO> notifications;
}
