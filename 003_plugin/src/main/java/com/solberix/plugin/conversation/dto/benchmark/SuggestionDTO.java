/*
 * Lombok data holder that pairs a SuggestionType with its text.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import lombok.Data;

/**
 * 评测评估给出的一条改进建议：建议的类型和内容
 */
@Data
public class SuggestionDTO {

    private SuggestionType type;

    private String content;
}
