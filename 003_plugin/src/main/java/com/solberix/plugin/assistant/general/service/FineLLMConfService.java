/*
 * Implements LLMConfService on top of the AIGeneralLLMConfig singleton. It reads and writes the
 * chat-model settings and the rule-model host and port, and tests both. The chat-model test builds
 * a langchain4j OpenAiChatModel from the given settings and sends one message through the
 * Assistant interface. The rule-model test asks AIConnector whether the host and port answer.
 * Failures during either test call are logged and returned as false.
 */
package com.solberix.plugin.assistant.general.service;

import com.solberix.plugin.assistant.config.AIGeneralLLMConfig;
import com.solberix.plugin.assistant.config.LLMConfBean;
import com.solberix.plugin.assistant.config.RuleModelConfigBean;
import com.solberix.plugin.assistant.general.exception.NotNeedChatSufferException;
import com.solberix.plugin.assistant.general.llm.assistant.Assistant;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.AIServerError;
import com.solberix.plugin.conversation.service.LLMConfService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.apache.logging.log4j.util.Strings;

import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.service.AiServices;

@AutoBind
public class FineLLMConfService implements LLMConfService {
    /**
     * Protected and fetched at construction, so ConversationContext must hold an AIConnector
     * before this service is created.
     */
    protected final AIConnector aiConnector = ConversationContext.getBean(AIConnector.class);

    @Override
    public LLMConfBean getLLMConf() {
        AIGeneralLLMConfig llmConfig = AIGeneralLLMConfig.getInstance();
        // A new bean is filled from the config, and it carries the real API key; the controller
        // replaces the key before responding.
        LLMConfBean bean = new LLMConfBean();
        bean.setProvider(llmConfig.getProvider());
        bean.setBaseUrl(llmConfig.getBaseUrl());
        bean.setApiKey(llmConfig.getApiKey());
        bean.setModel(llmConfig.getModel());
        bean.setMaxContextSize(llmConfig.getMaxContextSize());
        return bean;
    }

    @Override
    public void updateLLMConf(LLMConfBean conf) {
        AIGeneralLLMConfig.getInstance().updateLLMConfig(conf);
    }

    @Override
    public boolean isLLMConfExist() {
        AIGeneralLLMConfig llmConfig = AIGeneralLLMConfig.getInstance();
        // Only base URL, key and model must be non-empty; provider and maxContextSize are not
        // checked.
        return StringUtils.isNotEmpty(llmConfig.getBaseUrl()) &&
                StringUtils.isNotEmpty(llmConfig.getApiKey()) &&
                StringUtils.isNotEmpty(llmConfig.getModel());
    }

    @Override
    public void setRuleModel(RuleModelConfigBean roleModelConfig) {
        AIGeneralLLMConfig.getInstance().setRuleModel(roleModelConfig);
    }

    @Override
    public RuleModelConfigBean getRuleModel() {
        RuleModelConfigBean configBean = new RuleModelConfigBean();
        configBean.setHost(AIGeneralLLMConfig.getInstance().getRuleModelHost());
        String port = AIGeneralLLMConfig.getInstance().getRuleModelPort();
        // A null or empty stored port becomes "0" so parseInt does not fail; a non-numeric stored
        // value would still throw NumberFormatException.
        port = Strings.isEmpty(port) ? "0" : port;
        configBean.setPort(Integer.parseInt(port));
        return configBean;
    }

    @Override
    public boolean testRoleModelConf(RuleModelConfigBean conf) {
        try {
            // The int port is turned into a string by concatenation, e.g. 8080 becomes "8080".
            return aiConnector.alive(conf.getHost(), conf.getPort() + "");
        } catch (AIServerError exception) {
            FineLoggerFactory.getLogger().error("ai service not available", exception);
            return false;
        }
    }

    @Override
    public boolean testLLMConf(LLMConfBean conf) {
        if (conf.getBaseUrl().endsWith("/chat/completions")) throw new NotNeedChatSufferException();
        // The incoming key equals the literal the controller sends instead of the real key, so the
        // stored key is used in its place.
        if ("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7".equals(conf.getApiKey())) {
            AIGeneralLLMConfig llmConfig = AIGeneralLLMConfig.getInstance();
            // The stored key is only substituted when the base URL matches the stored one;
            // otherwise the method returns false without contacting anything.
            if (!conf.getBaseUrl().equals(llmConfig.getBaseUrl())) {
                return false;
            }
            // The passed-in bean is modified, so the caller's object now holds the real key.
            conf.setApiKey(llmConfig.getApiKey());
        }
        OpenAiChatModel chatModel = OpenAiChatModel.builder()
                .baseUrl(conf.getBaseUrl())
                .apiKey(conf.getApiKey())
                .modelName(conf.getModel())
                .temperature(1d)
                .build();
        try {
            // AiServices generates an Assistant implementation backed by the chat model.
            Assistant assistant = AiServices
                    .builder(Assistant.class)
                    .chatLanguageModel(chatModel)
                    .build();
            // The reply is ignored; any exception, such as a network or authentication failure, is
            // logged and turned into false.
            assistant.testConnect("测试");
            return true;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AIGeneral] " + e.getMessage(), e);
            return false;
        }
    }
}
