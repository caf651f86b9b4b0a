/*
 * Holds a chat session ID and its subject ID; both fields are final, so only the constructor sets
 * them.
 */
package com.solberix.plugin.conversation.bean.session;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AIChatSession {

    private final String chatSessionId;
    /**
     * 资源ID
     */
    private final String subjectId;

}
