/*
 * Holds the credential fields for every IM channel kind and picks, per channel type string, which
 * fields act as the bot id and the secret. Both resolvers map the string through
 * ImChannelType.fromValue, switch on the result and return the chosen field trimmed, so a null
 * field stays null.
 */
package com.solberix.plugin.dora.im.service.dto;

import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Setters return void rather than this, while the builder gives chained construction.
 */
@Data
@Accessors(chain = false)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImChannelCredentialDTO {

    private String botId;
    private String botSecret;
    private String appId;
    private String appSecret;
    private String clientId;
    private String clientSecret;
    private String robotCode;
    private String aiCardTemplateId;
    private String tenantId;
    private String botToken;
    private String webhookSecret;
    private String apiBaseUrl;
    private String botUsername;

    public String resolveBotIdByChannel(String channelType) {
        ImChannelType normalizedChannelType = ImChannelType.fromValue(channelType);
        switch (normalizedChannelType) {
            case WECOM:
                return normalizeText(botId);
            case FEISHU:
                return normalizeText(appId);
            case TEAMS:
                return normalizeText(appId);
            case TELEGRAM: {
                String normalizedBotId = normalizeText(botId);
                // A whitespace-only botId counts as missing here, so the token fallback runs.
                if (!isBlank(normalizedBotId)) {
                    return normalizedBotId;
                }
                // Fall back to the id part of a "<id>:<secret>" bot token
                String normalizedToken = normalizeText(botToken);
                if (!isBlank(normalizedToken) && normalizedToken.contains(":")) {
                    // For a token "123:abc" the id returned is "123", the text before the first
                    // colon.
                    return normalizedToken.substring(0, normalizedToken.indexOf(":"));
                }
                // A token without a colon is returned whole, and a blank token comes back trimmed,
                // possibly as an empty string.
                return normalizedToken;
            }
            case DINGTALK: {
                String normalizedRobotCode = normalizeText(robotCode);
                // DingTalk prefers robotCode; if it is null or blank, clientId is used.
                if (!isBlank(normalizedRobotCode)) {
                    return normalizedRobotCode;
                }
                return normalizeText(clientId);
            }
            // Channel types without a mapping here resolve to null.
            default:
                return null;
        }
    }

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
                // Telegram has no separate secret, so the full bot token is returned, including
                // its id part.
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
        // Trimming keeps an empty result as "" rather than null, so callers still need isBlank to
        // detect a missing value.
        return value.trim();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
