/*
 * Carries one chat query sentence with its options; Lombok generates accessors, and queryId and
 * chartType may be null when the caller omits them.
 */
package com.solberix.plugin.conversation.dto.chat;

import com.solberix.plugin.conversation.model.sentence.QuerySentence;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

@Data
public class ChatRequestDTO {
    private QuerySentence sentence;
    private boolean isolatedConversation; // 隔离对话
    private boolean preview;
    private String queryType;
    private String responseStrategy;

    @Nullable
    private String queryId;
    @Nullable
    private String chartType;

}
