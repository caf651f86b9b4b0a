/*
 * Persists the copilot's language-model settings under the ConversationCopilotConfig namespace: a
 * primary model, an alternative model, an AI cloud host and port, and a map of feature switches.
 * Every holder starts from a fixed default. Each single-field setter wraps its write in
 * Configurations.update, while getters read the holders directly. The bean-level methods split a
 * CopilotLLMConfigBean or an AICloudUrlBean across those single-field setters and rebuild the bean
 * on read; setLlmEnableBean instead sets its two holders itself. getLLMParams also copies the
 * deprecated endpoint, deployment and secret fields into the params map when the stored cloud type
 * is empty.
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
    private static CopilotConfig instance = null;

    /**
     * Fetches the instance from ConfigContext on the first call and returns that same object
     * afterwards; the private constructor keeps callers from building their own.
     */
    public static CopilotConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(CopilotConfig.class);
        }

        return instance;
    }

    private CopilotConfig() {
    }

    /**
     * Identified as aiCloudIp although it holds a host string; it stays empty, and the port stays
     * at -1, until setCopilotUrlBean or the single setters write them.
     */
    @Identifier("aiCloudIp")
    private final Conf<String> aiCloudHost = Holders.simple("");

    @Identifier("aiCloudPort")
    private final Conf<Integer> aiCloudPort = Holders.simple(-1);

    /**
     * Defaults to public. getLLMParams migrates the deprecated fields below only when this value
     * is empty, so the default alone never triggers that migration.
     */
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
     * Only getLLMParams reads these three, copying them into llmParams under endPoint,
     * deploymentName and apiSecret; no setter writes them.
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

    /**
     * Maps seven switch names to Booleans; any key absent from the map falls back to the defaults
     * chosen in getLlmEnableBean.
     */
    @Identifier("llmEnable")
    private final MapConf<Map<String, Boolean>> llmEnable = Holders.map(new HashMap<>(), String.class, Boolean.class);

    /**
     * Defaults to smart and is returned inside ConversationLLMEnableBean, but it is held outside
     * the llmEnable map.
     */
    @Identifier("defaultConversationMode")
    private final Conf<String> defaultConversationMode = Holders.simple("smart");

    @Identifier("alternativeAICloudType")
    private final Conf<String> alternativeAICloudType = Holders.simple("public");

    public void setLLMCloudType(final String AICloudType) {
        // The assignment runs inside a WorkerAdaptor bound to this class and is handed to
        // Configurations.update; each setter below repeats this pattern for its own holder.
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            @Override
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
            @Override
            public void run() {
                llmModelName.set(modelName);
            }
        });
    }

    public String getLLMModelName() {
        return llmModelName.get();
    }

    public void setLLMApiKey(final String apiKey) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            @Override
            public void run() {
                llmApiKey.set(apiKey);
            }
        });
    }

    public String getLLMApiKey() {
        return llmApiKey.get();
    }

    public String getAlternativeLLMModelName(){
        return alternativeLlmModelName.get();
    }

    public void setAlternativeLLMModelName(final String modelName){
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            @Override
            public void run() {
                alternativeLlmModelName.set(modelName);
            }
        });
    }
    public String getAlternativeLLMApiKey() {
        return alternativeLlmApiKey.get();
    }
    public void setAlternativeLLMApiKey(final String apiKey) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            @Override
            public void run() {
                alternativeLlmApiKey.set(apiKey);
            }
        });
    }


    public void setLLMParams(final Map<String, String> params) {
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            @Override
            public void run() {
                llmParams.set(params);
            }
        });
    }

    public void setAlternativeLLMParams(final Map<String, String> params){
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            @Override
            public void run() {
                alternativeLlmParams.set(params);
            }
        });
    }

    public void setAlternativeAICloudType(final String AICloudType){
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            @Override
            public void run() {
                alternativeAICloudType.set(AICloudType);
            }
        });
    }

    public String getAlternativeAICloudType(){
        return alternativeAICloudType.get();
    }

    public Map<String, String> getLLMParams() {
        // no cloud type stored: carry the deprecated single fields over into the params map
        if (StringUtils.isEmpty(aiCloudType.get())) {
            Map<String, String> params = new HashMap<>();
            params.put("endPoint", llmEndPoint.get());
            params.put("deploymentName", llmDeploymentName.get());
            params.put("apiSecret", llmApiSecret.get());
            // The rebuilt map is saved, but aiCloudType stays empty, so every later call rebuilds
            // and rewrites it from the deprecated fields until a cloud type is set. For example,
            // with only the endpoint stored and an empty type, each call returns endPoint set to
            // that value and deploymentName and apiSecret as empty strings.
            setLLMParams(params);
            return params;
        } else {
            // With any non-empty type, including the default public, the stored map is returned as
            // is and the deprecated fields are ignored.
            return llmParams.get();
        }
    }

    public Map<String, String> getAlternativeLLMParams(){
        return alternativeLlmParams.get();
    }

    /**
     * The cloud type is written before the params. When the bean carries a non-empty type, a later
     * getLLMParams therefore returns these params instead of migrating. The four values go through
     * four separate updates, not one combined update.
     */
    public void setCopilotLLMConfigBean(CopilotLLMConfigBean bean) {
        setLLMCloudType(bean.getCloudType());
        setLLMParams(bean.getParams());
        setLLMModelName(bean.getModelName());
        setLLMApiKey(bean.getApiKey());
    }

    /**
     * Mirrors setCopilotLLMConfigBean for the alternative holders. getAlternativeLLMParams has no
     * migration step, so the order of these writes does not change what it returns.
     */
    public void setAlternativeCopilotLLMConfigBean(CopilotLLMConfigBean bean){
        setAlternativeAICloudType(bean.getCloudType());
        setAlternativeLLMParams(bean.getParams());
        setAlternativeLLMModelName(bean.getModelName());
        setAlternativeLLMApiKey(bean.getApiKey());
    }

    public ConversationLLMEnableBean getLlmEnableBean() {
        Map<String, Boolean> llmEnableMap = llmEnable.get();
        ConversationLLMEnableBean llmEnableBean = new ConversationLLMEnableBean();
        // Missing keys take defaults: five switches default to true, while analysisSummaryEnabled
        // and resultAnalysisEnabled default to false. For example, an empty stored map yields
        // modelEnabled true and analysisSummaryEnabled false.
        llmEnableBean.setModelEnabled(llmEnableMap.getOrDefault("modelEnabled", true));
        llmEnableBean.setRewriteEnabled(llmEnableMap.getOrDefault("rewriteEnabled", true));
        llmEnableBean.setAutoConfigEnabled(llmEnableMap.getOrDefault("autoConfigEnabled", true));
        llmEnableBean.setAnalysisSummaryEnabled(llmEnableMap.getOrDefault("analysisSummaryEnabled", false));
        llmEnableBean.setAnalysisBreakEnabled(llmEnableMap.getOrDefault("analysisBreakEnabled", true));
        llmEnableBean.setResultAnalysisEnabled(llmEnableMap.getOrDefault("resultAnalysisEnabled", false));
        llmEnableBean.setAutoSubjectDescEnabled(llmEnableMap.getOrDefault("autoSubjectDescEnabled", true));
        llmEnableBean.setDefaultConversationMode(defaultConversationMode.get());
        return llmEnableBean;
    }

    public void setLlmEnableBean(ConversationLLMEnableBean llmEnable) {
        // All seven keys are written on every save, so afterwards getOrDefault in getLlmEnableBean
        // returns the saved values rather than its defaults.
        Map<String, Boolean> llmEnableMap = new HashMap<>();
        llmEnableMap.put("modelEnabled", llmEnable.isModelEnabled());
        llmEnableMap.put("rewriteEnabled", llmEnable.isRewriteEnabled());
        llmEnableMap.put("autoConfigEnabled", llmEnable.isAutoConfigEnabled());
        llmEnableMap.put("analysisSummaryEnabled", llmEnable.isAnalysisSummaryEnabled());
        llmEnableMap.put("analysisBreakEnabled", llmEnable.isAnalysisBreakEnabled());
        llmEnableMap.put("resultAnalysisEnabled", llmEnable.isResultAnalysisEnabled());
        llmEnableMap.put("autoSubjectDescEnabled", llmEnable.isAutoSubjectDescEnabled());
        this.llmEnable.set(llmEnableMap);
        defaultConversationMode.set(llmEnable.getDefaultConversationMode());
    }

    @Override
    public String getNameSpace() {
        return "ConversationCopilotConfig";
    }


    /**
     * Because this calls getLLMParams, reading the bean can itself save migrated params when the
     * stored cloud type is empty.
     */
    public CopilotLLMConfigBean getCopilotLLMConfigBean() {
        CopilotLLMConfigBean llmConfigBean = new CopilotLLMConfigBean();
        llmConfigBean.setCloudType(getLLMCloudType());
        llmConfigBean.setApiKey(getLLMApiKey());
        llmConfigBean.setModelName(getLLMModelName());
        llmConfigBean.setParams(getLLMParams());
        return llmConfigBean;
    }

    public CopilotLLMConfigBean getAlternativeCopilotLLMConfigBean() {
        CopilotLLMConfigBean llmConfigBean = new CopilotLLMConfigBean();
        llmConfigBean.setCloudType(getAlternativeAICloudType());
        llmConfigBean.setApiKey(getAlternativeLLMApiKey());
        llmConfigBean.setModelName(getAlternativeLLMModelName());
        llmConfigBean.setParams(getAlternativeLLMParams());
        return llmConfigBean;
    }


    public AICloudUrlBean getAICloudUrlBean(){
        AICloudUrlBean urlBean = new AICloudUrlBean();
        urlBean.setHost(getAICloudHost());
        urlBean.setPort(getAICloudPort());
        return urlBean;
    }

    /**
     * Host and port are written as two separate updates; getAICloudUrlBean reads them back and
     * returns -1 for a port that was never set.
     */
    public void setCopilotUrlBean(AICloudUrlBean urlBean){
        setAICloudHost(urlBean.getHost());
        setAICloudPort(urlBean.getPort());
    }

    public void setAICloudHost(final String host){
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            @Override
            public void run() {
                aiCloudHost.set(host);
            }
        });
    }

    public void setAICloudPort(final int port){
        Configurations.update(new WorkerAdaptor(CopilotConfig.class) {
            @Override
            public void run() {
                aiCloudPort.set(port);
            }
        });
    }

    public String getAICloudHost(){
        return aiCloudHost.get();
    }

    public int getAICloudPort(){
        return aiCloudPort.get();
    }
}
