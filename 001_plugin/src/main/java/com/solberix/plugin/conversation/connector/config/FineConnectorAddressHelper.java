/*
 * Resolves the base URL of the AI service for a chat request. In ops mode, the injected load
 * balancer supplies a node address for the session, and that address is formatted into a
 * locale-specific URL template. Otherwise host and port come from AIGeneralLLMConfig for the
 * assistant function, or from ConnectorConfig for the rest, and are formatted into another locale
 * template. A missing host or port raises AIServerHostPortError instead of producing a partial
 * URL.
 */
package com.solberix.plugin.conversation.connector.config;

import com.solberix.plugin.assistant.config.AIGeneralLLMConfig;
import com.solberix.plugin.conversation.connector.ConnectorAddressHelper;
import com.solberix.plugin.conversation.connector.loadbalance.ConnectorLoadBalancer;
import com.solberix.plugin.conversation.constants.AIFunction;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.OpsCondition;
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
     * Obtained once when the helper is created; only the ops path uses it.
     */
    private final ConnectorLoadBalancer connectorLoadBalancer = ConversationContext.getBean(ConnectorLoadBalancer.class);

    @Override
    public String getBaseUrl(String chatSessionId, AIFunction aiFunction) {
        // Uses the platform's configured locale, which picks the variant of the URL template.
        return getBaseUrl(chatSessionId, aiFunction, LanguageConfig.getInstance().getLocale());
    }

    @Override
    public String getBaseUrl(String chatSessionId, AIFunction aiFunction, Locale language) {
        // The ops check is evaluated on every call and takes priority over aiFunction, so in ops
        // mode every function is routed to a balanced node.
        if (new OpsCondition().matches()) {
            return getOpsBasUrl(chatSessionId, language);
        }
        if (aiFunction == AIFunction.AI_ASSISTANT) {
            return getAIGeneralBaseUrl(language);
        }
        return getConversationBaseUrl(language);
    }

    @NotNull
    private String getOpsBasUrl(String chatSessionId, Locale language) {
        // FineConnectorLoadBalancer returns the node registered for a non-empty session id and a
        // random healthy node for an empty one; an unregistered id throws there.
        String nodeUrl = connectorLoadBalancer.choose(chatSessionId);
        // An empty node string becomes an IllegalStateException that names the session.
        if (StringUtils.isEmpty(nodeUrl)) {
            throw new IllegalStateException("No available node found for chat session: " + chatSessionId);
        }
        // The node address is the only format argument passed to the ops template.
        return String.format(ConversationLocaleMarkCenter.getMark(OpsConnectorUrlMark.class).getValueWithLocale(language), nodeUrl);
    }

    private String getAIGeneralBaseUrl(Locale language) {
        AIGeneralLLMConfig config = AIGeneralLLMConfig.getInstance();
        // Only null or zero-length values are rejected here; both values are trimmed only when
        // formatting.
        if (Strings.isEmpty(config.getRuleModelHost()) || Strings.isEmpty(config.getRuleModelPort())) {
            throw new AIServerHostPortError();
        }
        // Host then port fill the template, e.g. host " ai-host " and port "8080 " become
        // arguments "ai-host" and "8080".
        return String.format(ConversationLocaleMarkCenter.getMark(BaseUrlMark.class).getValueWithLocale(language), config.getRuleModelHost().trim(), config.getRuleModelPort().trim());
    }

    private String getConversationBaseUrl(Locale language) {
        ConnectorConfig connectorConfig = ConnectorConfig.getInstance();
        if (Strings.isEmpty(connectorConfig.getHost()) || Strings.isEmpty(connectorConfig.getPort())) {
            throw new AIServerHostPortError();
        }
        // Same template and trimming as the assistant path, but host and port come from
        // ConnectorConfig.
        return String.format(ConversationLocaleMarkCenter.getMark(BaseUrlMark.class).getValueWithLocale(language), connectorConfig.getHost().trim(), connectorConfig.getPort().trim());
    }
}
