package com.solberix.plugin.conversation.connector.bean;

import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Model configuration sent with a connector request: the deployment type, model name, key and
 * extra parameters, copied from the configured model. Every field starts null when built empty.
 */
public class LLMConfigBean {
    private String type;
    private String modelName;
    private String apiKey;
    private Map<String, String> params;

    public LLMConfigBean() {
    }

    /**
     * The params are copied into a new map, so later changes to the configuration do not show here.
     */
    public LLMConfigBean(CopilotLLMConfigBean copilotLLMConfigBean) {
        this.type = copilotLLMConfigBean.getCloudType();
        this.modelName = copilotLLMConfigBean.getModelName();
        this.apiKey = copilotLLMConfigBean.getApiKey();
        this.params = copilotLLMConfigBean.getParams() == null ? null : new HashMap<>(copilotLLMConfigBean.getParams());
    }

    public String getType() {
        return type;
    }

    public String getModelName() {
        return modelName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
