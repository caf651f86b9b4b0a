/*
 * Stores and serves the copilot's language-model settings as persistent configuration entries: a
 * primary and an alternative model (cloud type, model name, API key, parameter map), the AI cloud
 * host and port, feature switches, conversation modes, turn and timeout limits, and cluster
 * addresses. Callers reach it through the lazily created singleton from getInstance. Most setters
 * write one entry inside its own Configurations.update call. The bean methods group entries: the
 * setters write them one at a time, and the getters assemble them with some rules applied. Some
 * deprecated entries are still read as fallbacks: the endpoint, deployment name and secret when
 * the cloud type is empty, and the old single conversation mode when no mode list is stored.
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
import com.fr.log.FineLoggerFactory;
import com.fr.platform.scaffold.configuration.PlatformScaffoldConfiguration;
import com.fr.stable.StringUtils;
import com.fr.stable.collections.CollectionUtils;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Set Ai copilot model config
 */
public class CopilotConfig extends DefaultConfiguration {
    /**
     * Cached on first getInstance call; every later call returns this same object.
     */
    private static CopilotConfig instance;

    /**
     * The instance comes from ConfigContext rather than the private constructor, so its fields are
     * bound to the stored configuration.
     */
    public static CopilotConfig getInstance() {
        if (instance == null) {
            instance = (CopilotConfig) ConfigContext.getConfigInstance(CopilotConfig.class);
        }
        return instance;
    }

    private CopilotConfig() {
    }

    /**
     * The stored key is aiCloudIp, not the field name; renaming the identifier would stop existing
     * stored values from being read.
     */
    @Identifier("aiCloudIp")
    private final Conf<String> aiCloudHost = Holders.simple("");

    /**
     * -1 is the value until a port has been saved through setAICloudPort.
     */
    @Identifier("aiCloudPort")
    private final Conf<Integer> aiCloudPort = Holders.simple(-1);

    @Identifier("aiCloudType")
    private final Conf<String> aiCloudType = Holders.simple("public");

    @Identifier("llmModelName")
    private final Conf<String> llmModelName = Holders.simple("");

    @Identifier("alternativeLlmModelName")
    private final Conf<String> alternativeLlmModelName = Holders.simple("");
    @Identifier("llmApiKey")
    private final Conf<String> llmApiKey = Holders.simple("");

    @Identifier("alternativeLlmApiKey")
    private final Conf<String> alternativeLlmApiKey = Holders.simple("");

    /**
     * This deprecated entry and the two after it are read only by getLLMParams, and only when the
     * primary cloud type is empty.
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


    @Identifier("llmParams")
    private final MapConf<Map<String, String>> llmParams = Holders.map(new HashMap<>(), String.class, String.class);

    @Identifier("alternativeLlmParams")
    private final MapConf<Map<String, String>> alternativeLlmParams = Holders.map(new HashMap<>(), String.class, String.class);

    @Identifier("llmEnable")
    private final MapConf<Map<String, Boolean>> llmEnable = Holders.map(new HashMap<>(), String.class, Boolean.class);

    /**
     * Read only by getConversationModes, and only while conversationModes is empty.
     */
    @Deprecated
    @Identifier("defaultConversationMode")
    private final Conf<String> defaultConversationMode = Holders.simple("smart");

    /**
     * Holds the modes joined with commas, for example "speed,smart"; getConversationModes splits
     * it back into a list.
     */
    @Identifier("conversationModes")
    private final Conf<String> conversationModes = Holders.simple("");

    @Identifier("alternativeAICloudType")
    private final Conf<String> alternativeAICloudType = Holders.simple("public");

    @Identifier("maxTurnRounds")
    private final Conf<Integer> maxTurnRounds = Holders.simple(5);

    @Identifier("conclusionTimeoutSeconds")
    private final Conf<Integer> conclusionTimeoutSeconds = Holders.simple(60);

    /**
     * FineAI 集群地址
     */
    @Identifier("fineAIMultiNodeAddresses")
    private final Conf<String> fineAIMultiNodeAddresses = Holders.simple("");

