package com.solberix.plugin.dora.agent.service.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry for model context window sizes (input token limits).
 * <p>
 * Maps known model names (by prefix) to their maximum input context window in tokens.
 * <p>
 * Unknown models fall back to {@link #DEFAULT_CONTEXT_WINDOW}.
 */
public final class ModelContextWindowRegistry {

    private ModelContextWindowRegistry() {
    }

    /**
     * Insertion order matters: lookup returns the first prefix match, so longer keys must come
     * before their shorter prefixes. For example, "gpt-4o-mini" gets 128,000, but only because
     * "gpt-4o" is listed before "gpt-4", which would give 8,192. Likewise "glm-5.2" would fall to
     * 202,752 if "glm-5" came first.
     */
    private static final Map<String, Integer> KNOWN_MODELS = new LinkedHashMap<>();

    static {
        // Qwen (Tongyi)
        KNOWN_MODELS.put("qwen3.7-max", 1_000_000);     // 1M context
        KNOWN_MODELS.put("qwen3.7-plus", 1_000_000);    // 1M context
        KNOWN_MODELS.put("qwen3.6-max", 262_144);       // 256K context
        KNOWN_MODELS.put("qwen3.6-plus", 1_000_000);    // 1M context
        KNOWN_MODELS.put("qwen3.6-flash", 1_000_000);   // 1M context
        KNOWN_MODELS.put("qwen3.5-plus", 1_000_000);    // 1M context
        KNOWN_MODELS.put("qwen3.5-flash", 1_000_000);   // 1M context
        KNOWN_MODELS.put("qwen3-max", 262_144);         // 256K context
        KNOWN_MODELS.put("qwen-plus", 1_000_000);       // 1M context
        KNOWN_MODELS.put("qwen-flash", 1_000_000);      // 1M context
        KNOWN_MODELS.put("qwen-turbo", 1_000_000);      // 1M context
        KNOWN_MODELS.put("qwen-max", 131_072);          // 128K context
        KNOWN_MODELS.put("qwen3-coder-plus", 1_000_000); // 1M context
        KNOWN_MODELS.put("qwen3-coder-flash", 1_000_000); // 1M context
        KNOWN_MODELS.put("qwen-long", 10_000_000);      // 10M context
        // DeepSeek
        KNOWN_MODELS.put("deepseek-v4-pro", 1_000_000);   // 1M context
        KNOWN_MODELS.put("deepseek-v4-flash", 1_000_000); // 1M context
        KNOWN_MODELS.put("deepseek-v3.2", 131_072);     // 128K context
        KNOWN_MODELS.put("deepseek-v3.1", 131_072);     // 128K context
        KNOWN_MODELS.put("deepseek-v3", 131_072);       // 128K context
        KNOWN_MODELS.put("deepseek-r1", 131_072);       // 128K context
        // Kimi (Moonshot)
        KNOWN_MODELS.put("kimi-k2.7", 262_144);         // 256K context
        KNOWN_MODELS.put("kimi-k2.6", 262_144);         // 256K context
        KNOWN_MODELS.put("kimi-k2.5", 262_144);         // 256K context
        KNOWN_MODELS.put("kimi-k2", 262_144);           // 256K context
        KNOWN_MODELS.put("moonshot-kimi", 131_072);     // 128K context
        // GLM (Zhipu)
        KNOWN_MODELS.put("glm-5.2", 1_000_000);         // 1M context
        KNOWN_MODELS.put("glm-5.1", 202_745);           // 200K context
        KNOWN_MODELS.put("glm-5", 202_752);             // 200K context
        KNOWN_MODELS.put("glm-4.7", 169_984);           // 166K context
        KNOWN_MODELS.put("glm-4.6", 169_984);           // 166K context
        KNOWN_MODELS.put("glm-4.5", 131_072);           // 128K context
        // MiniMax
        KNOWN_MODELS.put("minimax-m2.5", 196_608);      // 192K context
        KNOWN_MODELS.put("minimax-m2.1", 204_800);      // 200K context
        // OpenAI
        KNOWN_MODELS.put("gpt-4o", 128_000);            // 128K context
        KNOWN_MODELS.put("gpt-4-turbo", 128_000);       // 128K context
        KNOWN_MODELS.put("gpt-4", 8_192);               // 8K context
        KNOWN_MODELS.put("gpt-3.5-turbo", 16_385);      // 16K context
    }

    /**
     * Context window used for unknown or empty model names.
     */
    private static final int DEFAULT_CONTEXT_WINDOW = 65_536;

    /**
     * Fraction of the context window used as the trim target.
     */
    private static final double TRIM_RATIO = 0.7;

    /**
     * Fraction of the context window at which compression is triggered.
     */
    private static final double TRIGGER_RATIO = 0.6;

    /**
     * Get the context window size (max input tokens) for a model.
     *
     * @param modelName the model identifier (e.g. "qwen-max")
     * @return the max input token limit for this model
     */
    public static int getContextWindow(String modelName) {
        if (modelName == null || modelName.trim().isEmpty()) {
            return DEFAULT_CONTEXT_WINDOW;
        }
        // Keys must be lowercase, because the lookup input is trimmed and lowercased before
        // matching.
        String normalized = modelName.trim().toLowerCase();
        for (Map.Entry<String, Integer> entry : KNOWN_MODELS.entrySet()) {
            // This is a prefix match, not an exact one. "qwen-max-latest" gives 131,072, while
            // "my-qwen-max" matches nothing and gives 65,536.
            if (normalized.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return DEFAULT_CONTEXT_WINDOW;
    }

    /**
     * Get the context window with override support.
     * If overrideTokens is positive, use it directly; otherwise fall back to registry lookup.
     *
     * @param modelName       the model identifier
     * @param overrideTokens  optional override, null if unset
     * @return the context window to use
     */
    public static int resolveContextWindow(String modelName, Integer overrideTokens) {
        // Zero or negative overrides are treated as unset.
        if (overrideTokens != null && overrideTokens > 0) {
            return overrideTokens;
        }
        return getContextWindow(modelName);
    }

    /**
     * Compute the trim target for a model.
     *
     * @param modelName the model identifier
     * @return the token budget for the trim target
     */
    public static int computeTrimTokens(String modelName) {
        // The cast truncates: 131,072 × 0.7 = 91,750.4 becomes 91,750. This overload ignores
        // overrides, so pass resolveContextWindow's result to the int overload when one applies.
        return (int) (getContextWindow(modelName) * TRIM_RATIO);
    }

    /**
     * Compute the trim target for a given context window.
     */
    public static int computeTrimTokens(int contextWindow) {
        return (int) (contextWindow * TRIM_RATIO);
    }

    /**
     * Compute the trigger threshold for a model.
     *
     * @param modelName the model identifier
     * @return the token budget at which compression starts
     */
    public static int computeTriggerTokens(String modelName) {
        // Truncates too: 131,072 × 0.6 = 78,643.2 becomes 78,643, and the default 65,536 gives
        // 39,321. The largest entry, 10M, stays well inside int range.
        return (int) (getContextWindow(modelName) * TRIGGER_RATIO);
    }

    /**
     * Compute the trigger threshold for a given context window.
     */
    public static int computeTriggerTokens(int contextWindow) {
        return (int) (contextWindow * TRIGGER_RATIO);
    }
}
