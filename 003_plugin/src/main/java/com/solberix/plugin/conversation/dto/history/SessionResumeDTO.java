/*
 * Carries what is needed to resume a chat session: its identifiers, mode, session data and the
 * query ids of its earlier rounds.
 */
package com.solberix.plugin.conversation.dto.history;

import com.solberix.plugin.conversation.dto.SessionDTO;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * Only an all-arguments constructor exists, so callers must pass all six fields in declared order.
 */
@AllArgsConstructor
@Data
public class SessionResumeDTO {
    private String sessionId;
    private String tagId;
    private String subjectId;
    private String conversationMode;
    private SessionDTO sessionData;
    private List<String> historyQueryIds;
}
