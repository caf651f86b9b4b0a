/*
 * Carries an IM bot binding, with channelType and agentId declared not blank. Its normalized
 * getters return trimmed copies of these values and of each credential field, while the stored
 * fields stay as the client sent them.
 */
package com.solberix.plugin.dora.im.controller.request;

import com.solberix.plugin.dora.im.service.dto.ImChannelCredentialDTO;
import lombok.Data;

import javax.validation.constraints.NotBlank;

/**
 * Body of binding an IM bot to an agent: the channel, the bot credentials and the agent.
 */
@Data
public class ImBotAgentBindRequest {

    @NotBlank(message = "channelType can not be blank")
    private String channelType;

    @NotBlank(message = "agentId can not be blank")
    private String agentId;

    /**
     * May be absent, in which case getNormalizedCredentials returns null.
     */
    private ImChannelCredentialDTO credentials;

    /**
     * Trimming keeps a whitespace-only value as an empty string rather than null; for example "
     * abc  " gives "abc".
     */
    public String getNormalizedChannelType() {
        return channelType == null ? null : channelType.trim();
    }

    public String getNormalizedAgentId() {
        return agentId == null ? null : agentId.trim();
    }

    /**
     * A copy of the credentials with every text value trimmed; null when none were sent.
     */
    public ImChannelCredentialDTO getNormalizedCredentials() {
        if (credentials == null) {
            return null;
        }
        // Builds a new DTO, so the request's own credentials stay untrimmed. Each of the thirteen
        // fields listed is passed through trim, and any credential field not named in this builder
        // chain is left unset in the copy.
        return ImChannelCredentialDTO.builder()
                .botId(trim(credentials.getBotId()))
                .botSecret(trim(credentials.getBotSecret()))
                .appId(trim(credentials.getAppId()))
                .appSecret(trim(credentials.getAppSecret()))
                .clientId(trim(credentials.getClientId()))
                .clientSecret(trim(credentials.getClientSecret()))
                .robotCode(trim(credentials.getRobotCode()))
                .aiCardTemplateId(trim(credentials.getAiCardTemplateId()))
                .tenantId(trim(credentials.getTenantId()))
                .botToken(trim(credentials.getBotToken()))
                .webhookSecret(trim(credentials.getWebhookSecret()))
                .apiBaseUrl(trim(credentials.getApiBaseUrl()))
                .botUsername(trim(credentials.getBotUsername()))
                .build();
    }

    /**
     * Null-safe trim: null stays null, and an empty result stays empty.
     */
    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
