package com.solberix.plugin.dora.agent.service.scheduled.delivery;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a prepared scheduled push goes: the target user and the conversation.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeliveryTarget {

    private String targetId;
    private String conversationId;
}
