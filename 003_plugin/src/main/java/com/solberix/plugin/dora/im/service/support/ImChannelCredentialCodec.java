/*
 * Converts per-channel credentials to and from a flat JSON object with snake_case keys. serialize
 * and deserialize each switch on the channel type resolved by ImChannelType.fromValue, and each
 * reads or writes only the keys that channel uses. The two switches must therefore keep matching
 * key names for stored JSON to read back. TEAMS uses the same app_id and app_secret keys as
 * FEISHU, plus tenant_id, and values are trimmed in both directions.
 */
package com.solberix.plugin.dora.im.service.support;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.dora.im.service.adapter.ImChannelType;
import com.solberix.plugin.dora.im.service.dto.ImChannelCredentialDTO;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImChannelCredentialCodec {

    public String serialize(String channelType, ImChannelCredentialDTO credentials) {
        // Null credentials give null instead of a JSON string.
        if (credentials == null) {
            return null;
        }
        // LinkedHashMap makes the key order in the output follow the put order of each case.
        Map<String, String> values = new LinkedHashMap<>();
        ImChannelType normalizedChannelType = ImChannelType.fromValue(channelType);
        switch (normalizedChannelType) {
            case WECOM:
                putIfNotBlank(values, "bot_id", credentials.getBotId());
                putIfNotBlank(values, "bot_secret", credentials.getBotSecret());
                break;
            case FEISHU:
                // Example: for FEISHU, appId " a1 " with a blank appSecret serializes to
                // {"app_id":"a1"}; fields that belong to other channels are ignored.
                putIfNotBlank(values, "app_id", credentials.getAppId());
                putIfNotBlank(values, "app_secret", credentials.getAppSecret());
                break;
            case TEAMS:
                putIfNotBlank(values, "app_id", credentials.getAppId());
                putIfNotBlank(values, "app_secret", credentials.getAppSecret());
                putIfNotBlank(values, "tenant_id", credentials.getTenantId());
                break;
            case TELEGRAM:
                putIfNotBlank(values, "bot_id", credentials.getBotId());
                putIfNotBlank(values, "bot_token", credentials.getBotToken());
                putIfNotBlank(values, "webhook_secret", credentials.getWebhookSecret());
                putIfNotBlank(values, "api_base_url", credentials.getApiBaseUrl());
                putIfNotBlank(values, "bot_username", credentials.getBotUsername());
                break;
            case DINGTALK:
                putIfNotBlank(values, "robot_code", credentials.getRobotCode());
                putIfNotBlank(values, "client_id", credentials.getClientId());
                putIfNotBlank(values, "client_secret", credentials.getClientSecret());
                putIfNotBlank(values, "ai_card_template_id", credentials.getAiCardTemplateId());
                break;
            // A channel type without its own case writes nothing, so the result is an empty JSON
            // object.
            default:
                break;
        }
        return JSON.toJSONString(values);
    }

    public ImChannelCredentialDTO deserialize(String channelType, String credentialsJson) {
        // Blank input returns null. Otherwise absent keys stay null and keys for other channels
        // are ignored, so {"app_id":"a1"} read as FEISHU yields appId a1 and a null appSecret.
        if (isBlank(credentialsJson)) {
            return null;
        }
        JSONObject values = JSON.parseObject(credentialsJson);
        ImChannelType normalizedChannelType = ImChannelType.fromValue(channelType);
        ImChannelCredentialDTO.ImChannelCredentialDTOBuilder builder = ImChannelCredentialDTO.builder();
        switch (normalizedChannelType) {
            case WECOM:
                builder.botId(normalizeText(values.getString("bot_id")))
                        .botSecret(normalizeText(values.getString("bot_secret")));
                break;
            case FEISHU:
                builder.appId(normalizeText(values.getString("app_id")))
                        .appSecret(normalizeText(values.getString("app_secret")));
                break;
            case TEAMS:
                builder.appId(normalizeText(values.getString("app_id")))
                        .appSecret(normalizeText(values.getString("app_secret")))
                        .tenantId(normalizeText(values.getString("tenant_id")));
                break;
            case TELEGRAM:
                builder.botId(normalizeText(values.getString("bot_id")))
                        .botToken(normalizeText(values.getString("bot_token")))
                        .webhookSecret(normalizeText(values.getString("webhook_secret")))
                        .apiBaseUrl(normalizeText(values.getString("api_base_url")))
                        .botUsername(normalizeText(values.getString("bot_username")));
                break;
            case DINGTALK:
                builder.robotCode(normalizeText(values.getString("robot_code")))
                        .clientId(normalizeText(values.getString("client_id")))
                        .clientSecret(normalizeText(values.getString("client_secret")))
                        .aiCardTemplateId(normalizeText(values.getString("ai_card_template_id")));
                break;
            // A channel type without its own case still returns a DTO, with every field null.
            default:
                break;
        }
        return builder.build();
    }

    /**
     * Blank values are left out rather than written as empty strings, so deserialize later reads
     * them back as null.
     */
    private void putIfNotBlank(Map<String, String> values, String key, String value) {
        String normalizedValue = normalizeText(value);
        if (!isBlank(normalizedValue)) {
            values.put(key, normalizedValue);
        }
    }

    /**
     * Trims while keeping null as null.
     */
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
