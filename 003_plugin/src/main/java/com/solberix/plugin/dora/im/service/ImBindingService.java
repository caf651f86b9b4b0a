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
 * Bot bindings, user mappings and per-channel integration settings, mostly keyed by source.
 */
public interface ImBindingService {

    void bindBotBinding(String doraUserName, ImChannelCredentialDTO credential, String source);

    void updateBotBinding(String doraUserName, ImChannelCredentialDTO credential, String source);

    void unbindBotBinding(String doraUserName, String source);

    ImBotBindingDTO getBotBindingByBotId(String botId, String source);

    /**
     * The lookup arguments are doraUserName and source, as the signature shows.
     */
    ImBotBindingDTO getBotBindingByAgentId(String doraUserName, String source);

    ImChannelConnectionHealthDTO getBotConnectionHealthByAgentId(String doraUserName, String source);

    /**
     * Bind and update take the same arguments, and unbind drops externalUserId.
     */
    void bindUserMapping(String botId, String doraUserName, String source, String externalUserId);

    void updateUserMapping(String botId, String doraUserName, String source, String externalUserId);

    void unbindUserMapping(String botId, String doraUserName, String source);

    ImUserMappingDTO getUserMappingByDoraUserName(String doraUserName, String source);

    List<ImUserMappingDTO> listUserMappings(String source);

    void clearUserMappings(String source);

    /**
     * Binds many items under one bot and returns a single result object for the whole batch.
     */
    ImUserMappingBatchBindResultDTO batchBindUserMapping(String botId, List<ImUserMappingBatchBindItemDTO> items);

    List<String> listManagedVisibleUserNames(UserAuthority authority);

    /**
     * May create sessions as a side effect, so it is not a pure read.
     */
    List<ImSessionDTO> listOrCreateImSessions(String doraUserName, String source);

    ImJavaGatewayConfigDTO configJavaGateway(String gatewayUrl);

    ImTelegramWebhookDTO configTelegramWebhook(String botToken, String webhookUrl, String secretToken);

    ImTelegramWebhookDTO getTelegramWebhookInfo(String botToken);

    ImWecomUseridResolverConfigDTO getWecomUseridResolverConfig();

    /**
     * The full resolver setup takes aesKey and corpId. The save and test methods below take only
     * server URL and token.
     */
    ImWecomUseridResolverConfigDTO configWecomUseridResolver(String serverUrl,
                                                             String token,
                                                             String aesKey,
                                                             String corpId);

    ImWecomUseridResolverConfigDTO saveWecomUseridResolverServerConfig(String serverUrl,
                                                                        String token);

    /**
     * Returns nothing and takes only server URL and token, not the full resolver setup.
     */
    void testWecomUseridResolverConfig(String serverUrl,
                                        String token);

    ImFeishuAppIntegrationConfigDTO getFeishuAppIntegrationConfig();

    ImFeishuAppIntegrationConfigDTO configFeishuAppIntegration(String appId,
                                                                String appSecret);

    ImDingtalkAppIntegrationConfigDTO getDingtalkAppIntegrationConfig();

    ImDingtalkAppIntegrationConfigDTO configDingtalkAppIntegration(String clientId,
                                                                    String clientSecret,
                                                                    String robotCode);

    /**
     * Reverse lookup that goes from an external user id back to its mapping.
     */
    ImUserMappingDTO getUserMappingByExternalIdentity(String source, String externalUserId);

}
