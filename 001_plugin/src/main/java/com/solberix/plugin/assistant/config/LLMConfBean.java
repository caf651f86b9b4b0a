package com.solberix.plugin.assistant.config;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The OpenAI-compatible model settings that AIGeneralLLMConfig stores: provider, base URL, API
 * key, model name and context size.
 */
@Data
@NoArgsConstructor
public class LLMConfBean {

    private String provider;

    private String baseUrl;

    private String apiKey;

    private String model;

    private int maxContextSize;
}
