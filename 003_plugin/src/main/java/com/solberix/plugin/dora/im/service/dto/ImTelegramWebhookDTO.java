/*
 * Holds webhook status fields; Lombok supplies a builder and accessors but no no-argument
 * constructor.
 */
package com.solberix.plugin.dora.im.service.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class ImTelegramWebhookDTO {
    private boolean ok;
    private boolean result;
    private String webhookUrl;
    private Integer pendingUpdateCount;
    private String lastErrorMessage;
}
