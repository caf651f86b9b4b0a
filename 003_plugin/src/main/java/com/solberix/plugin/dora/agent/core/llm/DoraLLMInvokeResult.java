/*
 * Carries the outcome of one model call: a success flag, the model id, text or error, tool calls
 * and token counts. buildSuccessResult turns a langchain4j Response into this result. It falls
 * back to buildFailureResult when the reply holds neither text nor tool calls. It copies token
 * usage through appendTokenUsage.
 */
package com.solberix.plugin.dora.agent.core.llm;

import com.fr.third.org.apache.commons.lang3.StringUtils;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.model.output.TokenUsage;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DoraLLMInvokeResult {
    private boolean success;
    private String modelId;
    private String content;
    private String errorMessage;
    private List<DoraLlmToolCall> toolCalls;
    private long inputTokenCount;
    private long outputTokenCount;
    private long totalTokenCount;

    /**
     * A failure result is built without toolCalls, so the field can be null; this check covers
     * both null and empty.
     */
    public boolean hasToolCalls() {
        return toolCalls != null && !toolCalls.isEmpty();
    }

    public static DoraLLMInvokeResult buildSuccessResult(String modelId, Response<AiMessage> response) {
        AiMessage aiMessage = response.content();
        String content = aiMessage.text();
        List<DoraLlmToolCall> toolCalls = extractToolCalls(aiMessage);

        // A reply counts as usable if it has non-blank text or at least one tool call. A tool-only
        // reply with null text still succeeds.
        if (StringUtils.isBlank(content) && toolCalls.isEmpty()) {
            return buildFailureResult(modelId, "LLM response content is empty.");
        }

        return builder()
                .success(true)
                .modelId(modelId)
                .content(content != null ? content : "")
                .toolCalls(toolCalls)
                .build().appendTokenUsage(response);
    }

    /**
     * When the response has no TokenUsage, the counts keep whatever they held. For a freshly built
     * result that is 0. The method returns this for chaining.
     */
    public DoraLLMInvokeResult appendTokenUsage(Response<AiMessage> response) {
        TokenUsage tokenUsage = response.tokenUsage();
        if (tokenUsage != null) {
            this.setInputTokenCount(tokenUsage.inputTokenCount());
            this.setOutputTokenCount(tokenUsage.outputTokenCount());
            this.setTotalTokenCount(tokenUsage.totalTokenCount());
        }
        return this;
    }

    /**
     * Leaves toolCalls null and all token counts at 0.
     */
    public static DoraLLMInvokeResult buildFailureResult(String modelId, String errorMessage) {
        return builder()
                .success(false)
                .modelId(modelId)
                .errorMessage(errorMessage)
                .build();
    }

    /**
     * Always returns a mutable list, empty when there are no requests, so the isEmpty check in
     * buildSuccessResult cannot hit null.
     */
    private static List<DoraLlmToolCall> extractToolCalls(AiMessage aiMessage) {
        List<DoraLlmToolCall> result = new ArrayList<>();
        if (!aiMessage.hasToolExecutionRequests()) {
            return result;
        }

        for (ToolExecutionRequest request : aiMessage.toolExecutionRequests()) {
            result.add(DoraLlmToolCall.builder()
                    .id(request.id())
                    .name(request.name())
                    .arguments(request.arguments())
                    .build());
        }
        return result;
    }

}
