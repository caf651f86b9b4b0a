/*
 * Holds configuration values for a language-model connection (provider, base URL, API key, model,
 * context and token limits) and for a rule model's host and port, each in a Conf holder with a
 * default. Reads start from getInstance, which fetches the object once from ConfigContext and
 * caches it. Writes go through updateLLMConfig and setRuleModel, and each sets its own group of
 * fields inside a single Configurations.update worker.
 */
package com.solberix.plugin.assistant.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

public class AIGeneralLLMConfig extends DefaultConfiguration {

    /**
     * On the first call the instance is fetched from ConfigContext, and every later call returns
     * the cached reference.
     */
    public static AIGeneralLLMConfig getInstance() {
        if (instance == null) {
            instance = (AIGeneralLLMConfig) ConfigContext.getConfigInstance(AIGeneralLLMConfig.class);
        }
        return instance;
    }

    /**
     * Volatile, so a reference set by one thread is visible to readers on other threads.
     */
    private static volatile AIGeneralLLMConfig instance = null;

    /**
     * String settings default to the empty string; maxContextSize defaults to 4096 and maxTokens
     * to 5000.
     */
    @Identifier("ruleModelHost")
    private final Conf<String> ruleModelHost = Holders.simple("");

    @Identifier("ruleModelPort")
    private final Conf<String> ruleModelPort = Holders.simple("");


    @Identifier("provider")
    private Conf<String> provider = Holders.simple("");

    @Identifier("baseUrl")
    private Conf<String> baseUrl = Holders.simple("");


    @Identifier("apiKey")
    private Conf<String> apiKey = Holders.simple("");


    @Identifier("model")
    private Conf<String> model = Holders.simple("");


    @Identifier("maxContextSize")
    private Conf<Integer> maxContextSize = Holders.simple(4096);


    @Identifier("maxTokens")
    private Conf<Integer> maxTokens = Holders.simple(5000);

    public String getRuleModelHost() {
        return ruleModelHost.get();
    }


    /**
     * Copies provider, base URL, API key, model and context size from the bean in one update;
     * maxTokens and the rule-model fields are not touched here.
     */
    public void updateLLMConfig(LLMConfBean llmConfig) {
        Configurations.update(new WorkerAdaptor(AIGeneralLLMConfig.class) {
            public void run() {
                AIGeneralLLMConfig.this.provider.set(llmConfig.getProvider());
                AIGeneralLLMConfig.this.baseUrl.set(llmConfig.getBaseUrl());
                AIGeneralLLMConfig.this.apiKey.set(llmConfig.getApiKey());
                AIGeneralLLMConfig.this.model.set(llmConfig.getModel());
                AIGeneralLLMConfig.this.maxContextSize.set(llmConfig.getMaxContextSize());
            }
        });
    }


    public String getProvider() {
        return provider.get();
    }

    public String getApiKey() {
        return apiKey.get();
    }

    public String getBaseUrl() {
        return baseUrl.get();
    }

    public String getModel() {
        return model.get();
    }

    /**
     * Unboxes the stored Integer to int, while getMaxTokens below returns the boxed Integer.
     */
    public int getMaxContextSize() {
        return maxContextSize.get();
    }

    public Integer getMaxTokens() {
        return maxTokens.get();
    }

    /**
     * Writes only the rule-model host and port, in their own update, leaving the language-model
     * fields as they are.
     */
    public void setRuleModel(RuleModelConfigBean roleModelConfig) {
        Configurations.update(new WorkerAdaptor(AIGeneralLLMConfig.class) {
            public void run() {
                AIGeneralLLMConfig.this.ruleModelHost.set(roleModelConfig.getHost());
                // The port is stored as text by appending an empty string, so a port of 8080 is
                // kept as "8080", and getRuleModelPort returns that text.
                AIGeneralLLMConfig.this.ruleModelPort.set(roleModelConfig.getPort() + "");
            }
        });
    }

    public String getRuleModelPort() {
        return ruleModelPort.get();
    }
}
