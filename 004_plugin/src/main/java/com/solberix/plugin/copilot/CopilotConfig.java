/*
 * Holds the copilot's persistent settings in the ConversationCopilotConfig namespace: the AI cloud
 * host, port and type; a primary and an alternative LLM model, each with a key and a parameter
 * map; and feature flags with a default conversation mode. Callers reach the one instance through
 * getInstance, then read or write single fields or bean-shaped bundles that group them. Most
 * setters commit their field inside a Configurations.update worker. Reading the primary parameters
 * while no cloud type is set copies three deprecated fields into the parameter map and stores it.
 */
package com.solberix.plugin.copilot;

import com.solberix.plugin.copilot.bean.AICloudUrlBean;
import com.solberix.plugin.copilot.bean.ConversationLLMEnableBean;
import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.MapConf;
import com.fr.stable.StringUtils;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.util.HashMap;
import java.util.Map;

public class CopilotConfig extends DefaultConfiguration {
    private static CopilotConfig instance;

    /**
     * Fetches the framework-managed instance on first use and reuses it on later calls.
     */
    public static CopilotConfig getInstance() {
        if (instance == null) {
            instance = (CopilotConfig) ConfigContext.getConfigInstance(CopilotConfig.class);
        }

        return instance;
    }

    /**
     * Private because getInstance obtains the object from ConfigContext instead of constructing
     * it.
     */
    private CopilotConfig() {
    }

    /**
     * The identifier string, not the field name, labels the stored value, which is why the host is
     * kept under aiCloudIp.
     */
    @Identifier("aiCloudIp")
    private final Conf<String> aiCloudHost = Holders.simple("");

    /**
     * Defaults to -1 until a port is set, and getAICloudPort hands that value back unchanged.
     */
    @Identifier("aiCloudPort")
    private final Conf<Integer> aiCloudPort = Holders.simple(-1);

    /**
     * An empty type is read as a legacy setup by getLLMParams and as public by
     * CopilotLLMEnableCheckUtil.isPublic.
     */
    @Identifier("aiCloudType")
    private final Conf<String> aiCloudType = Holders.simple("");

    @Identifier("llmModelName")
    private final Conf<String> llmModelName = Holders.simple("");

    /**
     * The alternative model name, key and parameters form a second set mirroring the primary one,
     * read and written through their own accessors and bean methods.
     */
    @Identifier("alternativeLlmModelName")
    private final Conf<String> alternativeLlmModelName = Holders.simple("");

    @Identifier("llmApiKey")
    private final Conf<String> llmApiKey = Holders.simple("");

    @Identifier("alternativeLlmApiKey")
    private final Conf<String> alternativeLlmApiKey = Holders.simple("");

    /**
     * These deprecated fields have no setters here. getLLMParams reads them only to build the
     * primary parameter map when the cloud type is empty.
     */
    @Deprecated
    @Identifier("llmEndPoint")
    private final Conf<String> llmEndPoint = Holders.simple("");
    @Deprecated
    @Identifier("llmDeploymentName")
    private final Conf<String> llmDeploymentName = Holders.simple("");
    @Deprecated
    @Identifier("llmApiSecret")
    private final Conf<String> llmApiSecret = Holders.simple("");


    /**
     * Free-form string parameters for the primary model. After a legacy migration the keys are
     * endPoint, deploymentName and apiSecret.
     */
    @Identifier("llmParams")
    private final MapConf<Map<String, String>> llmParams = Holders.map(new HashMap<>(), String.class, String.class);

    @Identifier("alternativeLlmParams")
    private final MapConf<Map<String, String>> alternativeLlmParams = Holders.map(new HashMap<>(), String.class, String.class);

    /**
     * Feature flags keyed by name. Keys missing from the stored map read as false in
     * getLlmEnableBean.
     */
    @Identifier("llmEnable")
    private final MapConf<Map<String, Boolean>> llmEnable = Holders.map(new HashMap<>(), String.class, Boolean.class);

