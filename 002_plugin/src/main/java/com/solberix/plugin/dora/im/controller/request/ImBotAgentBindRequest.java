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

    private ImChannelCredentialDTO credentials;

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
        ImChannelCredentialDTO dto = new ImChannelCredentialDTO();
        dto.setBotId(trim(credentials.getBotId()));
        dto.setBotSecret(trim(credentials.getBotSecret()));
        dto.setAppId(trim(credentials.getAppId()));
        dto.setAppSecret(trim(credentials.getAppSecret()));
        dto.setClientId(trim(credentials.getClientId()));
        dto.setClientSecret(trim(credentials.getClientSecret()));
        dto.setRobotCode(trim(credentials.getRobotCode()));
        dto.setAiCardTemplateId(trim(credentials.getAiCardTemplateId()));
        dto.setTenantId(trim(credentials.getTenantId()));
        dto.setBotToken(trim(credentials.getBotToken()));
        dto.setWebhookSecret(trim(credentials.getWebhookSecret()));
        dto.setApiBaseUrl(trim(credentials.getApiBaseUrl()));
        dto.setBotUsername(trim(credentials.getBotUsername()));
        return dto;
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
