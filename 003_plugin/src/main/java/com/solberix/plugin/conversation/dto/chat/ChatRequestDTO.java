/*
 * Carries one chat request: a query sentence plus flags and optional identifiers, with
 * Lombok-generated accessors.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class ChatRequestDTO {
    private QuerySentence sentence;

    private boolean isolatedConversation;

    /**
     * 是否预览单图效果
     */
    private boolean preview;

    /**
     * 查询类型
     */
    private String queryType;

    private String responseStrategy;

    /**
     * Marked nullable, so readers of this field must allow it to be absent.
     */
    @Nullable
    private String queryId;
    @Nullable
    private String chartType;

    private QuotedContentDTO quotedContent;

}
