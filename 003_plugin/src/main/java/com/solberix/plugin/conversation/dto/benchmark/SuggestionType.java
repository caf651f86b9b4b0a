/*
 * Names the two categories a benchmark self-check suggestion can take.
 */
package com.solberix.plugin.conversation.dto.benchmark;

/**
 * 基准自检建议类型。
 */
public enum SuggestionType {
    DATA_INTEGRITY,
    KNOWLEDGE_ACCURACY
}
