/*
 * Holds a Telegram bot key plus the webhook URL and secret to register. Each field is required
 * non-blank by validation and read back trimmed by its normalized getter, which returns null only
 * when the field itself is null.
 */
package com.solberix.plugin.dora.im.controller.request;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ImTelegramWebhookConfigRequest {

    @NotBlank(message = "botKey can not be blank")
    private String botKey;

    @NotBlank(message = "webhookUrl can not be blank")
    private String webhookUrl;

    @NotBlank(message = "webhookSecret can not be blank")
    private String webhookSecret;

    public String getNormalizedBotKey() {
        return botKey == null ? null : botKey.trim();
    }

    public String getNormalizedWebhookUrl() {
        return webhookUrl == null ? null : webhookUrl.trim();
    }

    public String getNormalizedWebhookSecret() {
        return webhookSecret == null ? null : webhookSecret.trim();
    }
}
