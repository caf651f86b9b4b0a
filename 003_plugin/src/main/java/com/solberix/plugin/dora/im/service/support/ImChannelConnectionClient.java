package com.solberix.plugin.dora.im.service.support;

import com.solberix.plugin.dora.im.service.dto.ImChannelConnectionDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelConnectionHealthDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelCredentialDTO;
import com.solberix.plugin.dora.im.service.dto.ImJavaGatewayConfigDTO;
import com.solberix.plugin.dora.im.service.dto.ImTelegramWebhookDTO;
import com.solberix.plugin.dora.im.service.dto.ImWecomUseridResolverConfigDTO;

/**
 * Manages IM channel connections, opened by channel type text and then addressed by connection id.
 * The Telegram and WeCom methods apply only to those channels.
 */
public interface ImChannelConnectionClient {

    ImChannelConnectionDTO connect(String channelType, ImChannelCredentialDTO credentials);

    void disconnect(String connectionId);

    ImChannelConnectionHealthDTO health(String connectionId);

    ImJavaGatewayConfigDTO configJavaGateway(String javaImEndpoint);

    ImTelegramWebhookDTO configTelegramWebhook(String botKey, String webhookUrl, String webhookSecret);

    ImTelegramWebhookDTO getTelegramWebhookInfo(String botKey);

    /**
     * The WeCom resolver methods take no channel type and pass the corp credentials, token and
     * encodingAesKey directly.
     */
    ImWecomUseridResolverConfigDTO configWecomUseridResolver(String corpId,
                                                             String corpSecret,
                                                             String token,
                                                             String encodingAesKey);

    ImWecomUseridResolverConfigDTO saveWecomUseridResolverServerConfig(String token,
                                                                       String encodingAesKey);

    void testWecomUseridResolverConfig(String corpId, String corpSecret);
}
