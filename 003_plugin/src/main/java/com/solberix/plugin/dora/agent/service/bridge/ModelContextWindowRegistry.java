package com.solberix.plugin.dora.agent.service.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Model Context Window Registry
 *
 * Looks up the context window by model name prefix.
 * Unconfigured model names will return the default value (64K).
 */
public final class ModelContextWindowRegistry {

    /** Default context window */
    private static final int DEFAULT_CONTEXT_WINDOW = 64 * 1024; // 65536

    /** Trimming ratio (of the full context window) */
    private static final double TRIM_RATIO = 0.7;

    /** Progress refresh trigger ratio — 60% of the model context window */
    private static final double TRIGGER_RATIO = 0.6;

    /**
     * Model name (prefix) → context window size mapping table
     */
    private static final Map<String, Integer> KNOWN_MODELS = new LinkedHashMap<>();

    static {
        // Alibaba Cloud Qwen — Commercial models
        KNOWN_MODELS.put("qwen3.6-max", 262_144);
        KNOWN_MODELS.put("qwen3.6-plus", 1_000_000);
        KNOWN_MODELS.put("qwen3.6-flash", 1_000_000);
        KNOWN_MODELS.put("qwen3.5-plus", 1_000_000);
        KNOWN_MODELS.put("qwen3.5-flash", 1_000_000);
        KNOWN_MODELS.put("qwen3-max", 262_144);
        KNOWN_MODELS.put("qwen-plus", 1_000_000);
        KNOWN_MODELS.put("qwen-flash", 1_000_000);
        KNOWN_MODELS.put("qwen-turbo", 1_000_000);
        KNOWN_MODELS.put("qwen-max", 131_072);

        // Alibaba Cloud Qwen — Code models
        KNOWN_MODELS.put("qwen3-coder-plus", 1_000_000);
        KNOWN_MODELS.put("qwen3-coder-flash", 1_000_000);

        // Largest entry. Its 70% share is 7,000,000, well within int range.
        KNOWN_MODELS.put("qwen-long", 10_000_000);

        // DeepSeek models
        KNOWN_MODELS.put("deepseek-v4-pro", 1_000_000);
        KNOWN_MODELS.put("deepseek-v4-flash", 1_000_000);
        // Lookup returns the first key in insertion order that prefixes the name. "deepseek-v3.2"
        // must stay above "deepseek-v3", or the shorter key would capture it.
        KNOWN_MODELS.put("deepseek-v3.2", 131_072);
        KNOWN_MODELS.put("deepseek-v3.1", 131_072);
        KNOWN_MODELS.put("deepseek-v3", 131_072);
        KNOWN_MODELS.put("deepseek-r1", 131_072);

        // Moonshot (Kimi) models
        KNOWN_MODELS.put("kimi-k2.6", 262_144);
        KNOWN_MODELS.put("kimi-k2.5", 262_144);
        KNOWN_MODELS.put("kimi-k2", 262_144);
        KNOWN_MODELS.put("moonshot-kimi", 131_072);

        // Zhipu AI (GLM) models
        KNOWN_MODELS.put("glm-5.1", 202_745);
        // Placed after "glm-5.1", so "glm-5.1…" names get 202,745 and not 202,752.
        KNOWN_MODELS.put("glm-5", 202_752);
        KNOWN_MODELS.put("glm-4.7", 169_984);
        KNOWN_MODELS.put("glm-4.6", 169_984);
        KNOWN_MODELS.put("glm-4.5", 131_072);

        // MiniMax models
        KNOWN_MODELS.put("minimax-m2.5", 196_608); // 196,608 = 192K
        KNOWN_MODELS.put("minimax-m2.1", 204_800); // 204,800 = 200K

        // OpenAI models
        KNOWN_MODELS.put("gpt-4o", 128_000);
        // Both precede "gpt-4": "gpt-4-turbo-preview" gives 128,000, "gpt-4-0613" gives 8,192, and
        // "gpt-4o-mini" matches "gpt-4o".
        KNOWN_MODELS.put("gpt-4-turbo", 128_000);
        KNOWN_MODELS.put("gpt-4", 8_192);
        KNOWN_MODELS.put("gpt-3.5-turbo", 16_385);
    }

    private ModelContextWindowRegistry() {
        // Utility class, prohibit instantiation
    }

    /**
     * Get the context window size for a model
     *
     * @param modelName model name
     * @return context window token count; returns 64K if not configured
     */
    public static int getContextWindow(String modelName) {
        if (modelName == null || modelName.trim().isEmpty()) {
            return DEFAULT_CONTEXT_WINDOW;
        }
        String normalized = modelName.trim().toLowerCase();
        // Prefix match: model names sometimes have suffixes (e.g. qwen-plus-2025-04-28)
        for (Map.Entry<String, Integer> entry : KNOWN_MODELS.entrySet()) {
            if (normalized.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return DEFAULT_CONTEXT_WINDOW;
    }

    /**
     * Get the context window size for a model, prioritizing the user-configured override value
     *
     * @param modelName model name
     * @param overrideTokens user-configured override token count
     * @return if the override value is greater than 0, return the override value; otherwise return the model context window
     */
    public static int resolveContextWindow(String modelName, Integer overrideTokens) {
        // Zero or negative overrides are ignored. Positive ones are returned as-is with no upper
        // bound.
        if (overrideTokens != null && overrideTokens > 0) {
            return overrideTokens;
        }
        return getContextWindow(modelName);
    }

    /**
     * Calculate the trimming threshold based on the model name
     *
     * @return trimming threshold (tokens) = context window × {@value TRIM_RATIO}
     */
    public static int computeTrimTokens(String modelName) {
        // Example: an unknown model gives 65,536 × 0.7 = 45,875.2, truncated to 45,875.
        return (int) (getContextWindow(modelName) * TRIM_RATIO);
    }

    /**
     * Calculate the trimming threshold based on the context window value
     *
     * @param contextWindow full context window token count
     * @return trimming threshold (tokens) = context window × {@value TRIM_RATIO}
     */
    public static int computeTrimTokens(int contextWindow) {
        // There is no validation, so a negative window yields a negative threshold.
        return (int) (contextWindow * TRIM_RATIO);
    }

    /**
     * Calculate the progress refresh trigger threshold
     *
     * Set to 60% of the full model context window.
     *
     * @return trigger threshold (tokens) = context window × {@value TRIGGER_RATIO}
     */
    public static int computeTriggerTokens(String modelName) {
        // Example: 65,536 × 0.6 = 39,321.6, truncated to 39,321. For a non-negative window the
        // trigger is never above the trim threshold.
        return (int) (getContextWindow(modelName) * TRIGGER_RATIO);
    }

    /**
     * Calculate the progress refresh trigger threshold based on the context window value
     *
     * @param contextWindow full context window token count
     * @return trigger threshold (tokens) = contextWindow × {@value TRIGGER_RATIO}
     */
    public static int computeTriggerTokens(int contextWindow) {
        return (int) (contextWindow * TRIGGER_RATIO);
    }
}
