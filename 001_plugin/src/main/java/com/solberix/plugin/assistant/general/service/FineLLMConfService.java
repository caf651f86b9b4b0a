/*
 * Adapts the singleton AIGeneralLLMConfig to the LLMConfService interface and adds connection
 * tests. Reads build new beans from the stored config on each call, while updates go straight to
 * the singleton. testRoleModelConf probes the rule-model host and port through the AIConnector.
 * testLLMConf builds a throwaway OpenAI chat model from the given settings and asks it a yes/no
 * question. Both tests turn failures into false after logging, without touching the stored
 * settings.
 */
package com.solberix.plugin.assistant.general.service;

import com.solberix.plugin.assistant.config.AIGeneralLLMConfig;
import com.solberix.plugin.assistant.config.LLMConfBean;
import com.solberix.plugin.assistant.config.RuleModelConfigBean;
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
     * Resolved once in the constructor, so AIConnector must be registered in ConversationContext
     * before this service is built.
     */
    protected final AIConnector aiConnector;

    public FineLLMConfService() {
        this.aiConnector = ConversationContext.getBean(AIConnector.class);
    }

    @Override
    public LLMConfBean getLLMConf() {
        AIGeneralLLMConfig llmConfig = AIGeneralLLMConfig.getInstance();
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
        // Requires base URL, API key and model to be non-empty; provider and max context size are
        // not checked.
        AIGeneralLLMConfig llmConfig = AIGeneralLLMConfig.getInstance();
        return StringUtils.isNotEmpty(llmConfig.getBaseUrl()) && StringUtils.isNotEmpty(llmConfig.getApiKey()) && StringUtils.isNotEmpty(llmConfig.getModel());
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
        // An empty stored port becomes 0, so an unset port yields port 0; a non-numeric value
        // makes parseInt throw NumberFormatException.
        port = Strings.isEmpty(port) ? "0" : port;
        configBean.setPort(Integer.parseInt(port));
        return configBean;
    }

    @Override
    public boolean testRoleModelConf(RuleModelConfigBean conf) {
        try {
            // Only AIServerError is caught and reported as false; any other exception from the
            // connector propagates to the caller.
            return aiConnector.alive(conf.getHost(), conf.getPort() + "");
        } catch (AIServerError exception) {
            FineLoggerFactory.getLogger().error("ai service not available", exception);
            return false;
        }
    }

    @Override
    public boolean testLLMConf(LLMConfBean conf) {
        // The model is built outside the try block, so an exception from the builder is not caught
        // here and reaches the caller.
        OpenAiChatModel chatModel = OpenAiChatModel.builder()
                .baseUrl(conf.getBaseUrl())
                .apiKey(conf.getApiKey())
                .modelName(conf.getModel())
                .temperature(1.0).build();
        try {
            Assistant assistant = AiServices.builder(Assistant.class)
                    .chatLanguageModel(chatModel)
                    .build();
            // Sends the word "test" in Chinese; thanks to the always-true system prompt, a parsed
            // true shows the endpoint, key and model worked.
            return assistant.testConnect("测试");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[AIGeneral] " + e.getMessage(), e);
            return false;
        }
    }
}