    /**
     * @param AICloudType private or public
     */
    public void setLLMCloudType(final String AICloudType) {
        // Every setter that writes a single entry wraps the write in Configurations.update with
        // this class as the worker's target, so each call is a separate update.
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                aiCloudType.set(AICloudType);
            }
        });
    }

    public String getLLMCloudType() {
        return aiCloudType.get();
    }

    public void setLLMModelName(final String modelName) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                llmModelName.set(modelName);
            }
        });
    }

    public String getLLMModelName() {
        return llmModelName.get();
    }

    public void setLLMApiKey(String apiKey) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                llmApiKey.set(apiKey);
            }
        });
    }

    public String getLLMApiKey() {
        return llmApiKey.get();
    }

    public String getAlternativeLLMModelName() {
        return alternativeLlmModelName.get();
    }

    public void setAlternativeLLMModelName(String modelName) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                alternativeLlmModelName.set(modelName);
            }
        });
    }

    public String getAlternativeLLMApiKey() {
        return alternativeLlmApiKey.get();
    }

    public void setAlternativeLLMApiKey(String apiKey) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                alternativeLlmApiKey.set(apiKey);
            }
        });
    }

    public void setLLMParams(Map<String, String> params) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                llmParams.set(params);
            }
        });
    }

    public void setAlternativeLLMParams(Map<String, String> params) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                alternativeLlmParams.set(params);
            }
        });
    }

    public void setAlternativeAICloudType(final String AICloudType) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                alternativeAICloudType.set(AICloudType);
            }
        });
    }

    public String getAlternativeAICloudType() {
        return alternativeAICloudType.get();
    }

    public Map<String, String> getLLMParams() {
        // The cloud type defaults to "public", so this branch runs only if an empty cloud type was
        // stored explicitly.
        if (StringUtils.isEmpty(aiCloudType.get())) {
            // 兼容性逻辑
            Map<String, String> params = new HashMap<>();
            // Any of these deprecated values that was never saved comes back as "".
            params.put("endPoint", llmEndPoint.get());
            params.put("deploymentName", llmDeploymentName.get());
            params.put("apiSecret", llmApiSecret.get());
            // The rebuilt map is stored in llmParams, but the cloud type stays empty, so this
            // branch rebuilds and stores the map again on every call until a cloud type is set.
            setLLMParams(params);
            return params;
        }

        return llmParams.get();
    }

    public Map<String, String> getAlternativeLLMParams() {
        return alternativeLlmParams.get();
    }

    /**
     * 基于统一结构覆盖切换历史存储
     */
    public void setCopilotLLMConfigBean(CopilotLLMConfigBean bean) {
        // Each setter performs its own update, so the four values are stored separately and not as
        // one unit.
        setLLMCloudType(bean.getCloudType());
        setLLMParams(bean.getParams());
        setLLMModelName(bean.getModelName());
        setLLMApiKey(bean.getApiKey());
    }

    public void setAlternativeCopilotLLMConfigBean(CopilotLLMConfigBean bean) {
        setAlternativeAICloudType(bean.getCloudType());
        setAlternativeLLMParams(bean.getParams());
        setAlternativeLLMModelName(bean.getModelName());
        setAlternativeLLMApiKey(bean.getApiKey());
    }

    /**
     * 获取问答大模型能力启用配置
     *
     * @return ConversationLLMEnableBean
     */
    public ConversationLLMEnableBean getLlmEnableBean() {
        // When a key has never been stored, the default below applies; for example, with an empty
        // map, modelEnabled is true and autoConfigEnabled is false.
        Map<String, Boolean> llmEnableMap = llmEnable.get();
        ConversationLLMEnableBean llmEnableBean = new ConversationLLMEnableBean();
        llmEnableBean.setModelEnabled(llmEnableMap.getOrDefault("modelEnabled", true));
        llmEnableBean.setRewriteEnabled(llmEnableMap.getOrDefault("rewriteEnabled", true));
        llmEnableBean.setAutoConfigEnabled(llmEnableMap.getOrDefault("autoConfigEnabled", false));
        llmEnableBean.setAnalysisSummaryEnabled(llmEnableMap.getOrDefault("analysisSummaryEnabled", false));
        llmEnableBean.setAnalysisBreakEnabled(llmEnableMap.getOrDefault("analysisBreakEnabled", true));
        llmEnableBean.setResultAnalysisEnabled(llmEnableMap.getOrDefault("resultAnalysisEnabled", false));
        llmEnableBean.setAutoSubjectDescEnabled(llmEnableMap.getOrDefault("autoSubjectDescEnabled", true));
        llmEnableBean.setChatDashboardEnabled(llmEnableMap.getOrDefault("chatDashboardEnabled", false));
        llmEnableBean.setCodeAgentEnabled(llmEnableMap.getOrDefault("codeAgentEnabled", true));
        // The mode list lives in a separate entry from the switch map, so it has its own fallback
        // rules.
        llmEnableBean.setConversationModes(getConversationModes());
        return llmEnableBean;
    }

    /**
     * 这里为了兼容旧的conversationMode保存习惯，需要这么读，没有的话会出现一次默认值，影响后续新的参数读取
     *
     * @return List<String>
     */
    private List<String> getConversationModes() {
        if (StringUtils.isNotEmpty(conversationModes.get())) {
            // Blanks around each piece are trimmed, so a stored "speed, smart" becomes ["speed",
            // "smart"].
            return Arrays.stream(conversationModes.get().split(",")).map(String::trim).collect(Collectors.toList());
        }
        // The list still holds both modes, and the deprecated saved mode is placed first.
        if (StringUtils.equals(defaultConversationMode.get(), "speed")) {
            return Arrays.asList("speed", "smart");
        }
        // Also covers an unset deprecated value, whose default is "smart".
        return Arrays.asList("smart", "speed");
    }

    /**
     * 设置问答大模型能力启用配置
     *
     * @param llmEnable ConversationLLMEnableBean
     */
    public void setLlmEnableBean(ConversationLLMEnableBean llmEnable) {
        // All nine keys are written every time. The getOrDefault defaults in getLlmEnableBean
        // therefore only matter for a config that has never been saved through this method.
        Map<String, Boolean> llmEnableMap = new HashMap<>();
        llmEnableMap.put("modelEnabled", llmEnable.isModelEnabled());
        llmEnableMap.put("rewriteEnabled", llmEnable.isRewriteEnabled());
        llmEnableMap.put("autoConfigEnabled", llmEnable.isAutoConfigEnabled());
        llmEnableMap.put("analysisSummaryEnabled", llmEnable.isAnalysisSummaryEnabled());
        llmEnableMap.put("analysisBreakEnabled", llmEnable.isAnalysisBreakEnabled());
        llmEnableMap.put("resultAnalysisEnabled", llmEnable.isResultAnalysisEnabled());
        llmEnableMap.put("autoSubjectDescEnabled", llmEnable.isAutoSubjectDescEnabled());
        llmEnableMap.put("chatDashboardEnabled", llmEnable.isChatDashboardEnabled());
        llmEnableMap.put("codeAgentEnabled", llmEnable.isCodeAgentEnabled());
        this.llmEnable.set(llmEnableMap);
        setConversationModes(llmEnable);
        // This runs after the switches and modes are stored, so a failed permission removal does
        // not undo them.
        unregisterDashboardAuthIfDisabled(llmEnable.isChatDashboardEnabled());
    }

    private void setConversationModes(ConversationLLMEnableBean llmEnable) {
        List<String> modes = llmEnable.getConversationModes();
        // A null or empty list is stored as "smart", so after any save conversationModes is
        // non-empty and the deprecated fallback in getConversationModes is no longer reached.
        String value = CollectionUtils.isEmpty(modes) ? "smart" : String.join(",", modes);
        conversationModes.set(value);
    }

    /**
     * 关闭问答仪表盘后，移除智能报表问答仪表盘修改权限
     *
     * @param isDashboardEnabled isDashboardEnabled
     */
    private static void unregisterDashboardAuthIfDisabled(boolean isDashboardEnabled) {
        if (!isDashboardEnabled) {
            try {
                // Removes the dashboard Q&A permission entry; any exception is logged and not
                // rethrown, so setLlmEnableBean returns normally.
                PlatformScaffoldConfiguration.getPlatformScaffoldDBProvider().getAuthorityContextProvider().getAuthorityController().remove("plugin-bi-intelligent-dashboard-qa");
            } catch (Exception e) {
                // 记录日志后忽略异常
                FineLoggerFactory.getLogger().error("Remove plugin-bi-intelligent-dashboard-qa failed", e);
            }
        }
    }

    public CopilotLLMConfigBean getCopilotLLMConfigBean() {
        CopilotLLMConfigBean llmConfigBean = new CopilotLLMConfigBean();
        llmConfigBean.setCloudType(getLLMCloudType());
        llmConfigBean.setApiKey(getLLMApiKey());
        // For the "private" cloud type the model name is returned as "", whatever value is stored.
        String modelName = StringUtils.equals(llmConfigBean.getCloudType(), "private") ? "" : getLLMModelName();
        llmConfigBean.setModelName(modelName);
        // getLLMParams can write stored params as a side effect when the primary cloud type is
        // empty.
        llmConfigBean.setParams(getLLMParams());
        return llmConfigBean;
    }

    public CopilotLLMConfigBean getAlternativeCopilotLLMConfigBean() {
        CopilotLLMConfigBean llmConfigBean = new CopilotLLMConfigBean();
        llmConfigBean.setCloudType(getAlternativeAICloudType());
        llmConfigBean.setApiKey(getAlternativeLLMApiKey());
        String modelName = StringUtils.equals(llmConfigBean.getCloudType(), "private") ? "" : getAlternativeLLMModelName();
        llmConfigBean.setModelName(modelName);
        // Unlike the primary bean, the alternative params have no fallback to deprecated entries.
        llmConfigBean.setParams(getAlternativeLLMParams());
        return llmConfigBean;
    }

    public AICloudUrlBean getAICloudUrlBean(){
        AICloudUrlBean aiCloudUrlBean = new AICloudUrlBean();
        aiCloudUrlBean.setHost(getAICloudHost());
        aiCloudUrlBean.setPort(getAICloudPort());
        return aiCloudUrlBean;
    }

    public void setCopilotUrlBean(AICloudUrlBean aiCloudUrlBean){
        // Host and port are written in two separate updates.
        setAICloudHost(aiCloudUrlBean.getHost());
        setAICloudPort(aiCloudUrlBean.getPort());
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
        // The stored Integer is unboxed; until a port is saved this returns -1.
        return aiCloudPort.get();
    }

    public void setMaxTurnRounds(final int maxTurnRound) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                maxTurnRounds.set(maxTurnRound);
            }
        });
    }

    public int getMaxTurnRounds() {
        return maxTurnRounds.get();
    }

    /**
     * 设置结论生成超时时间（单位：秒）
     */
    public void setConclusionTimeoutSeconds(final int timeoutSeconds) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                conclusionTimeoutSeconds.set(timeoutSeconds);
            }
        });
    }

    public int getConclusionTimeoutSeconds() {
        return conclusionTimeoutSeconds.get();
    }

    /**
     * 获取 FineAI 集群地址
     */
    public String getFineAIMultiNodeAddresses() {
        return fineAIMultiNodeAddresses.get();
    }

    /**
     * 设置 FineAI 集群地址
     *
     * @param addresses 集群地址，为 null 时保存空字符串
     */
    public void setFineAIMultiNodeAddresses(final String addresses) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            public void run() {
                fineAIMultiNodeAddresses.set(addresses != null ? addresses : "");
            }
        });
    }

    @Override
    public String getNameSpace() {
        // The configuration framework uses this name for the class, and the @Identifier keys above
        // are held under it.
        return "ConversationCopilotConfig";
    }

}
