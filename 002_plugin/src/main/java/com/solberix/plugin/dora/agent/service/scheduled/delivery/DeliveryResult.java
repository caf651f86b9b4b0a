package com.solberix.plugin.dora.agent.service.scheduled.delivery;

import com.solberix.plugin.dora.agent.bean.enums.SendStatus;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of delivering a scheduled push to one target.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeliveryResult {

    private SendStatus sendStatus;
    private String conversationId;
    private String errorMessage;
}
