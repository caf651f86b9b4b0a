/*
 * Mutable accumulator for one bridge run. Streamed answer chunks are concatenated in answerBuffer,
 * and finalAnswer mirrors the buffer after each append. A complete answer can replace that text.
 * Token counts are replaced as a group, and tool names are collected in first-seen order. The
 * current turn's human message id can be set only once.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Bridge 单次运行明细。
 * <p>
 * 承载增量答案、最终答案、token 用量与工具命中信息。
 */
public class BridgeMonitorRunDetail {

    private String queryId;
    private String sessionId;
    private String monitorLogId;
    private String threadId;
    private String runId;
    private String finalAnswer;
    private Long inputTokens;
    private Long outputTokens;
    private Long totalTokens;
    private String currentTurnHumanMessageId;

    /**
     * Id of the AI message whose chunks are in the buffer; a chunk under a different id clears the
     * buffer first.
     */
    private String currentAiMessageId;

    /**
     * finalAnswer matches this buffer after every append, but setFinalAnswer and mergeFinalAnswer
     * can make the two differ.
     */
    private final StringBuilder answerBuffer = new StringBuilder();
    private final Set<String> detectedTools = new LinkedHashSet<>();

    /**
     * The first non-empty id wins; later calls are ignored, even with a different id.
     */
    public void lockCurrentTurnHumanMessageId(String currentTurnHumanMessageId) {
        if (this.currentTurnHumanMessageId != null || currentTurnHumanMessageId == null || currentTurnHumanMessageId.isEmpty()) {
            return;
        }
        this.currentTurnHumanMessageId = currentTurnHumanMessageId;
    }

    /**
     * This variant tracks no message id, so it never resets the buffer.
     */
    public void appendAnswer(String chunk) {
        if (chunk == null || chunk.isEmpty()) {
            return;
        }
        answerBuffer.append(chunk);
        this.finalAnswer = answerBuffer.toString();
    }

    public void appendAnswerChunk(String messageId, String chunk) {
        if (chunk == null || chunk.isEmpty()) {
            return;
        }
        // The buffer resets only when both the new and current ids are non-empty and differ. For
        // example, chunks (m1,"Hel"), (m1,"lo"), (m2,"Hi") leave "Hi". A chunk with a null id
        // simply appends to the current message.
        if (messageId != null && !messageId.isEmpty() && currentAiMessageId != null && !currentAiMessageId.equals(messageId)) {
            answerBuffer.setLength(0);
        }
        if (messageId != null && !messageId.isEmpty()) {
            currentAiMessageId = messageId;
        }
        answerBuffer.append(chunk);
        this.finalAnswer = answerBuffer.toString();
    }

    /**
     * The answer replaces finalAnswer but seeds the buffer only when the buffer is empty. A later
     * append recomputes finalAnswer from the buffer, which replaces this merged value.
     */
    public void mergeFinalAnswer(String answer) {
        if (answer == null || answer.isEmpty()) {
            return;
        }
        this.finalAnswer = answer;
        if (answerBuffer.length() == 0) {
            answerBuffer.append(answer);
        }
    }

    public void addDetectedTool(String toolName) {
        if (toolName == null || toolName.trim().isEmpty()) {
            return;
        }
        detectedTools.add(toolName.trim());
    }

    /**
     * The call is ignored only when all three are null. Otherwise all three are replaced, so a
     * null argument clears an earlier value. A missing total becomes the sum of the others, e.g.
     * (100, 20, null) gives 120.
     */
    public void mergeTokenUsage(Long inputTokens, Long outputTokens, Long totalTokens) {
        if (inputTokens == null && outputTokens == null && totalTokens == null) {
            return;
        }
        this.inputTokens = inputTokens;
        this.outputTokens = outputTokens;
        this.totalTokens = totalTokens != null ? totalTokens : safeAdd(inputTokens, outputTokens);
    }

    /**
     * A null side counts as zero unless both are null, in which case the result stays null.
     */
    private Long safeAdd(Long left, Long right) {
        if (left == null && right == null) {
            return null;
        }
        return (left == null ? 0L : left) + (right == null ? 0L : right);
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setMonitorLogId(String monitorLogId) {
        this.monitorLogId = monitorLogId;
    }

    public String getMonitorLogId() {
        return monitorLogId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getRunId() {
        return runId;
    }

    public void setFinalAnswer(String finalAnswer) {
        this.finalAnswer = finalAnswer;
    }

    public String getFinalAnswer() {
        return finalAnswer;
    }

    public Long getInputTokens() {
        return inputTokens;
    }

    public Long getOutputTokens() {
        return outputTokens;
    }

    public Long getTotalTokens() {
        return totalTokens;
    }

    public String getCurrentTurnHumanMessageId() {
        return currentTurnHumanMessageId;
    }

    /**
     * Returns the field itself, so changes made by a caller alter this run's set.
     */
    public Set<String> getDetectedTools() {
        return detectedTools;
    }
}
