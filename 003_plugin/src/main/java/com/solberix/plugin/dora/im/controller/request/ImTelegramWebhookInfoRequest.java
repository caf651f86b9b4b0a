/*
 * Identifies the Telegram bot whose webhook info is requested; the key is required non-blank and
 * read back trimmed.
 */
package com.solberix.plugin.dora.im.controller.request;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ImTelegramWebhookInfoRequest {

    @NotBlank(message = "botKey can not be blank")
    private String botKey;

    public String getNormalizedBotKey() {
        return botKey == null ? null : botKey.trim();
    }
}
