package com.solberix.plugin.copilot.bean;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * The configured LLM: the cloud (deployment) type, model name, key and the extra parameters of
 * the deployment (endPoint, deploymentName, apiVersion, ...), as stored by CopilotConfig.
 */
@Data
@NoArgsConstructor
public class CopilotLLMConfigBean {
    private String cloudType;
    private String modelName;
    private String apiKey;
    private Map<String, String> params;
}
