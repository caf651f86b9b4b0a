/*
 * Holds a delivery outcome: a success flag, a message id and an error message, created through its
 * Lombok builder.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImDeliveryResultDTO {
    private boolean success;
    private String messageId;
    private String errorMessage;
}
