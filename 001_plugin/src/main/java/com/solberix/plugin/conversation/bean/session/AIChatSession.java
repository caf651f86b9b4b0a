/*
 * Immutable wrapper of a chat session id; equals and hashCode use the id, so it can key maps.
 */
package com.solberix.plugin.conversation.bean.session;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class AIChatSession {
    /**
     * AI分析对话 sessionId
     */
    @Getter
    private final String chatSessionId;
}
