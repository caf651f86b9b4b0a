/*
 * Builds the base URL of the AI engine for a call. When FineOpsConnectorConfig asks for the
 * multi-node path, a load balancer picks a node for the chat session and that node is put into the
 * locale's ops URL template. Otherwise AI_ASSISTANT calls use the host and port from the general
 * LLM config, and every other AIFunction uses the host and port from ConnectorConfig. Each of the
 * three branches throws if its inputs are missing.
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

/**
 * Found by the classpath scan and bound as a Guice singleton by ConversationContextModule.
 */
@AutoBind
public class FineConnectorAddressHelper implements ConnectorAddressHelper {

    /**
     * Looked up once when the instance is built and may be null. Only the multi-node path needs
     * it, and that path throws at the time of the call rather than at construction.
     */
    private final ConnectorLoadBalancer connectorLoadBalancer = ConversationContext.getBeanIfPresent(ConnectorLoadBalancer.class);

    @Override
    public String getBaseUrl(String chatSessionId, AIFunction aiFunction) {
        // Falls back to the platform locale from LanguageConfig.
        return getBaseUrl(chatSessionId, aiFunction, LanguageConfig.getInstance().getLocale());
    }

    @Override
    public String getBaseUrl(String chatSessionId, AIFunction aiFunction, Locale language) {
        // The multi-node check comes first, so it overrides aiFunction entirely.
        if (FineOpsConnectorConfig.shouldUseMultiNodePath()) {
            return getOpsBasUrl(chatSessionId, language);
        }
        // Only AI_ASSISTANT goes to the general LLM server; any other value, including null, goes
        // to the conversation server.
        if (aiFunction == AIFunction.AI_ASSISTANT) {
            return getAIGeneralBaseUrl(language);
        } else {
            return getConversationBaseUrl(language);
        }
    }

    @NotNull
    private String getOpsBasUrl(String chatSessionId, Locale language) {
        // 支持 ai 引擎的多机路由
        if (connectorLoadBalancer == null) {
            throw new IllegalStateException("Connector load balancer is unavailable");
        }
        // The node is chosen per chat session id.
        String nodeUrl = connectorLoadBalancer.choose(chatSessionId);
        // An empty node URL throws rather than producing a URL with no host.
        if (StringUtils.isEmpty(nodeUrl)) {
            throw new IllegalStateException("No available node found for chat session: " + chatSessionId);
        }
        // The chosen node URL fills the single argument of the locale's ops URL template.
        return String.format(ConversationLocaleMarkCenter.getMark(OpsConnectorUrlMark.class).getValueWithLocale(language), nodeUrl);
    }

    // 通用智能体的ruleBase
    private String getAIGeneralBaseUrl(Locale language) {
        AIGeneralLLMConfig aiGeneralLLMConfig = AIGeneralLLMConfig.getInstance();
        // An empty host or port throws AIServerHostPortError before any formatting takes place.
        if (Strings.isEmpty(aiGeneralLLMConfig.getRuleModelHost()) || Strings.isEmpty(aiGeneralLLMConfig.getRuleModelPort())) {
            throw new AIServerHostPortError();
        }
        // The template gets the trimmed host first and the trimmed port second, so stray spaces in
        // the config never reach the URL.
        return String.format(ConversationLocaleMarkCenter.getMark(BaseUrlMark.class).getValueWithLocale(language), aiGeneralLLMConfig.getRuleModelHost().trim(), aiGeneralLLMConfig.getRuleModelPort().trim());
    }

    // 问数baseUrl
    private String getConversationBaseUrl(Locale language) {
        ConnectorConfig conf = ConnectorConfig.getInstance();
        if (Strings.isEmpty(conf.getHost()) || Strings.isEmpty(conf.getPort())) {
            throw new AIServerHostPortError();
        }
        // Same host-then-port formatting as the assistant branch, but the values come from
        // ConnectorConfig.
        return String.format(ConversationLocaleMarkCenter.getMark(BaseUrlMark.class).getValueWithLocale(language), conf.getHost().trim(), conf.getPort().trim());

    }

}
