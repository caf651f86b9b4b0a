/*
 * Lombok data holder. content is a QuerySentence rather than plain text, and the all-args order is
 * title, then content.
 */
package com.solberix.plugin.conversation.dto.common;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 结论：标题和结论内容
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConclusionDTO {
    private String title;

    private QuerySentence content;
}
