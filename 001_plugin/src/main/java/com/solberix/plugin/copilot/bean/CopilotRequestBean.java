package com.solberix.plugin.copilot.bean;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a copilot execute request: the task parameters and the LLM settings to run it with.
 */
@Data
@NoArgsConstructor
public class CopilotRequestBean {

    private Map<String, Object> parameters;

    private CopilotLLMConfigRequestBean llmConfig;

    /**
     * The LLM settings sent with a request: cloud type, model name, API key, extra params, and
     * whether the answer is streamed.
     */
    @Data
    @NoArgsConstructor
    public static class CopilotLLMConfigRequestBean {

        private String type;

        private String modelName;

        private String apiKey;

        private Map<String, String> params;

        private boolean stream;
    }
}
