package com.solberix.plugin.dora.im.service;

import com.solberix.plugin.dora.im.service.dto.ImBotBindingDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelConnectionHealthDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelCredentialDTO;
import com.solberix.plugin.dora.im.service.dto.ImDingtalkAppIntegrationConfigDTO;
import com.solberix.plugin.dora.im.service.dto.ImFeishuAppIntegrationConfigDTO;
import com.solberix.plugin.dora.im.service.dto.ImJavaGatewayConfigDTO;
import com.solberix.plugin.dora.im.service.dto.ImSessionDTO;
import com.solberix.plugin.dora.im.service.dto.ImTelegramWebhookDTO;
import com.solberix.plugin.dora.im.service.dto.ImUserMappingBatchBindItemDTO;
import com.solberix.plugin.dora.im.service.dto.ImUserMappingBatchBindResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImUserMappingDTO;
import com.solberix.plugin.dora.im.service.dto.ImWecomUseridResolverConfigDTO;

import java.util.List;

/**
 * 统一 IM 绑定与用户映射服务。
 */
public interface ImBindingService {
    /**
     * Bind and update take the same arguments. Lookup by bot is keyed by botId, while unbind, the
     * health check and the other lookup use agentId.
     */
    void bindBotBinding(String channelType, ImChannelCredentialDTO credentialDTO, String agentId);

    void updateBotBinding(String channelType, ImChannelCredentialDTO credentialDTO, String agentId);

    void unbindBotBinding(String channelType, String agentId);

    ImBotBindingDTO getBotBindingByBotId(String channelType, String botId);

    ImBotBindingDTO getBotBindingByAgentId(String channelType, String agentId);

    ImChannelConnectionHealthDTO getBotConnectionHealthByAgentId(String channelType, String agentId);

    /**
     * Mapping writes carry both externalDisplayName and doraUserName next to the channel's
     * externalIdentity.
     */
    void bindUserMapping(String channelType, String externalIdentity, String externalDisplayName, String doraUserName);

    void updateUserMapping(String channelType, String externalIdentity, String externalDisplayName, String doraUserName);

    /**
     * Unbinding takes a doraUserName in addition to the channel type and external identity.
     */
    void unbindUserMapping(String channelType, String externalIdentity, String doraUserName);

    ImUserMappingDTO getUserMappingByDoraUserName(String channelType, String doraUserName);

    List<ImUserMappingDTO> listUserMappings(String channelType);

    void clearUserMappings(String channelType);

    /**
     * Batch binding returns a result DTO rather than throwing on the first item.
     */
    ImUserMappingBatchBindResultDTO batchBindUserMapping(String channelType, List<ImUserMappingBatchBindItemDTO> items);

    /**
     * page and count page through user names visible to the current user, narrowed by
     * keyword.
     */
    List<String> searchManagedVisibleUserNames(String currentUserName, String currentUserId, String keyword, int page, int count);

    List<ImSessionDTO> listOrCreateImSessions(String doraUserName, String agentId);

    ImJavaGatewayConfigDTO configJavaGateway(String javaImEndpoint);

    ImTelegramWebhookDTO configTelegramWebhook(String botKey, String webhookUrl,
        String webhookSecret);

    ImTelegramWebhookDTO getTelegramWebhookInfo(String botKey);

    ImWecomUseridResolverConfigDTO getWecomUseridResolverConfig();

    /**
     * This variant takes corpId, secret, token and encodingAesKey. The server config variant below
     * takes only token and encodingAesKey.
     */
    ImWecomUseridResolverConfigDTO configWecomUseridResolver(String corpId,
        String secret,
        String token,
        String encodingAesKey);

    ImWecomUseridResolverConfigDTO saveWecomUseridResolverServerConfig(String token,
        String encodingAesKey);

    /**
     * Takes corpId and corpSecret as arguments and returns nothing.
     */
    void testWecomUseridResolverConfig(String corpId, String corpSecret);

    ImFeishuAppIntegrationConfigDTO getFeishuAppIntegrationConfig();

    ImFeishuAppIntegrationConfigDTO configFeishuAppIntegration(String appId, String appSecret);

    ImDingtalkAppIntegrationConfigDTO getDingtalkAppIntegrationConfig();

    ImDingtalkAppIntegrationConfigDTO configDingtalkAppIntegration(String corpId,
        String clientId,
        String clientSecret);

    ImUserMappingDTO getUserMappingByExternalIdentity(String channelType, String externalIdentity);
}
