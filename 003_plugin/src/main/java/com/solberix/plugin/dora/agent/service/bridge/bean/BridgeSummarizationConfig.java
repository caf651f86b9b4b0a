/*
 * Describes whether and when a conversation gets summarized, and writes that setting as snake_case
 * JSON. The forModel factories take the trigger and trim token counts from a model's context
 * window through ModelContextWindowRegistry. They leave keepMessages, summaryModel and
 * summaryPrompt at their builder defaults. disabled() builds a config whose JSON carries only the
 * enabled flag.
 */
package com.solberix.plugin.dora.agent.service.bridge.bean;

import com.alibaba.fastjson2.JSONObject;
import com.solberix.plugin.dora.agent.service.bridge.ModelContextWindowRegistry;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Accessors(fluent = false)
public class BridgeSummarizationConfig {

    /**
     * Builder.Default makes the builder start from defaultEnabled, so a builder-made config is
     * enabled unless enabled(false) is called; without it the builder would start from false.
     */
    @Builder.Default
    private boolean enabled = defaultEnabled();

    private Integer triggerTokens;

    @Builder.Default
    private int keepMessages = defaultKeepMessages();

    private Integer trimTokensToSummarize;

    private String summaryModel;

    private String summaryPrompt;

    public static BridgeSummarizationConfig forModel(String modelName) {
        int contextWindow = ModelContextWindowRegistry.getContextWindow(modelName);
        return forContextWindow(contextWindow);
    }

    public static BridgeSummarizationConfig forModel(String modelName, Integer contextWindowTokens) {
        int contextWindow = ModelContextWindowRegistry.resolveContextWindow(modelName, contextWindowTokens);
        return forContextWindow(contextWindow);
    }

    /**
     * Both forModel variants end up here, so any change to the derived thresholds reaches both
     * paths.
     */
    private static BridgeSummarizationConfig forContextWindow(int contextWindow) {
        return BridgeSummarizationConfig.builder()
                .enabled(true)
                .triggerTokens(ModelContextWindowRegistry.computeTriggerTokens(contextWindow))
                .trimTokensToSummarize(ModelContextWindowRegistry.computeTrimTokens(contextWindow))
                .build();
    }

    public static BridgeSummarizationConfig disabled() {
        return BridgeSummarizationConfig.builder()
                .enabled(false)
                .build();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("enabled", enabled);
        // A disabled config writes none of the threshold keys; for example, disabled() gives only
        // {"enabled": false}, even though keepMessages is still 24.
        if (enabled) {
            json.put("trigger_tokens", triggerTokens);
            json.put("keep_messages", keepMessages);
            json.put("trim_tokens_to_summarize", trimTokensToSummarize);
            json.put("summary_model", summaryModel);
            json.put("summary_prompt", summaryPrompt);
        }
        return json;
    }

    private static boolean defaultEnabled() {
        return true;
    }

    private static int defaultKeepMessages() {
        return 24;
    }
}
