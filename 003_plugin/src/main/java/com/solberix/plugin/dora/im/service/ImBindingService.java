package com.solberix.plugin.dora.im.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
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
 * Bot bindings, user mappings and per-channel integration settings, mostly keyed by channel type.
 */
public interface ImBindingService {

    void bindBotBinding(String channelType, ImChannelCredentialDTO credential, String agentId);

    void updateBotBinding(String channelType, ImChannelCredentialDTO credential, String agentId);

    void unbindBotBinding(String channelType, String agentId);

    ImBotBindingDTO getBotBindingByBotId(String channelType, String botId);

    /**
     * The lookup arguments are channelType and agentId, as the signature shows.
     */
    ImBotBindingDTO getBotBindingByAgentId(String channelType, String agentId);

    ImChannelConnectionHealthDTO getBotConnectionHealthByAgentId(String channelType, String agentId);

    /**
     * Bind and update take the same arguments, and unbind drops externalDisplayName.
     */
    void bindUserMapping(String channelType, String externalIdentity, String externalDisplayName, String doraUserName);

    void updateUserMapping(String channelType, String externalIdentity, String externalDisplayName, String doraUserName);

    void unbindUserMapping(String channelType, String externalIdentity, String doraUserName);

    ImUserMappingDTO getUserMappingByDoraUserName(String channelType, String doraUserName);

    List<ImUserMappingDTO> listUserMappings(String channelType);

    void clearUserMappings(String channelType);

    /**
     * Binds many items under one channel type and returns a single result object for the whole
     * batch.
     */
    ImUserMappingBatchBindResultDTO batchBindUserMapping(String channelType, List<ImUserMappingBatchBindItemDTO> items);

    List<String> listManagedVisibleUserNames(UserAuthority authority);

    /**
     * May create sessions as a side effect, so it is not a pure read.
     */
    List<ImSessionDTO> listOrCreateImSessions(String doraUserName, String agentId);

    ImJavaGatewayConfigDTO configJavaGateway(String javaImEndpoint);

    ImTelegramWebhookDTO configTelegramWebhook(String botKey, String webhookUrl, String webhookSecret);

    ImTelegramWebhookDTO getTelegramWebhookInfo(String botKey);

    ImWecomUseridResolverConfigDTO getWecomUseridResolverConfig();

    /**
     * The full resolver setup takes corp id, corp secret, token and encodingAesKey. The save method
     * below takes only token and encodingAesKey, the test method only corp id and corp secret.
     */
    ImWecomUseridResolverConfigDTO configWecomUseridResolver(String corpId,
                                                             String corpSecret,
                                                             String token,
                                                             String encodingAesKey);

    ImWecomUseridResolverConfigDTO saveWecomUseridResolverServerConfig(String token,
                                                                        String encodingAesKey);

    /**
     * Returns nothing and takes only corp id and corp secret, not the full resolver setup.
     */
    void testWecomUseridResolverConfig(String corpId,
                                        String corpSecret);

    ImFeishuAppIntegrationConfigDTO getFeishuAppIntegrationConfig();

    ImFeishuAppIntegrationConfigDTO configFeishuAppIntegration(String appId,
                                                                String appSecret);

    ImDingtalkAppIntegrationConfigDTO getDingtalkAppIntegrationConfig();

    ImDingtalkAppIntegrationConfigDTO configDingtalkAppIntegration(String corpId,
                                                                    String clientId,
                                                                    String clientSecret);

    /**
     * Reverse lookup that goes from an external user id back to its mapping.
     */
    ImUserMappingDTO getUserMappingByExternalIdentity(String channelType, String externalIdentity);

}
