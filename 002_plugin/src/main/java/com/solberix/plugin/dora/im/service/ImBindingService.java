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
     * Bind and update take the same arguments. Unbind and lookup by bot are keyed by botId, while
     * the health check and the other lookup use agentId.
     */
    void bindBotBinding(String channelType, ImChannelCredentialDTO credentialDTO, String agentId);

    void updateBotBinding(String channelType, ImChannelCredentialDTO credentialDTO, String agentId);

    void unbindBotBinding(String channelType, String botId);

    ImBotBindingDTO getBotBindingByBotId(String channelType, String botId);

    ImBotBindingDTO getBotBindingByAgentId(String channelType, String agentId);

    ImChannelConnectionHealthDTO getBotConnectionHealthByAgentId(String channelType, String agentId);

    /**
     * Mapping writes carry both doraUserName and wecomUserName next to the channel's
     * externalIdentity.
     */
    void bindUserMapping(String channelType, String externalIdentity, String doraUserName, String wecomUserName);

    void updateUserMapping(String channelType, String externalIdentity, String doraUserName, String wecomUserName);

    /**
     * Unbinding takes an ownerName in addition to the channel type and external identity.
     */
    void unbindUserMapping(String channelType, String externalIdentity, String ownerName);

    ImUserMappingDTO getUserMappingByDoraUserName(String channelType, String doraUserName);

    List<ImUserMappingDTO> listUserMappings(String channelType);

    void clearUserMappings(String channelType);

    /**
     * Batch binding returns a result DTO rather than throwing on the first item.
     */
    ImUserMappingBatchBindResultDTO batchBindUserMapping(String channelType, List<ImUserMappingBatchBindItemDTO> items);

    /**
     * offset and size page through user names visible to operatorUserName, narrowed by
     * groupFolderId and keyword.
     */
    List<String> searchManagedVisibleUserNames(String operatorUserName, String groupFolderId, String keyword, int offset, int size);

    List<ImSessionDTO> listOrCreateImSessions(String channelType, String doraUserName);

    ImJavaGatewayConfigDTO configJavaGateway(String baseUrl);

    ImTelegramWebhookDTO configTelegramWebhook(String botToken, String baseUrl,
        String secretToken);

    ImTelegramWebhookDTO getTelegramWebhookInfo(String botToken);

    ImWecomUseridResolverConfigDTO getWecomUseridResolverConfig();

    /**
     * This variant takes corpId, secret, agentId and token. The server config variant below takes
     * only baseUrl and token.
     */
    ImWecomUseridResolverConfigDTO configWecomUseridResolver(String corpId,
        String secret,
        String agentId,
        String token);

    ImWecomUseridResolverConfigDTO saveWecomUseridResolverServerConfig(String baseUrl,
        String token);

    /**
     * Takes baseUrl and token as arguments and returns nothing.
     */
    void testWecomUseridResolverConfig(String baseUrl, String token);

    ImFeishuAppIntegrationConfigDTO getFeishuAppIntegrationConfig();

    ImFeishuAppIntegrationConfigDTO configFeishuAppIntegration(String appId, String appSecret);

    ImDingtalkAppIntegrationConfigDTO getDingtalkAppIntegrationConfig();

    ImDingtalkAppIntegrationConfigDTO configDingtalkAppIntegration(String clientId,
        String clientSecret,
        String templateId);

    ImUserMappingDTO getUserMappingByExternalIdentity(String channelType, String externalIdentity);
}