    /**
     * Mode is speed until another value is stored through setLlmEnableBean.
     */
    @Identifier("defaultConversationMode")
    private final Conf<String> defaultConversationMode = Holders.simple("speed");


    /**
     * Runs its one assignment inside Configurations.update with a worker bound to this class, so
     * the change goes through the configuration transaction like the other setters built this way.
     */
    public void setAICloudType(final String AICloudType) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                aiCloudType.set(AICloudType);
            }
        } );
    }

    public String getAICloudType() {
        return aiCloudType.get();
    }

    public void setLLMModelName(final String modelName) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                llmModelName.set(modelName);
            }
        } );
    }

    public String getLLMModelName() {
        return llmModelName.get();
    }

    public void setLLMApiKey(final String apiKey) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                llmApiKey.set(apiKey);
            }
        } );
    }

    public String getLLMApiKey() {
        return llmApiKey.get();
    }

    public String getAlternativeLLMModelName() {
        return alternativeLlmModelName.get();
    }

    public void setAlternativeLLMModelName(final String modelName) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                alternativeLlmModelName.set(modelName);
            }
        } );
    }

    public String getAlternativeLLMApiKey() {
        return alternativeLlmApiKey.get();
    }

    public void setAlternativeLLMApiKey(final String apiKey) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                alternativeLlmApiKey.set(apiKey);
            }
        } );
    }

    public void setLLMParams(final Map<String, String> params) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                llmParams.set(params);
            }
        } );
    }

    public void setAlternativeLLMParams(final Map<String, String> params) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                alternativeLlmParams.set(params);
            }
        } );
    }

    /**
     * While the cloud type is empty, every call rebuilds the map and writes it through
     * setLLMParams, so a plain read can trigger a configuration update. Once a type is set, the
     * stored map is returned as is. Example: endpoint e, deployment d and secret s give
     * {endPoint=e, deploymentName=d, apiSecret=s}.
     */
    public Map<String, String> getLLMParams() {
        // 兼容旧版配置：未设置云类型时从已废弃的字段迁移参数
        if (StringUtils.isEmpty(aiCloudType.get())) {
            Map<String, String> params = new HashMap<>();
            params.put("endPoint", llmEndPoint.get());
            params.put("deploymentName", llmDeploymentName.get());
            params.put("apiSecret", llmApiSecret.get());

            // Storing the map means llmParams already holds the migrated values once a cloud type
            // is set and the else branch starts returning it.
            setLLMParams(params);

            return params;
        } else {
            return llmParams.get();
        }
    }

    public Map<String, String> getAlternativeLLMParams() {
        return alternativeLlmParams.get();
    }

    /**
     * Performs three separate Configurations.update calls, in the order params, model name, key.
     */
    public void setCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfigBean) {
        setLLMParams(copilotLLMConfigBean.getParams());
        setLLMModelName(copilotLLMConfigBean.getModelName());
        setLLMApiKey(copilotLLMConfigBean.getApiKey());
    }

    public void setAlternativeCopilotLLMConfigBean(CopilotLLMConfigBean copilotLLMConfigBean) {
        setAlternativeLLMParams(copilotLLMConfigBean.getParams());
        setAlternativeLLMModelName(copilotLLMConfigBean.getModelName());
        setAlternativeLLMApiKey(copilotLLMConfigBean.getApiKey());
    }

    /**
     * Builds a fresh bean on each call. A flag absent from the map, for example before anything
     * was saved, comes back false.
     */
    public ConversationLLMEnableBean getLlmEnableBean() {
        Map<String, Boolean> llmEnableMap = llmEnable.get();

        ConversationLLMEnableBean llmEnableBean = new ConversationLLMEnableBean();

        llmEnableBean.setModelEnabled(llmEnableMap.getOrDefault("modelEnabled", false));
        llmEnableBean.setRewriteEnabled(llmEnableMap.getOrDefault("rewriteEnabled", false));
        llmEnableBean.setAutoConfigEnabled(llmEnableMap.getOrDefault("autoConfigEnabled", false));
        llmEnableBean.setAnalysisSummaryEnabled(llmEnableMap.getOrDefault("analysisSummaryEnabled", false));
        llmEnableBean.setAnalysisBreakEnabled(llmEnableMap.getOrDefault("analysisBreakEnabled", false));
        llmEnableBean.setResultAnalysisEnabled(llmEnableMap.getOrDefault("resultAnalysisEnabled", false));
        llmEnableBean.setDefaultConversationMode(defaultConversationMode.get());

        return llmEnableBean;
    }

    /**
     * Writes all six flags under the same keys getLlmEnableBean reads, replacing any earlier map,
     * then stores the default mode.
     */
    public void setLlmEnableBean(ConversationLLMEnableBean llmEnable) {
        Map<String, Boolean> llmEnableMap = new HashMap<>();

        llmEnableMap.put("modelEnabled", llmEnable.isModelEnabled());
        llmEnableMap.put("rewriteEnabled", llmEnable.isRewriteEnabled());
        llmEnableMap.put("autoConfigEnabled", llmEnable.isAutoConfigEnabled());
        llmEnableMap.put("analysisSummaryEnabled", llmEnable.isAnalysisSummaryEnabled());
        llmEnableMap.put("analysisBreakEnabled", llmEnable.isAnalysisBreakEnabled());
        llmEnableMap.put("resultAnalysisEnabled", llmEnable.isResultAnalysisEnabled());

        this.llmEnable.set(llmEnableMap);
        defaultConversationMode.set(llmEnable.getDefaultConversationMode());
    }

    /**
     * Goes through getLLMParams, so fetching this bean under a legacy setup also performs the
     * parameter migration.
     */
    public CopilotLLMConfigBean getCopilotLLMConfigBean() {
        CopilotLLMConfigBean llmConfigBean = new CopilotLLMConfigBean();

        llmConfigBean.setApiKey(getLLMApiKey());
        llmConfigBean.setModelName(getLLMModelName());
        llmConfigBean.setParams(getLLMParams());

        return llmConfigBean;
    }

    public CopilotLLMConfigBean getAlternativeCopilotLLMConfigBean() {
        CopilotLLMConfigBean llmConfigBean = new CopilotLLMConfigBean();

        llmConfigBean.setApiKey(getAlternativeLLMApiKey());
        llmConfigBean.setModelName(getAlternativeLLMModelName());
        llmConfigBean.setParams(getAlternativeLLMParams());

        return llmConfigBean;
    }

    /**
     * Bundles host, port and type. The port is -1 if none was stored.
     */
    public AICloudUrlBean getAICloudUrlBean() {
        AICloudUrlBean aiCloudUrlBean = new AICloudUrlBean();

        aiCloudUrlBean.setHost(getAICloudHost());
        aiCloudUrlBean.setPort(getAICloudPort());
        aiCloudUrlBean.setCloudType(getAICloudType());

        return aiCloudUrlBean;
    }

    /**
     * Sets the type first, then host and port, each as its own update. A non-empty type ends the
     * legacy path in getLLMParams.
     */
    public void setCopilotUrlBean(AICloudUrlBean urlBean) {
        setAICloudType(urlBean.getCloudType());
        setAICloudHost(urlBean.getHost());
        setAICloudPort(urlBean.getPort());
    }

    public void setAICloudHost(final String host) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                aiCloudHost.set(host);
            }
        });
    }

    public void setAICloudPort(final int port) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                aiCloudPort.set(port);
            }
        });
    }

    public String getAICloudHost() {
        return aiCloudHost.get();
    }

    public int getAICloudPort() {
        return aiCloudPort.get();
    }

    /**
     * Namespace grouping these identifiers in the configuration store.
     */
    @Override
    public String getNameSpace() {
        return "ConversationCopilotConfig";
    }
}
