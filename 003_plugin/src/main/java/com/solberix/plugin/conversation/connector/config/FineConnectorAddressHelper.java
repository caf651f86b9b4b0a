/*
 * Builds the base URL for a connector call from one of three sources. When FineOpsConnectorConfig
 * reports the multi-node path, the injected load balancer picks a node for the chat session, and
 * that node fills a locale-specific OpsConnectorUrlMark pattern. Otherwise the assistant function
 * uses the host and port from AIGeneralLLMConfig, and every other function uses those from
 * ConnectorConfig; both fill the BaseUrlMark pattern. A missing host or port raises
 * AIServerHostPortError, and an empty node raises IllegalStateException.
 */
package com.solberix.plugin.conversation.connector.config;

import com.solberix.plugin.assistant.config.AIGeneralLLMConfig;
import com.solberix.plugin.conversation.connector.ConnectorAddressHelper;
import com.solberix.plugin.conversation.connector.loadbalance.ConnectorLoadBalancer;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.AIServerHostPortError;
import com.solberix.plugin.conversation.i18n.impl.BaseUrlMark;
import com.solberix.plugin.conversation.i18n.impl.ConversationLocaleMarkCenter;
import com.solberix.plugin.conversation.i18n.impl.OpsConnectorUrlMark;
import com.fr.i18n.LanguageConfig;
import com.fr.third.apache.logging.log4j.util.Strings;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

@AutoBind
public class FineConnectorAddressHelper implements ConnectorAddressHelper {

    /**
     * This is fetched once from ConversationContext when the helper is created, and only the
     * multi-node branch uses it.
     */
    private final ConnectorLoadBalancer connectorLoadBalancer = ConversationContext.getBean(ConnectorLoadBalancer.class);

    @Override
    public String getBaseUrl(String chatSessionId, AIFunction aiFunction) {
        // When the caller gives no locale, the configured platform locale is used.
        return getBaseUrl(chatSessionId, aiFunction, LanguageConfig.getInstance().getLocale());
    }

    @Override
    public String getBaseUrl(String chatSessionId, AIFunction aiFunction, Locale language) {
        // The multi-node check comes first, so once it holds the function type is ignored and
        // assistant calls also go to a balanced node.
        if (FineOpsConnectorConfig.shouldUseMultiNodePath()) {
            return getOpsBasUrl(chatSessionId, language);
        }
        if (aiFunction == AIFunction.AI_ASSISTANT) {
            return getAIGeneralBaseUrl(language);
        }
        return getConversationBaseUrl(language);
    }

    @NotNull
    private String getOpsBasUrl(String chatSessionId, Locale language) {
        String nodeUrl = connectorLoadBalancer.choose(chatSessionId);
        if (StringUtils.isEmpty(nodeUrl)) {
            throw new IllegalStateException("No available node found for chat session: " + chatSessionId);
        }
        return String.format(ConversationLocaleMarkCenter.getMark(OpsConnectorUrlMark.class).getValueWithLocale(language), nodeUrl);
    }

    private String getAIGeneralBaseUrl(Locale language) {
        AIGeneralLLMConfig config = AIGeneralLLMConfig.getInstance();
        // Host and port are both required. The trimmed values fill the host and port slots of the
        // pattern in the requested language.
        if (Strings.isEmpty(config.getRuleModelHost()) || Strings.isEmpty(config.getRuleModelPort())) {
            throw new AIServerHostPortError();
        }
        return String.format(ConversationLocaleMarkCenter.getMark(BaseUrlMark.class).getValueWithLocale(language),
                config.getRuleModelHost().trim(), config.getRuleModelPort().trim());
    }

    private String getConversationBaseUrl(Locale language) {
        ConnectorConfig connectorConfig = ConnectorConfig.getInstance();
        if (Strings.isEmpty(connectorConfig.getHost()) || Strings.isEmpty(connectorConfig.getPort())) {
            throw new AIServerHostPortError();
        }
        return String.format(ConversationLocaleMarkCenter.getMark(BaseUrlMark.class).getValueWithLocale(language),
                connectorConfig.getHost().trim(), connectorConfig.getPort().trim());
    }
}
