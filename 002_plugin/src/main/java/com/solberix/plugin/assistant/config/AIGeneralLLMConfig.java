/*
 * Holds the plugin's LLM connection settings and a rule-model host and port as persisted
 * configuration entries, reached through a lazily fetched shared instance. Getters read the stored
 * value of each entry. Writes go through Configurations.update with a worker bound to this class,
 * so each setter changes its group of fields inside one update call.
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
    private static volatile AIGeneralLLMConfig instance = null;

    /**
     * On the first call the instance is fetched from ConfigContext and kept in the volatile field;
     * later calls return that cached object.
     */
    public static AIGeneralLLMConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(AIGeneralLLMConfig.class);
        }
        return instance;
    }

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
     * Copies five values from the bean inside one update: provider, base URL, API key, model and
     * context size. maxTokens is not set here, so it keeps its stored value or the default of
     * 5000.
     */
    public void updateLLMConfig(LLMConfBean llmConfig) {
        Configurations.update(new WorkerAdaptor(AIGeneralLLMConfig.class) {
            @Override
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
     * Unboxes the stored Integer, whose default is 4096 when nothing has been saved.
     */
    public int getMaxContextSize() {
        return maxContextSize.get();
    }

    public Integer getMaxTokens() {
        return maxTokens.get();
    }

    /**
     * Host and port are written together in one update call.
     */
    public void setRuleModel(RuleModelConfigBean roleModelConfig) {
        Configurations.update(new WorkerAdaptor(AIGeneralLLMConfig.class) {
            @Override
            public void run() {
                AIGeneralLLMConfig.this.ruleModelHost.set(roleModelConfig.getHost());
                // The port is turned into text by string concatenation, so a port of 8080 is
                // stored as "8080", and getRuleModelPort returns that text.
                AIGeneralLLMConfig.this.ruleModelPort.set(roleModelConfig.getPort()+"");
            }
        });
    }

    public String getRuleModelPort() {
        return ruleModelPort.get();
    }
}
