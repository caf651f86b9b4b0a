package com.solberix.plugin.dora.agent.base;

import com.solberix.plugin.copilot.bean.CopilotLLMConfigBean;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次大模型调用所用的连接配置（由 LLMConfigBean 转出：protocol、endPoint、name 等）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LLMClientConfig {
    /** 协议 / 提供方，见 LLMConfigProviderEnum */
    private String protocol;
    private String apiKey;
    /** 服务地址 */
    private String baseUrl;
    /** 模型名称（Azure 下为部署名） */
    private String model;
    /** Azure 的 api-version，其它协议为空 */
    private String apiVersion;

    /**
     * Converts to the copilot LLM config: protocol as the cloud type, the model as model and
     * deployment name, and the endpoint and api version in the params.
     */
    public CopilotLLMConfigBean toCopilotLLMConfigBean() {
        CopilotLLMConfigBean bean = new CopilotLLMConfigBean();
        bean.setCloudType(protocol);
        bean.setApiKey(apiKey);
        bean.setModelName(model);
        Map<String, String> params = new HashMap<>();
        params.put("endPoint", baseUrl);
        params.put("deploymentName", model);
        params.put("apiVersion", apiVersion);
        bean.setParams(params);
        return bean;
    }
}
