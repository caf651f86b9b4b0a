/*
 * Holds IM channel credentials posted under snake_case JSON keys and hands them on as trimmed
 * values. toDTO copies every field into an ImChannelCredentialDTO, while the two resolve methods
 * pick which field serves as the bot id or the secret for a given channel type. Channel strings
 * are converted through ImChannelType.fromValue, and channel types without a case here yield null.
 */
package com.solberix.plugin.dora.im.controller.request;

import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImChannelCredentialDTO;
import com.fr.third.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class ImChannelCredentialRequest {

    @JsonProperty("bot_id")
    private String botId;

    @JsonProperty("bot_secret")
    private String botSecret;

    @JsonProperty("app_id")
    private String appId;

    @JsonProperty("app_secret")
    private String appSecret;

    @JsonProperty("client_id")
    private String clientId;

    @JsonProperty("client_secret")
    private String clientSecret;

    @JsonProperty("robot_code")
    private String robotCode;

    @JsonProperty("ai_card_template_id")
    private String aiCardTemplateId;

    @JsonProperty("tenant_id")
    private String tenantId;

    @JsonProperty("bot_token")
    private String botToken;

    @JsonProperty("webhook_secret")
    private String webhookSecret;

    @JsonProperty("api_base_url")
    private String apiBaseUrl;

    @JsonProperty("bot_username")
    private String botUsername;

    /**
     * Each field is trimmed but not turned into null, so " " becomes an empty string and null
     * stays null.
     */
    public ImChannelCredentialDTO toDTO() {
        return ImChannelCredentialDTO.builder()
                .botId(normalizeText(botId))
                .botSecret(normalizeText(botSecret))
                .appId(normalizeText(appId))
                .appSecret(normalizeText(appSecret))
                .clientId(normalizeText(clientId))
                .clientSecret(normalizeText(clientSecret))
                .robotCode(normalizeText(robotCode))
                .aiCardTemplateId(normalizeText(aiCardTemplateId))
                .tenantId(normalizeText(tenantId))
                .botToken(normalizeText(botToken))
                .webhookSecret(normalizeText(webhookSecret))
                .apiBaseUrl(normalizeText(apiBaseUrl))
                .botUsername(normalizeText(botUsername))
                .build();
    }

    /**
     * WeCom uses botId, and Feishu and Teams use appId; DingTalk and Telegram try a preferred
     * field first and then fall back, where blank means null, empty or whitespace.
     */
    public String resolveBotIdByChannel(String channelType) {
        ImChannelType normalizedChannelType = ImChannelType.fromValue(channelType);
        switch (normalizedChannelType) {
            case WECOM:
                return normalizeText(botId);
            case FEISHU:
                return normalizeText(appId);
            case TEAMS:
                return normalizeText(appId);
            case DINGTALK:
                // robotCode is preferred; when it is blank, clientId is returned even if that is
                // blank too.
                String normalizedRobotCode = normalizeText(robotCode);
                if (!isBlank(normalizedRobotCode)) {
                    return normalizedRobotCode;
                }
                return normalizeText(clientId);
            case TELEGRAM:
                String normalizedBotId = normalizeText(botId);
                if (!isBlank(normalizedBotId)) {
                    return normalizedBotId;
                }
                String normalizedToken = normalizeText(botToken);
                // Without an explicit botId, the id is the part of the token before its first
                // colon: "12345:abcDEF" gives "12345".
                if (!isBlank(normalizedToken) && normalizedToken.contains(":")) {
                    return normalizedToken.substring(0, normalizedToken.indexOf(":"));
                }
                // A token with no colon is returned whole, and a blank token is returned as
                // trimmed, which may be empty or null.
                return normalizedToken;
            default:
                return null;
        }
    }

    /**
     * Each channel has a single secret field with no fallback: Telegram's secret is the whole bot
     * token, and DingTalk's is clientSecret.
     */
    public String resolveSecretByChannel(String channelType) {
        ImChannelType normalizedChannelType = ImChannelType.fromValue(channelType);
        switch (normalizedChannelType) {
            case WECOM:
                return normalizeText(botSecret);
            case FEISHU:
                return normalizeText(appSecret);
            case TEAMS:
                return normalizeText(appSecret);
            case TELEGRAM:
                return normalizeText(botToken);
            case DINGTALK:
                return normalizeText(clientSecret);
            default:
                return null;
        }
    }

    private String normalizeText(String value) {
        if (value == null) {
            return null;
        }
        return value.trim();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
