package com.solberix.plugin.dora.im.service.support;

import com.solberix.plugin.dora.im.service.dto.ImChannelConnectionDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelConnectionHealthDTO;
import com.solberix.plugin.dora.im.service.dto.ImChannelCredentialDTO;
import com.solberix.plugin.dora.im.service.dto.ImJavaGatewayConfigDTO;
import com.solberix.plugin.dora.im.service.dto.ImTelegramWebhookDTO;
import com.solberix.plugin.dora.im.service.dto.ImWecomUseridResolverConfigDTO;

/**
 * Manages IM channel connections keyed by channel type text. The Telegram and WeCom methods apply
 * only to those channels.
 */
public interface ImChannelConnectionClient {

    ImChannelConnectionDTO connect(String channelType, ImChannelCredentialDTO credentials);

    void disconnect(String channelType);

    ImChannelConnectionHealthDTO health(String channelType);

    ImJavaGatewayConfigDTO configJavaGateway(String channelType);

    ImTelegramWebhookDTO configTelegramWebhook(String channelType, String botToken, String webhookUrl);

    ImTelegramWebhookDTO getTelegramWebhookInfo(String channelType);

    /**
     * The WeCom resolver methods take no channel type and pass server URLs directly.
     */
    ImWecomUseridResolverConfigDTO configWecomUseridResolver(String botToken,
                                                             String encryptKey,
                                                             String tokenServerUrl,
                                                             String messageServerUrl);

    ImWecomUseridResolverConfigDTO saveWecomUseridResolverServerConfig(String tokenServerUrl,
                                                                       String messageServerUrl);

    void testWecomUseridResolverConfig(String tokenServerUrl, String messageServerUrl);
}
